package com.bea.workshop.xmlbeans.core;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * XMLBeansBuilderPlugin implements this interface so that it can use SRC_OUTPUT_PATH unqualified.
 */
public interface IXMLBeansConstants
{
  // this is the name used to qualify the xml types generated from
  // schemas. This is in fact defined in the classes which get jar-ed up
  // with xmlbeans. Should anything in xmlbeans change this, we will be
  // in trouble.
  static final String SchemaTypeSystemImpl_METADATA_PACKAGE_GEN =
    "org_apache_xmlbeans";

  // path of the schema sources, relative to the generated class root
  static final IPath SRC_OUTPUT_PATH =
    new Path( "schemaorg_apache_xmlbeans" ).append( "src" );

  /**
   * This is PLUGIN_ID plus ".XMLBeansBuilder", the form the platform uses for builder IDs.
   */
  public static final String BUILDER_ID =
    "com.bea.workshop.xmlbeans.core.XMLBeansBuilder";
}

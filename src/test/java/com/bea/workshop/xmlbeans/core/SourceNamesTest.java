/*
 * Checks conversion between workspace files and XMLBeans source names. A file becomes a file: URL
 * with spaces escaped. A name maps back to a file either as such a URL or as a relative, escaped
 * name found under the project or under the generated class folder.
 */
package com.bea.workshop.xmlbeans.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.junit.Test;

public class SourceNamesTest
{
  @Test
  public void sourceNamesResolveToWorkspaceFilesAndBack() throws Exception
  {
    IProject project = TestHost.javaProject( "Names" );
    IFile spaced = TestHost.write( project, "schemas/a b.xsd", "<a/>" );
    // A copy under the generated class folder, where a bare name such as c.xsd is looked up.
    IFile copy = TestHost.write( project, ".xbean_bin/schemaorg_apache_xmlbeans/src/c.xsd", "<c/>" );

    String name = XMLBeansBuilderPlugin.sourceNameFromFile( spaced );
    assertTrue( name, name.startsWith( "file:/" ) && name.endsWith( "/Names/schemas/a%20b.xsd" ) );
    assertEquals( spaced, XMLBeansBuilderPlugin.fileFromSourceName( name, project ) );
    // With the last argument false, the URL of the schemas file yields a handle that does not
    // exist, while the copy under .xbean_bin is still found by its location.
    assertFalse( XMLBeansBuilderPlugin.fileFromSourceName( name, project, null, false ).exists() );
    assertEquals( copy, XMLBeansBuilderPlugin.fileFromSourceName( "file:" + copy.getLocation(), project, null, false ) );
    // Locations outside the workspace and non-file URLs give null.
    assertNull( XMLBeansBuilderPlugin.fileFromSourceName( "file:/nowhere/x.xsd", project ) );
    assertNull( XMLBeansBuilderPlugin.fileFromSourceName( "http://example.com/x.xsd", project ) );

    // Relative names must be URL-escaped: the %20 form is found and the raw space form gives null.
    assertEquals( spaced, XMLBeansBuilderPlugin.fileFromSourceName( "schemas/a%20b.xsd", project ) );
    assertEquals( copy, XMLBeansBuilderPlugin.fileFromSourceName( "c.xsd", project ) );
    assertNull( XMLBeansBuilderPlugin.fileFromSourceName( "d.xsd", project ) );
    // A leading slash or a null name gives null, as does a bare name with no matching copy.
    assertNull( XMLBeansBuilderPlugin.fileFromSourceName( "/schemas/a.xsd", project ) );
    assertNull( XMLBeansBuilderPlugin.fileFromSourceName( "schemas/a b.xsd", project ) );
    assertNull( XMLBeansBuilderPlugin.fileFromSourceName( null, project ) );
  }
}

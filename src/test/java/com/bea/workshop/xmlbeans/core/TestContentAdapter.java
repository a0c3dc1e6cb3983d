package com.bea.workshop.xmlbeans.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/**
 * A content adapter for ".xsdtext" files, which hold a schema or a WSDL document (in XMLBeans'
 * WSDL namespace): it parses them with the XMLBeans of the build (the thread's context class
 * loader), and records the type system it is handed and each file it generates source for.
 */
public class TestContentAdapter implements IContentAdapter
{
  public static final String EXTENSION = "xsdtext";

  public static final List<IFile> generated = new ArrayList<IFile>();

  public static Object typeSystem;

  public Object createSchemaDocument( IFile resource, Object schemaTypeSystem, XMLBeansPrefs prefs )
  {
    typeSystem = schemaTypeSystem;
    try
    {
      String text = new String( resource.getContents().readAllBytes(), resource.getCharset() );
      String type = text.contains( "<definitions" ) ? "substwsdl.DefinitionsDocument" : "xsdschema.SchemaDocument";
      Class<?> factory = Thread.currentThread().getContextClassLoader()
        .loadClass( "org.apache.xmlbeans.impl.xb." + type + "$Factory" );
      return factory.getMethod( "parse", String.class ).invoke( null, text );
    }
    catch ( Exception e )
    {
      throw new IllegalStateException( e );
    }
  }

  public void generateSource( IFile resource, Object schemaDocument, Object schemaTypeSystem, XMLBeansPrefs prefs )
    throws CoreException
  {
    generated.add( resource );
  }
}

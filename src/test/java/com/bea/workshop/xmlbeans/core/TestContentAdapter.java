package com.bea.workshop.xmlbeans.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/**
 * A content adapter for ".xsdtext" files, which hold a schema: it parses them with the XMLBeans of
 * the build (the thread's context class loader) and records each file it generates source for.
 */
public class TestContentAdapter implements IContentAdapter
{
  public static final String EXTENSION = "xsdtext";

  public static final List<IFile> generated = new ArrayList<IFile>();

  public Object createSchemaDocument( IFile resource, Object schemaTypeSystem, XMLBeansPrefs prefs )
  {
    try
    {
      Class<?> factory = Thread.currentThread().getContextClassLoader()
        .loadClass( "org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument$Factory" );
      return factory.getMethod( "parse", java.io.InputStream.class ).invoke( null, resource.getContents() );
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

// Stand-in for the com.bea.workshop.common library, which can't be had: see README.md.
package com.bea.workshop.common.util.classloader;

import com.bea.workshop.common.util.logging.LoggingService;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * An adapter factory whose adapters are classes loaded from jars that only it sees. The class
 * that getImplementationType names is loaded from getClasspathURLsForAdapter, in a loader that
 * sees both the classes of getClassLoaderFor and those of the subclass's plug-in. Loaders and
 * adapters are cached by getCacheKey.
 */
public abstract class AbstractClassLoaderAdapterFactory implements IAdapterFactory
{
  private final Map<Key, ClassLoader> loaders = new HashMap<Key, ClassLoader>();
  private final Map<Key, Object> adapters = new HashMap<Key, Object>();

  /**
   * Identifies a cached loader and adapter: an object and an adapter type.
   */
  protected static final class Key
  {
    private final Object object;
    private final Class type;

    public Key( Object object, Class type )
    {
      this.object = object;
      this.type = type;
    }

    public boolean equals( Object o )
    {
      return o instanceof Key && ( (Key) o ).object.equals( object ) && ( (Key) o ).type.equals( type );
    }

    public int hashCode()
    {
      return object.hashCode() * 31 + type.hashCode();
    }
  }

  protected abstract URL[] getClasspathURLsForAdapter( Object adaptableObject );

  protected abstract ClassLoader getClassLoaderFor( Object adaptableObject );

  protected abstract String getImplementationType( String interfaceType );

  protected Key getCacheKey( Object adaptableObject, Class adapterType )
  {
    return new Key( adaptableObject, adapterType );
  }

  protected ClassLoader instantiateClassLoader( Object adaptableObject, Class adapterType )
  {
    final ClassLoader first = getClassLoaderFor( adaptableObject );
    final ClassLoader second = getClass().getClassLoader();
    ClassLoader parent = new ClassLoader( null )
    {
      protected Class<?> findClass( String name ) throws ClassNotFoundException
      {
        if ( first != null )
        {
          try
          {
            return first.loadClass( name );
          }
          catch ( ClassNotFoundException cnfe )
          {
            // try the plug-in's loader
          }
        }
        return second.loadClass( name );
      }

      protected URL findResource( String name )
      {
        URL url = first != null ? first.getResource( name ) : null;
        return url != null ? url : second.getResource( name );
      }
    };
    return new URLClassLoader( getClasspathURLsForAdapter( adaptableObject ), parent );
  }

  /**
   * The file URL of an entry of a bundle, or null when the bundle or the entry is missing.
   */
  protected URL getURLForBundlePath( String bundleId, String path )
  {
    Bundle bundle = Platform.getBundle( bundleId );
    URL entry = bundle != null ? bundle.getEntry( path ) : null;
    try
    {
      return entry != null ? FileLocator.toFileURL( entry ) : null;
    }
    catch ( IOException ioe )
    {
      return null;
    }
  }

  public synchronized Object getAdapter( Object adaptableObject, Class adapterType )
  {
    Key key = getCacheKey( adaptableObject, adapterType );
    Object adapter = adapters.get( key );
    if ( adapter != null )
      return adapter;
    String implementation = getImplementationType( adapterType.getName() );
    if ( implementation == null )
      return null;
    ClassLoader loader = loaders.get( key );
    if ( loader == null )
    {
      loader = instantiateClassLoader( adaptableObject, adapterType );
      if ( loader == null )
        return null;
      loaders.put( key, loader );
    }
    try
    {
      adapter = loader.loadClass( implementation ).newInstance();
    }
    catch ( Exception e )
    {
      LoggingService.logException( "com.bea.workshop.common", e ); //$NON-NLS-1$
      return null;
    }
    adapters.put( key, adapter );
    return adapter;
  }

  /**
   * The adapter types are declared with the factory in plugin.xml.
   */
  public Class[] getAdapterList()
  {
    return new Class[0];
  }
}

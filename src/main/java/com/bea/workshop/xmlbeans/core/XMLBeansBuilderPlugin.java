package com.bea.workshop.xmlbeans.core;

import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.xmlbeans.core.builder.IXMLBeansBuilderDependencyFactory;
import com.bea.workshop.xmlbeans.core.builder.XMLBeansBuilder;
import com.bea.workshop.xmlbeans.core.builder.XMLBeansPreBuildListener;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.jdt.core.JavaCore;
import org.osgi.framework.BundleContext;

/**
 * The main logic for the XMLBeans Plugin. Handles resource bundle access
 * and removes the {@link XMLBeansBuilder} of deleted projects.
 */
public final class XMLBeansBuilderPlugin
  extends Plugin
  implements IResourceChangeListener, IResourceDeltaVisitor,
             IXMLBeansConstants
{
  /** Identifier for this plugin.  Must match identifier of the .xml file */
  public static final String PLUGIN_ID = "com.bea.workshop.xmlbeans.core";

  /** Plugin singleton */
  private static XMLBeansBuilderPlugin plugin;

  /** File name of the resource bundle */
  private static final String RESOURCE_BUNDLE =
    "com.bea.workshop.xmlbeans.core.XMLBeansBuilderResources";

  /** Reference to the bundle resources */
  private ResourceBundle resourceBundle;

  /** The pre-build listener added in start and removed in stop */
  private XMLBeansPreBuildListener preBuildListener;
  
  /**
   * The singleton is set in the constructor so that getDefault and the string helpers work before
   * start runs.
   */
  public XMLBeansBuilderPlugin()
  {
    super();
    plugin = this;
    getResourceBundle();
  }

  /** 
   * get a SchemaTypeSystem object
   *
   * @param  project
   *          the project for which you want to export the type system
   */
  public Object getSchemaTypeSystem( IProject project)
  {
    // The assert applies only when assertions are enabled; otherwise a null project fails at
    // getAdapter.
    assert ( project!=null ):"Cannot specify a null project";
    // The adapter is requested as IXMLBeansBuilderDependencyFactory and cast to
    // IXMLBeansDependencyFactory. With no adapter the result is null.
    IXMLBeansDependencyFactory factory = (IXMLBeansDependencyFactory)
       project.getAdapter(IXMLBeansBuilderDependencyFactory.class);
    if (factory != null) {
      IXMLBeansUtil util = factory.getXMLBeansUtil();
      return util.getSchemaTypeSystem(project);
    }
    return null;
  }
  
  /**
   * add a listener for the type system change 
   *
   * @param listener
   *          the listener to add
   */
  public void addTypeSystemChangeListener( ITypeSystemChangeListener listener ) 
  {
    XMLBeansBuilder.addTypeSystemChangeListener(listener);
  }

  /**
   * remove a listener for the type system change 
   *
   * @param listener
   *          the listener to remove
   */
  public void removeTypeSystemChangeListener( ITypeSystemChangeListener listener )
  {
    XMLBeansBuilder.removeTypeSystemChangeListener(listener);
  }
  
  /**
   * get XMLBeans preferences object 
   *
   * @param project
   *          the project for which you want to get the preferences
   */
  public XMLBeansPrefs getPreferences( IProject project )
  {
    assert ( project!=null ):"Cannot specify a null project";
    // The builder is null when the project has no registered builder, so this returns null.
    XMLBeansBuilder builder = XMLBeansBuilder.getBuilder( project );
    if (builder!=null)
    {
      return (XMLBeansPrefs)builder.getPrefs();
    }
    else
    {
      return null;
    }
  }
  
  /**
   * Returns a file representation of a URI source name.  This method sometimes copies
   * XMLBeans path resolution behavior in order to be efficient in the context of IDE
   * interaction.
   * 
   * @param sourceName The URI source name to be resolved.
   * @param project The project context for the document.
   * @return The resolved file or <code>null</code> if the name cannot be resolved in the
   *     context of the project.  Note that even non-null returns do not guarantee that the
   *     resolved file actually exists.
   */
  public static IFile fileFromSourceName( String sourceName, IProject project )
  {
    return fileFromSourceName( sourceName, project, null, true );
  }
  
  /**
   * Returns a file representation of a URI source name.  This method sometimes copies
   * XMLBeans path resolution behavior in order to be efficient in the context of IDE
   * interaction.
   * 
   * @param sourceName The URI source name to be resolved.
   * @param prefs The preferences for the project context for the document.
   * @return The resolved file or <code>null</code> if the name cannot be resolved in the
   *     context of the project.  Note that even non-null returns do not guarantee that the
   *     resolved file actually exists.
   */
  public static IFile fileFromSourceName( String sourceName, XMLBeansPrefs prefs )
  {
    return fileFromSourceName( sourceName, prefs.getProject(), prefs, true );
  }
  
  /**
   * Returns a file representation of a URI source name.  This method sometimes copies
   * XMLBeans path resolution behavior in order to be efficient in the context of IDE
   * interaction.
   * 
   * @param sourceName The URI source name to be resolved.
   * @param project The project context for the document.  Not used for absolute URIs.
   * @param prefs The preferences for the project context for the document.  If <code>null</code>,
   *     default preferences will be assumed.  Not used for absolute URIs.
   * @param decode If set, the sourceName will be URL decoded.  Useful for xml:base but not for
   *     xs:import or xs:include.
   * @return The resolved file or <code>null</code> if the name cannot be resolved in the
   *     context of the project.  Note that even non-null returns do not guarantee that the
   *     resolved file actually exists.
   */
  public static IFile fileFromSourceName( String sourceName, IProject project,
                                          XMLBeansPrefs prefs, boolean decode )
  {
    // Absolute URIs resolve only for the "file" scheme, by file-system location. A relative name
    // is tried under the project first, then under the gen class root's schema source folder.
    if (sourceName == null)
      return null;
    
    try
    {
      URI uri = new URI( sourceName );
      if (uri.isAbsolute())
      {
        // The scheme is non-null here because the URI is absolute.
        if (uri.getScheme().equals( "file" ))
        {
          IPath path;
          if (decode)
          {
            try
            {
              // new File(URI) decodes escapes and rejects URIs it cannot map, such as those with
              // an authority or a query; these give null.
              path = new Path( new File( uri ).getAbsolutePath() );
            }
            catch (IllegalArgumentException iae)
            {
              return null;
            }
          }
          else
          {
            // Drops the five-character "file:" prefix without decoding, so "file:/a%20b.xsd"
            // becomes "/a%20b.xsd".
            path = new Path( sourceName.substring( 5 ) );
          }
          // The result is null when the location lies outside every project in the workspace.
          return ResourcesPlugin.getWorkspace().getRoot().getFileForLocation( path );
        }
        return null;
      }
      
      // Relative URI
      if (decode)
        sourceName = URLDecoder.decode( sourceName );
      IPath path = new Path( sourceName );
      
      // A relative URI with a leading slash, such as "/a.xsd", is not resolved.
      if (path.isAbsolute())
        return null;
      
      IFile file = project.getFile( path );
      if (!file.exists())
      {
        // Default prefs are built only when the fallback lookup is needed.
        if (prefs == null)
          prefs = new XMLBeansPrefs( project );
        // For example, gen class root "/P/.xbean_bin" and "a/b.xsd" give
        // "/P/.xbean_bin/schemaorg_apache_xmlbeans/src/a/b.xsd".
        file = ResourcesPlugin.getWorkspace().getRoot().getFolder(
            prefs.getGenClassRoot().append( SRC_OUTPUT_PATH ) ).getFile( path );
      }
   
      if (file.exists())
        return file;
      return null;
    }
    catch ( URISyntaxException urlse )
    {
      LoggingService.logException( getDefault(), urlse );
      return null;
    }
  }
  
  /**
   * Returns the URI source name of a file.  This method sometimes copies
   * XMLBeans path resolution behavior in order to be efficient in the context of IDE
   * interaction.
   * 
   * @param file The file to be converted.  
   * @return The source name of the file.  In general, this will not be a relative name.
   */
  public static String sourceNameFromFile( IFile file )
  {
    // This is always an absolute file URI, such as "file:/ws/P/a.xsd", even when
    // fileFromSourceName could resolve a relative name.
    return file.getLocation().toFile().toURI().toString();
  }

  @Override
  public void stop(BundleContext context) throws Exception {
    ResourcesPlugin.getWorkspace().removeResourceChangeListener( this );
    JavaCore.removePreProcessingResourceChangedListener( preBuildListener );
    super.stop(context);
     
    // After this, getDefault returns null, and the string helpers fall back to returning their
    // keys.
    plugin = null;
    resourceBundle = null;
  }

  /**
   * Get default instance of this plugin
   */
  public static XMLBeansBuilderPlugin getDefault()
  {
    return plugin;
  }

  /**
   * Get a string value from resource bundle.
   */
  public static String getResourceString( String key )
  {
    // Falls back to the key itself when the plugin is stopped, the bundle is missing or the key is
    // absent.
    XMLBeansBuilderPlugin plugin = getDefault();

    if (plugin == null)
      return key;
    
    ResourceBundle bundle = plugin.getResourceBundle();
    
    try
    {
      return (bundle != null) ? bundle.getString( key ) : key;
    }
    catch ( MissingResourceException e )
    {
      return key;
    }
  }
  
  /**
   * Format a string with this plugin's resource bundle.
   */
  public static String getString( String key, Object... args )
  {
    XMLBeansBuilderPlugin plugin = getDefault();
    if (plugin == null)
      return key;
    
    ResourceBundle bundle = plugin.getResourceBundle();
    try
    {
      if (bundle == null)
        return key;
      // With no args the raw string is returned, so apostrophes are not consumed by MessageFormat
      // quoting.
      if (args == null || args.length == 0)
        return bundle.getString( key );
      else
        return MessageFormat.format( bundle.getString( key ), args );
    }
    catch (MissingResourceException e)
    {
      return key;
    }
  }

  /**
   * Return our resource bundle.
   */
  public ResourceBundle getResourceBundle()
  {
    try
    {
      // The bundle is loaded lazily. When it is missing, the field stays null and the load is
      // retried on every call.
      if (resourceBundle == null)
        resourceBundle =
          ResourceBundle.getBundle( "com.bea.workshop.xmlbeans.core.XMLBeansBuilderResources" );
    }
    catch ( MissingResourceException x )
    {
      resourceBundle = null;
    }

    return resourceBundle;
  }

  @Override
  public void start(BundleContext bundle) throws Exception {
    super.start(bundle);
    
    // POST_CHANGE deltas are already applied, so removed projects are reported once they are gone.
    ResourcesPlugin.getWorkspace().addResourceChangeListener(
      this, IResourceChangeEvent.POST_CHANGE );

    // Runs before Java builds; the listener's behaviour lives in XMLBeansPreBuildListener.
    preBuildListener = new XMLBeansPreBuildListener();
    JavaCore.addPreProcessingResourceChangedListener( preBuildListener,
                                                      IResourceChangeEvent.PRE_BUILD );
  }
  
  public void resourceChanged( IResourceChangeEvent event )
  {
    IResourceDelta delta = event.getDelta();

    try
    {
      delta.accept( this );
    }
    catch ( CoreException ce )
    {
      LoggingService.logException( this, ce );
    }
  }

  /**
   * Returning false for files stops descent where no project can lie below.
   */
  public boolean visit( IResourceDelta delta ) throws CoreException
  {
    IResource resource = delta.getResource();

    if ( delta.getKind() == IResourceDelta.REMOVED )
    {
      if ( resource instanceof IProject )
        XMLBeansBuilder.removeBuilder( (IProject) resource );
    }

    // Descend into containers to reach removed projects
    if ( resource instanceof IContainer )
      return true;

    return false;
  }
}

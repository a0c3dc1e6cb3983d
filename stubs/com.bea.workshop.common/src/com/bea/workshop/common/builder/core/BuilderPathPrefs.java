// Stand-in for the com.bea.workshop.common library, which can't be had: see README.md.
package com.bea.workshop.common.builder.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.compiler.CharOperation;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.service.prefs.BackingStoreException;

/**
 * A builder's preferences: its values live in the preferences node that the subclass names, with
 * a preference store over that same node. Path preferences are kept relative to the project and
 * read as workspace paths under it. The builder's own source paths, used when it does not take
 * the Java source paths, are kept one project-relative path a line in getSourcePathsFile(), a
 * file at the project root named after the node's last segment (.xmlbeans.sourcepaths).
 */
public abstract class BuilderPathPrefs implements IBuilderPrefs
{
  public static final String USE_JAVA_SRC_PATHS_PREF = "use_java_src_paths"; //$NON-NLS-1$
  public static final String DEFAULT_OUTPUT_PREF = "default_output"; //$NON-NLS-1$

  protected IProject fProject;
  protected final IEclipsePreferences fPrefsNode;
  protected final ScopedPreferenceStore fPrefsStore;
  private final String fNodeName;
  private List<IClasspathEntry> fSourcePaths;
  private Boolean fUseJavaSrcPaths;

  public BuilderPathPrefs( String nodeName, IScopeContext scopeContext )
  {
    fNodeName = nodeName;
    fPrefsNode = scopeContext.getNode( nodeName );
    fPrefsStore = new ScopedPreferenceStore( scopeContext, nodeName );
  }

  public BuilderPathPrefs( IProject project, String nodeName )
  {
    this( nodeName, new ProjectScope( project ) );
    fProject = project;
  }

  public abstract boolean saveSubclassData();

  public abstract void loadSubclassData();

  public abstract void cachePrefs();

  protected abstract String getOutputDefault();

  public IProject getProject()
  {
    return fProject;
  }

  public IJavaProject getJavaProject()
  {
    return JavaCore.create( fProject );
  }

  public IEclipsePreferences getPrefsNode()
  {
    return fPrefsNode;
  }

  /**
   * Reads the source paths and the choice between them and the Java source paths; the subclass
   * then loads and caches its own values.
   */
  public void load()
  {
    fSourcePaths = null;
    getSourcePaths();
    fUseJavaSrcPaths = null;
    fUseJavaSrcPaths = Boolean.valueOf( useJavaSrcPaths() );
    loadSubclassData();
    cachePrefs();
  }

  /**
   * Writes the source paths file and the node. Returns false when either fails.
   */
  public boolean save()
  {
    try
    {
      if ( fProject != null && fSourcePaths != null )
        writeSourcePaths();
      boolean saved = saveSubclassData();
      fPrefsNode.flush();
      return saved;
    }
    catch ( CoreException ce )
    {
      return false;
    }
    catch ( BackingStoreException bse )
    {
      return false;
    }
  }

  /**
   * A path preference as a workspace path under the project; without a project, as stored.
   */
  protected IPath getPathFromPref( String key, String defaultValue )
  {
    IPath path = new Path( fPrefsNode.get( key, defaultValue ) );
    if ( fProject != null && !path.isAbsolute() )
      return fProject.getFullPath().append( path );
    return path;
  }

  public void setPrefFromPath( String key, IPath path )
  {
    if ( fProject != null && fProject.getFullPath().isPrefixOf( path ) )
      path = path.removeFirstSegments( 1 ).makeRelative();
    fPrefsNode.put( key, path.toPortableString() );
  }

  public IPath getDefaultOutput()
  {
    return getPathFromPref( DEFAULT_OUTPUT_PREF, getOutputDefault() );
  }

  /**
   * Read once by load(), like the source paths; before that, from the node.
   */
  public boolean useJavaSrcPaths()
  {
    if ( fUseJavaSrcPaths != null )
      return fUseJavaSrcPaths.booleanValue();
    return fPrefsNode.getBoolean( USE_JAVA_SRC_PATHS_PREF, true );
  }

  /**
   * The source entries of the project's raw class path.
   */
  public List<IClasspathEntry> getJavaSourcePaths() throws IllegalStateException
  {
    List<IClasspathEntry> paths = new ArrayList<IClasspathEntry>();
    try
    {
      for ( IClasspathEntry entry : getJavaProject().getRawClasspath() )
      {
        if ( entry.getEntryKind() == IClasspathEntry.CPE_SOURCE )
          paths.add( entry );
      }
    }
    catch ( JavaModelException jme )
    {
      throw new IllegalStateException( jme.getMessage(), jme );
    }
    return paths;
  }

  /**
   * The builder's own source paths, read from the source paths file on first use. The list is
   * live: save() writes what it holds.
   */
  public List<IClasspathEntry> getSourcePaths()
  {
    if ( fSourcePaths == null )
      fSourcePaths = readSourcePaths();
    return fSourcePaths;
  }

  public IFile getSourcePathsFile()
  {
    // Not under .settings, where the platform takes each file for the preferences of its name.
    String name = fNodeName.substring( fNodeName.lastIndexOf( '.' ) + 1 );
    return fProject.getFile( "." + name + ".sourcepaths" ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Reads the source paths again whenever the source paths file changes.
   */
  public void trackSourcePathUpdates()
  {
    ResourcesPlugin.getWorkspace().addResourceChangeListener( new IResourceChangeListener()
    {
      public void resourceChanged( IResourceChangeEvent event )
      {
        if ( fProject != null && event.getDelta() != null
             && event.getDelta().findMember( getSourcePathsFile().getFullPath() ) != null )
          fSourcePaths = null;
      }
    }, IResourceChangeEvent.POST_CHANGE );
  }

  public boolean isOnSourcePath( IResource resource )
  {
    if ( useJavaSrcPaths() )
      return isOnJavaBuildPath( resource );
    for ( IClasspathEntry entry : getSourcePaths() )
    {
      if ( isOnClasspath( entry, resource.getFullPath(), true ) )
        return true;
    }
    return false;
  }

  /**
   * Whether the resource lies on a source entry of the project's raw class path.
   */
  protected boolean isOnJavaBuildPath( IResource resource )
  {
    for ( IClasspathEntry entry : getJavaSourcePaths() )
    {
      if ( isOnClasspath( entry, resource.getFullPath(), true ) )
        return true;
    }
    return false;
  }

  /**
   * Whether path is root or lies under it.
   */
  public static boolean isOnPath( IPath root, IPath path )
  {
    return root != null && path != null && root.isPrefixOf( path );
  }

  /**
   * Whether path lies under the entry's path and, when checkExclusions is set, is not left out
   * by its exclusion patterns.
   */
  public static boolean isOnClasspath( IClasspathEntry entry, IPath path, boolean checkExclusions )
  {
    if ( !isOnPath( entry.getPath(), path ) )
      return false;
    if ( checkExclusions )
    {
      char[] relative = path.removeFirstSegments( entry.getPath().segmentCount() ).toString().toCharArray();
      for ( IPath pattern : entry.getExclusionPatterns() )
      {
        if ( CharOperation.pathMatch( pattern.toString().toCharArray(), relative, true, '/' ) )
          return false;
      }
    }
    return true;
  }

  private List<IClasspathEntry> readSourcePaths()
  {
    List<IClasspathEntry> paths = new ArrayList<IClasspathEntry>();
    IFile file = fProject != null ? getSourcePathsFile() : null;
    if ( file == null || !file.exists() )
      return paths;
    try
    {
      InputStream in = file.getContents( true );
      String text = new String( in.readAllBytes(), "UTF-8" ); //$NON-NLS-1$
      in.close();
      for ( String line : text.split( "\n" ) ) //$NON-NLS-1$
      {
        if ( line.trim().length() > 0 )
          paths.add( JavaCore.newSourceEntry( fProject.getFullPath().append( line.trim() ) ) );
      }
    }
    catch ( CoreException ce )
    {
      // unreadable: no source paths
    }
    catch ( IOException ioe )
    {
      // unreadable: no source paths
    }
    return paths;
  }

  private void writeSourcePaths() throws CoreException
  {
    StringBuffer text = new StringBuffer();
    for ( IClasspathEntry entry : fSourcePaths )
      text.append( entry.getPath().removeFirstSegments( 1 ).toPortableString() ).append( '\n' );
    IFile file = getSourcePathsFile();
    ByteArrayInputStream in = new ByteArrayInputStream( text.toString().getBytes() );
    if ( file.exists() )
    {
      file.setContents( in, true, false, null );
      return;
    }
    file.create( in, true, null );
  }
}

/*
 * Checks a candidate folder for generated XMLBeans source before it is accepted. The two-argument
 * validate checks it without a project: the root must be non-blank, a valid workspace folder path
 * and relative, and it must not overlap the compiled-class root. The project-aware entry runs the
 * same path checks but allows an absolute root inside the project. It then resolves the root to a
 * workspace path and checks it against the raw classpath and, unless it is a source root, the
 * output folders. The first failed check returns an ERROR status built from a resource-bundle
 * message; if none fails, the shared OK_STATUS is returned.
 */
package com.bea.workshop.xmlbeans.core;

import com.bea.workshop.common.builder.core.BuilderPathPrefs;
import com.bea.workshop.common.util.logging.LoggingService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaModelException;

public class GenRootValidator
{
  public GenRootValidator()
  {
  }

  /**
   * Shared success result returned by every passing check in this class.
   */
  public static IStatus OK_STATUS =
    new Status( IStatus.OK, XMLBeansBuilderPlugin.PLUGIN_ID, 0,
                XMLBeansBuilderPlugin.getResourceString( "builder-name" ),
                null );

  public static IStatus validate( String genRoot, String binRoot )
  {
    return validate( genRoot, binRoot, true, null );
  }

  /**
   * Steps run in a fixed order and stop at the first failure: blank root, then invalid workspace
   * path, then overlap with the class root, then the relative or in-project rule.
   */
  private static IStatus validate( String genRoot, String binRoot,
                                  boolean requireRelative, IProject project )
  {
    if ( genRoot == null || genRoot.trim().length() == 0 )
    {
      return getStatus(
        XMLBeansBuilderPlugin.getResourceString( "invalid-gen-root" ) );
    }

    IPath genRootPath = Path.fromOSString( genRoot );

    // The root is put under a project segment, either the real project or a placeholder, so
    // validatePath judges it as a folder inside a project; for example "gen" in project P becomes
    // "/P/gen".
    String fullPath = null;
    if ( project != null )
      fullPath = project.getFullPath().toPortableString() + '/' + genRoot;
    else
      fullPath = "/fakeproject/" + genRoot;

    IStatus status =
      ResourcesPlugin.getWorkspace().validatePath( fullPath, IResource.FOLDER );

    if ( status.getSeverity() == IStatus.ERROR )
    {
      return status;
    }

    IPath binPath = null;
    if ( binRoot != null && binRoot.trim().length() > 0 )
    {
      binPath = Path.fromOSString( binRoot );

      // Either path being a prefix of the other counts as overlap, and so do equal paths: "gen"
      // with "gen/classes" fails, and so does "gen" with "gen".
      if ( genRootPath.isPrefixOf( binPath ) ||
           binPath.isPrefixOf( genRootPath ) )
      {
        return getStatus(
          XMLBeansBuilderPlugin.getResourceString(
            "gen-root-overlaps-with-bin-root" ) );
      }
    }

    if ( requireRelative )
    {
      if ( genRootPath.isAbsolute() )
        return getStatus(
          XMLBeansBuilderPlugin.getResourceString( "absolute-gen-root" ) );
    }
    else
    {
      // Here an absolute root passes only when it lies under the project: "/P/gen" in project P
      // passes and "/Q/gen" fails; without a project no check applies.
      if ( genRootPath.isAbsolute() && project != null &&
           !project.getFullPath().isPrefixOf( genRootPath ) )
        return getStatus(
          XMLBeansBuilderPlugin.getResourceString( "path-not-in-project" ) );
    }

    return OK_STATUS;
  }

  /**
   * Runs the project-aware path checks first, then the classpath checks on the root: an absolute
   * root as it is given, a relative one resolved under the project. For example, "src2" in
   * project P becomes "/P/src2".
   */
  public static IStatus validate( String genRootStr, String binRootStr,
                                  boolean src, IJavaProject javaProject,
                                  XMLBeansPrefs prefs )
  {
    IProject project = javaProject.getProject();

    IStatus status = validate( genRootStr, binRootStr, false, project );

    if ( status.getSeverity() == IStatus.ERROR )
    {
      return status;
    }

    IPath projectRootPath = project.getFullPath();
    IPath genRootPath = Path.fromOSString( genRootStr );
    if ( !genRootPath.isAbsolute() )
      genRootPath = projectRootPath.append( genRootStr );

    status = validate( genRootPath, src, javaProject, prefs );

    return status;
  }

  /**
   * Checks an already resolved workspace path against the Java classpath; a source root skips the
   * output-folder check.
   */
  public static IStatus validate( IPath path, boolean src, IJavaProject javaProject, XMLBeansPrefs prefs )
  {
    try
    {
      IClasspathEntry[] rawClassPath = javaProject.getRawClasspath();

      if ( isOnJavaPath( rawClassPath, path, prefs ) )
      {
        return getStatus(
          XMLBeansBuilderPlugin.getResourceString(
            "path-overlaps-with-java-paths" ) );
      }

      if ( !src )
      {
        Iterator outputPaths =
          getOutputPaths( javaProject.getOutputLocation(), rawClassPath ).iterator();

        while ( outputPaths.hasNext() )
        {
          IPath outputPath = (IPath) outputPaths.next();
          // Only an exact match with an output folder fails; a root nested inside one passes.
          if ( outputPath.equals( path ) )
            return getStatus(
              XMLBeansBuilderPlugin.getResourceString(
                "path-overlaps-with-output" ) );
        }
      }
    }
    catch ( JavaModelException jme )
    {
      // A failure to read the classpath is logged, and the method then returns OK_STATUS.
      LoggingService.logException( XMLBeansBuilderPlugin.getDefault(), jme );
    }

    return OK_STATUS;
  }

  /**
   * Wraps a message as an ERROR status for this plugin; a null message yields OK_STATUS.
   */
  private static IStatus getStatus( String msg )
  {
    if ( msg == null )
      return OK_STATUS;
    else
      return new Status( IStatus.ERROR, XMLBeansBuilderPlugin.PLUGIN_ID, 0,
                         msg, null );
  }

  private static boolean isOnJavaPath( IClasspathEntry[] classpath, IPath path,
                                       XMLBeansPrefs prefs )
  {
    for ( int ii = 0; ii < classpath.length; ii++ )
    {
      IClasspathEntry entry = classpath[ ii ];
      // Only library and source entries are compared; project, variable and container entries are
      // skipped.
      if ( entry.getEntryKind() == IClasspathEntry.CPE_LIBRARY ||
           entry.getEntryKind() == IClasspathEntry.CPE_SOURCE )
      {
        // entries that are the XMLBeans gen root or gen class root
        // themselves are not treated as overlaps
        if ( ( prefs == null ) ||
             ( !entry.getPath().equals( prefs.getGenRoot() ) &&
               !entry.getPath().equals(
                 prefs.getGenClassRoot() ) ) )
        {
          if ( BuilderPathPrefs.isOnClasspath( entry, path, true ) )
            return true;

          // Also fails when an entry lies inside the path, e.g. path /P/lib with entry
          // /P/lib/a.jar.
          if ( path.isPrefixOf( entry.getPath() ) )
            return true;
        }
      }
    }

    return false;
  }

  /**
   * Gathers the project's default output folder, if set, followed by each source entry's own
   * output folder; the same folder may appear twice.
   */
  private static List<IPath> getOutputPaths( IPath defaultOutputLocation,
                                             IClasspathEntry[] classpath )
  {
    List<IPath> outputDirs = new ArrayList<IPath>();

    if ( defaultOutputLocation != null )
    {
      outputDirs.add( defaultOutputLocation );
    }

    for ( int ii = 0; ii < classpath.length; ii++ )
    {
      IClasspathEntry entry = classpath[ ii ];
      if ( entry.getEntryKind() == IClasspathEntry.CPE_SOURCE )
      {
        IPath output = entry.getOutputLocation();
        if ( output != null )
          outputDirs.add( output );
      }
    }

    return outputDirs;
  }
}

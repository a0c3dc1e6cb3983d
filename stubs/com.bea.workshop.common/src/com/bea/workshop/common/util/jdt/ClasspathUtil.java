// Stand-in for the com.bea.workshop.common library, which can't be had: see README.md.
package com.bea.workshop.common.util.jdt;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

/**
 * Class path queries for Java projects and bundles.
 */
public final class ClasspathUtil
{
  private ClasspathUtil()
  {
  }

  /**
   * The project's resolved class path as file-system locations: its output folders, its
   * libraries and the output folders of the projects it requires.
   */
  public static List<IPath> createClasspath( IJavaProject jproject ) throws JavaModelException
  {
    List<IPath> paths = new ArrayList<IPath>();
    addOutputs( jproject, paths );
    IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    for ( IClasspathEntry entry : jproject.getResolvedClasspath( true ) )
    {
      if ( entry.getEntryKind() == IClasspathEntry.CPE_LIBRARY )
      {
        IResource member = root.findMember( entry.getPath() );
        IPath location = member != null ? member.getLocation() : entry.getPath();
        if ( location != null && !paths.contains( location ) )
          paths.add( location );
      }
      else if ( entry.getEntryKind() == IClasspathEntry.CPE_PROJECT )
      {
        IResource member = root.findMember( entry.getPath() );
        if ( member != null && member.isAccessible() )
          addOutputs( JavaCore.create( member.getProject() ), paths );
      }
    }
    return paths;
  }

  private static void addOutputs( IJavaProject jproject, List<IPath> paths ) throws JavaModelException
  {
    IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    List<IPath> outputs = new ArrayList<IPath>();
    outputs.add( jproject.getOutputLocation() );
    for ( IClasspathEntry entry : jproject.getRawClasspath() )
    {
      if ( entry.getEntryKind() == IClasspathEntry.CPE_SOURCE && entry.getOutputLocation() != null )
        outputs.add( entry.getOutputLocation() );
    }
    for ( IPath output : outputs )
    {
      IPath location = root.getFolder( output ).getLocation();
      if ( location != null && !paths.contains( location ) )
        paths.add( location );
    }
  }

  /**
   * The file-system paths of the entries of a bundle's Bundle-ClassPath that exist. An absent
   * bundle has none.
   */
  public static IPath[] getPluginClasspath( String bundleId ) throws CoreException
  {
    List<IPath> paths = new ArrayList<IPath>();
    Bundle bundle = Platform.getBundle( bundleId );
    if ( bundle == null )
      return new IPath[0];
    Object header = bundle.getHeaders().get( Constants.BUNDLE_CLASSPATH );
    String classpath = header != null ? header.toString() : ".";
    for ( String name : classpath.split( "," ) )
    {
      URL entry = bundle.getEntry( name.trim() );
      if ( entry == null )
        continue;
      try
      {
        paths.add( new Path( FileLocator.toFileURL( entry ).getPath() ).removeTrailingSeparator() );
      }
      catch ( IOException ioe )
      {
        throw new CoreException( new Status( IStatus.ERROR, bundleId, 0, ioe.getMessage(), ioe ) );
      }
    }
    return paths.toArray( new IPath[paths.size()] );
  }
}

// Stand-in for the com.bea.workshop.common library, which can't be had: see README.md.
package com.bea.workshop.common.builder.core;

import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;

/**
 * Build spec and class path edits shared by builders.
 */
public final class BuilderUtils
{
  private BuilderUtils()
  {
  }

  /**
   * A class path entry to move from an old path to a new one: a null old path adds the entry, a
   * null new path removes it.
   */
  public static final class BuildPathInfo
  {
    private final IPath newPath;
    private final IPath oldPath;
    private final int kind;
    private final boolean exported;

    public BuildPathInfo( IPath newPath, IPath oldPath, int kind )
    {
      this( newPath, oldPath, kind, false );
    }

    public BuildPathInfo( IPath newPath, IPath oldPath, int kind, boolean exported )
    {
      this.newPath = newPath;
      this.oldPath = oldPath;
      this.kind = kind;
      this.exported = exported;
    }

    public IPath getNewPath()
    {
      return newPath;
    }

    public int getKind()
    {
      return kind;
    }
  }

  /**
   * Applies info to the list of raw class path entries: the entry at the old path is replaced in
   * place by one at the new path, or removed when there is no new path; an entry at the new path
   * is appended when there was none. Returns whether the list changed.
   */
  public static boolean modifyEntry( List<IClasspathEntry> classpath, BuildPathInfo info )
  {
    int oldIndex = indexOf( classpath, info.oldPath, info.kind );
    int newIndex = indexOf( classpath, info.newPath, info.kind );
    if ( info.newPath == null )
    {
      if ( oldIndex < 0 )
        return false;
      classpath.remove( oldIndex );
      return true;
    }
    if ( newIndex >= 0 )
    {
      if ( oldIndex < 0 || oldIndex == newIndex )
        return false;
      classpath.remove( oldIndex );
      return true;
    }
    IClasspathEntry entry = newEntry( info );
    if ( oldIndex >= 0 )
      classpath.set( oldIndex, entry );
    else
      classpath.add( entry );
    return true;
  }

  private static int indexOf( List<IClasspathEntry> classpath, IPath path, int kind )
  {
    if ( path == null )
      return -1;
    for ( int i = 0; i < classpath.size(); i++ )
    {
      IClasspathEntry entry = classpath.get( i );
      if ( entry.getEntryKind() == kind && entry.getPath().equals( path ) )
        return i;
    }
    return -1;
  }

  private static IClasspathEntry newEntry( BuildPathInfo info )
  {
    switch ( info.kind )
    {
      case IClasspathEntry.CPE_SOURCE:
        return JavaCore.newSourceEntry( info.newPath );
      case IClasspathEntry.CPE_LIBRARY:
        return JavaCore.newLibraryEntry( info.newPath, null, null, info.exported );
      case IClasspathEntry.CPE_PROJECT:
        return JavaCore.newProjectEntry( info.newPath, info.exported );
      default:
        return JavaCore.newContainerEntry( info.newPath, info.exported );
    }
  }

  public static boolean hasBuilder( IProject project, String builderId ) throws CoreException
  {
    for ( ICommand command : project.getDescription().getBuildSpec() )
    {
      if ( command.getBuilderName().equals( builderId ) )
        return true;
    }
    return false;
  }

  /**
   * Renames the builder of every command that runs oldId, keeping its place and arguments.
   */
  public static void replaceBuilder( IProject project, String oldId, String newId ) throws CoreException
  {
    IProjectDescription description = project.getDescription();
    ICommand[] commands = description.getBuildSpec();
    boolean changed = false;
    for ( ICommand command : commands )
    {
      if ( command.getBuilderName().equals( oldId ) )
      {
        command.setBuilderName( newId );
        changed = true;
      }
    }
    if ( changed )
    {
      description.setBuildSpec( commands );
      project.setDescription( description, null );
    }
  }
}

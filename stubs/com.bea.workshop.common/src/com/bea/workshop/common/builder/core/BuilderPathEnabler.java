// Stand-in for the com.bea.workshop.common library, which can't be had: see README.md.
package com.bea.workshop.common.builder.core;

import com.bea.workshop.common.builder.core.BuilderUtils.BuildPathInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Adds a builder to a project and removes it: its command in .project (before the Java builder
 * when beforeJavaBuilder() says so) and the class path entries that getSourcePaths,
 * getLibraryPaths and getContainerPaths describe.
 */
public abstract class BuilderPathEnabler
{
  protected static final BuildPathInfo[] EMPTY_BUILD_PATHS = new BuildPathInfo[0];

  protected abstract String getBuilderID();

  protected boolean beforeJavaBuilder()
  {
    return false;
  }

  protected abstract BuildPathInfo[] getSourcePaths( IProject project, BuilderPathPrefs newPrefs, BuilderPathPrefs oldPrefs );

  protected abstract BuildPathInfo[] getLibraryPaths( IProject project, BuilderPathPrefs newPrefs, BuilderPathPrefs oldPrefs );

  protected abstract BuildPathInfo[] getContainerPaths( IProject project, BuilderPathPrefs newPrefs, BuilderPathPrefs oldPrefs );

  /**
   * Creates the folders the builder writes to; returns whether any was created.
   */
  public abstract boolean createDirs( IProject project, IBuilderPrefs prefs ) throws CoreException;

  protected void builderAdded( IProject project, IBuilderPrefs prefs ) throws CoreException
  {
  }

  protected void builderRemoved( IProject project, IBuilderPrefs prefs ) throws CoreException
  {
  }

  public void addBuilder( IProject project, IBuilderPrefs prefs, IProgressMonitor monitor ) throws CoreException
  {
    if ( !BuilderUtils.hasBuilder( project, getBuilderID() ) )
    {
      IProjectDescription description = project.getDescription();
      List<ICommand> commands = new ArrayList<ICommand>( Arrays.asList( description.getBuildSpec() ) );
      ICommand command = description.newCommand();
      command.setBuilderName( getBuilderID() );
      int index = commands.size();
      for ( int i = 0; beforeJavaBuilder() && i < commands.size(); i++ )
      {
        if ( commands.get( i ).getBuilderName().equals( JavaCore.BUILDER_ID ) )
        {
          index = i;
          break;
        }
      }
      commands.add( index, command );
      description.setBuildSpec( commands.toArray( new ICommand[commands.size()] ) );
      project.setDescription( description, monitor );
    }
    createDirs( project, prefs );
    updateBuilder( project, null, prefs, monitor );
    builderAdded( project, prefs );
  }

  public void removeBuilder( IProject project, IBuilderPrefs prefs, IProgressMonitor monitor ) throws CoreException
  {
    IProjectDescription description = project.getDescription();
    List<ICommand> commands = new ArrayList<ICommand>();
    for ( ICommand command : description.getBuildSpec() )
    {
      if ( !command.getBuilderName().equals( getBuilderID() ) )
        commands.add( command );
    }
    description.setBuildSpec( commands.toArray( new ICommand[commands.size()] ) );
    project.setDescription( description, monitor );

    List<BuildPathInfo> removals = new ArrayList<BuildPathInfo>();
    for ( BuildPathInfo info : getBuildPaths( project, (BuilderPathPrefs) prefs, null ) )
      removals.add( new BuildPathInfo( null, info.getNewPath(), info.getKind() ) );
    modifyClasspath( project, removals );
    builderRemoved( project, prefs );
  }

  /**
   * Moves the class path entries from what oldPrefs gave to what newPrefs gives; a null oldPrefs
   * only adds.
   */
  public void updateBuilder( IProject project, IBuilderPrefs oldPrefs, IBuilderPrefs newPrefs, IProgressMonitor monitor )
    throws CoreException
  {
    modifyClasspath( project, getBuildPaths( project, (BuilderPathPrefs) newPrefs, (BuilderPathPrefs) oldPrefs ) );
  }

  private List<BuildPathInfo> getBuildPaths( IProject project, BuilderPathPrefs newPrefs, BuilderPathPrefs oldPrefs )
  {
    List<BuildPathInfo> infos = new ArrayList<BuildPathInfo>();
    infos.addAll( Arrays.asList( getSourcePaths( project, newPrefs, oldPrefs ) ) );
    infos.addAll( Arrays.asList( getLibraryPaths( project, newPrefs, oldPrefs ) ) );
    infos.addAll( Arrays.asList( getContainerPaths( project, newPrefs, oldPrefs ) ) );
    return infos;
  }

  private void modifyClasspath( IProject project, List<BuildPathInfo> infos ) throws CoreException
  {
    IJavaProject javaProject = JavaCore.create( project );
    List<IClasspathEntry> classpath = new ArrayList<IClasspathEntry>( Arrays.asList( javaProject.getRawClasspath() ) );
    boolean modified = false;
    for ( BuildPathInfo info : infos )
      modified |= BuilderUtils.modifyEntry( classpath, info );
    if ( modified )
      javaProject.setRawClasspath( classpath.toArray( new IClasspathEntry[classpath.size()] ), null );
  }
}

// Stand-in for the com.bea.workshop.common library, which can't be had: see README.md.
package com.bea.workshop.common.upgrade;

import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * A participant that upgrades raw class path entries one at a time: each entry that check
 * accepts is handed to execute with its position, and the changed class path is written back.
 */
public abstract class AbstractClasspathUpgradeParticipant extends AbstractProjectUpgradeParticipant
{
  protected abstract boolean check( IJavaProject jproject, IClasspathEntry entry ) throws CoreException;

  protected abstract void execute( IJavaProject jproject, IClasspathEntry[] classpath, int position ) throws CoreException;

  public boolean check( IProject project ) throws CoreException
  {
    if ( !project.hasNature( JavaCore.NATURE_ID ) )
      return false;
    IJavaProject jproject = JavaCore.create( project );
    for ( IClasspathEntry entry : jproject.getRawClasspath() )
    {
      if ( check( jproject, entry ) )
        return true;
    }
    return false;
  }

  protected void prepare( IProject project, Set<IProjectUpgradeParticipant.Action> actions )
  {
    actions.add( new Action( Action.Type.EDIT, project.getFile( ".classpath" ) ) ); //$NON-NLS-1$
  }

  public void execute( IProject project, IProgressMonitor monitor ) throws CoreException
  {
    IJavaProject jproject = JavaCore.create( project );
    IClasspathEntry[] classpath = jproject.getRawClasspath();
    boolean modified = false;
    for ( int i = 0; i < classpath.length; i++ )
    {
      if ( check( jproject, classpath[i] ) )
      {
        execute( jproject, classpath, i );
        modified = true;
      }
    }
    if ( modified )
      jproject.setRawClasspath( classpath, monitor );
  }
}

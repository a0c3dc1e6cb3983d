// Stand-in for the com.bea.workshop.common library, which can't be had: see README.md.
package com.bea.workshop.common.upgrade;

import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Upgrades one aspect of an old project. Participants are contributed on the
 * com.bea.workshop.common.upgradeParticipants extension point; the upgrader runs check, then
 * getActions, then execute, on each project.
 */
public interface IProjectUpgradeParticipant
{
  /**
   * A file that an upgrade edits, adds or removes.
   */
  public static final class Action
  {
    public static enum Type { ADD, EDIT, REMOVE }

    private final Type type;
    private final IFile file;

    public Action( Type type, IFile file )
    {
      this.type = type;
      this.file = file;
    }

    public boolean equals( Object o )
    {
      return o instanceof Action && ( (Action) o ).type == type && ( (Action) o ).file.equals( file );
    }

    public int hashCode()
    {
      return type.hashCode() * 31 + file.hashCode();
    }
  }

  /**
   * Whether the project needs this upgrade.
   */
  public boolean check( IProject project ) throws CoreException;

  /**
   * The files that execute will change.
   */
  public Set<Action> getActions( IProject project ) throws CoreException;

  public void execute( IProject project, IProgressMonitor monitor ) throws CoreException;
}

// Stand-in for the com.bea.workshop.common library, which can't be had: see README.md.
package com.bea.workshop.common.upgrade;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * A participant that lists the files it changes through prepare.
 */
public abstract class AbstractProjectUpgradeParticipant implements IProjectUpgradeParticipant
{
  protected abstract void prepare( IProject project, Set<IProjectUpgradeParticipant.Action> actions ) throws CoreException;

  public Set<Action> getActions( IProject project ) throws CoreException
  {
    Set<Action> actions = new HashSet<Action>();
    prepare( project, actions );
    return actions;
  }
}

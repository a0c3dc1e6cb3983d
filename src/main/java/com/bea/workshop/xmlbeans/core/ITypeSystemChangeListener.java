package com.bea.workshop.xmlbeans.core;

import org.eclipse.core.resources.IProject;

/**
 * Registration goes through XMLBeansBuilderPlugin, which forwards to XMLBeansBuilder.
 */
public interface ITypeSystemChangeListener
{
  /**
   * Called after a schema type system has changed for a project.
   */
  public void typeSystemChanged( IProject project );
}

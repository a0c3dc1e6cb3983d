// Stand-in for the com.bea.workshop.common library, which can't be had: see README.md.
package com.bea.workshop.common.builder.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/**
 * A builder's preferences, kept in a preferences node.
 */
public interface IBuilderPrefs
{
  public IProject getProject();

  public IEclipsePreferences getPrefsNode();

  public void load();

  public boolean save();
}

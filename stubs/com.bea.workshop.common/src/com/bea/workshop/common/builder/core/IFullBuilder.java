// Stand-in for the com.bea.workshop.common library, which can't be had: see README.md.
package com.bea.workshop.common.builder.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Builds everything; AbstractBuilder runs it for a full build.
 */
public interface IFullBuilder
{
  public void build( IProgressMonitor monitor ) throws CoreException;
}

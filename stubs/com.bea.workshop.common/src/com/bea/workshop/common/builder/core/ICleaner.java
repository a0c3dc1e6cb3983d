// Stand-in for the com.bea.workshop.common library, which can't be had: see README.md.
package com.bea.workshop.common.builder.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Removes what a builder produced; AbstractBuilder runs it on Project > Clean.
 */
public interface ICleaner
{
  public String getBeginResource();

  public int getProgressSize();

  public void clean( IProgressMonitor monitor ) throws CoreException;
}

// Stand-in for the com.bea.workshop.common library, which can't be had: see README.md.
package com.bea.workshop.common.builder.core;

import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Builds what a resource delta touched; AbstractBuilder runs it for an incremental build.
 */
public interface IIncrementalBuilder
{
  public void build( IResourceDelta delta, IProgressMonitor monitor ) throws CoreException;
}

// Stand-in for the com.bea.workshop.common library, which can't be had: see README.md.
package com.bea.workshop.common.builder.core;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A project builder made of parts: prefs, state, cleaner, full and incremental builders, each
 * made once through its create method. A full build runs the full builder, an incremental build
 * the incremental builder with the project's delta, and Project > Clean the cleaner.
 */
public abstract class AbstractBuilder extends IncrementalProjectBuilder
{
  private IBuilderPrefs fPrefs;
  private IBuilderState fState;
  private ICleaner fCleaner;
  private IFullBuilder fFullBuilder;
  private IIncrementalBuilder fIncrementalBuilder;

  protected abstract IBuilderPrefs createBuilderPrefs();

  protected abstract IBuilderState createBuilderState();

  protected abstract ICleaner createCleaner();

  protected abstract IFullBuilder createFullBuilder();

  protected abstract IIncrementalBuilder createIncrementalBuilder();

  public IBuilderPrefs getPrefs()
  {
    if ( fPrefs == null )
      fPrefs = createBuilderPrefs();
    return fPrefs;
  }

  public IBuilderState getState()
  {
    if ( fState == null )
      fState = createBuilderState();
    return fState;
  }

  public ICleaner getCleaner()
  {
    if ( fCleaner == null )
      fCleaner = createCleaner();
    return fCleaner;
  }

  public IFullBuilder getFullBuilder()
  {
    if ( fFullBuilder == null )
      fFullBuilder = createFullBuilder();
    return fFullBuilder;
  }

  public IIncrementalBuilder getIncrementalBuilder()
  {
    if ( fIncrementalBuilder == null )
      fIncrementalBuilder = createIncrementalBuilder();
    return fIncrementalBuilder;
  }

  /**
   * Drops the state, cleaner and builders; they are made again on next use. The prefs stay.
   */
  public void clearHelpers()
  {
    fState = null;
    fCleaner = null;
    fFullBuilder = null;
    fIncrementalBuilder = null;
  }

  protected boolean isAccessible( IProject project )
  {
    return project.isAccessible();
  }

  protected IProject[] build( int kind, Map args, IProgressMonitor monitor ) throws CoreException
  {
    IProject project = getProject();
    if ( !isAccessible( project ) )
      return null;
    IResourceDelta delta = kind == FULL_BUILD ? null : getDelta( project );
    if ( delta == null )
      fullBuild( monitor );
    else
      incrementalBuild( delta, monitor );
    return null;
  }

  public void fullBuild( IProgressMonitor monitor ) throws CoreException
  {
    IFullBuilder builder = getFullBuilder();
    if ( builder != null )
      builder.build( monitor );
  }

  public void incrementalBuild( IResourceDelta delta, IProgressMonitor monitor ) throws CoreException
  {
    IIncrementalBuilder builder = getIncrementalBuilder();
    if ( builder != null )
      builder.build( delta, monitor );
  }

  protected void clean( IProgressMonitor monitor ) throws CoreException
  {
    ICleaner cleaner = getCleaner();
    if ( cleaner != null )
      cleaner.clean( monitor );
  }
}

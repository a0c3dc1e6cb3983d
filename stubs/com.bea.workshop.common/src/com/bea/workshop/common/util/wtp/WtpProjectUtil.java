// Stand-in for the com.bea.workshop.common library, which can't be had: see README.md.
package com.bea.workshop.common.util.wtp;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

/**
 * Facet queries on WTP projects.
 */
public final class WtpProjectUtil
{
  private static final String WEB_FACET = "jst.web"; //$NON-NLS-1$

  private WtpProjectUtil()
  {
  }

  public static boolean hasProjectFacet( IProject project, IProjectFacet facet )
  {
    IFacetedProject fproj = getFacetedProject( project );
    return fproj != null && facet != null && fproj.hasProjectFacet( facet );
  }

  /**
   * True when the project has the dynamic web module facet.
   */
  public static boolean isDynamicWebProject( IProject project )
  {
    IFacetedProject fproj = getFacetedProject( project );
    if ( fproj == null )
      return false;
    for ( Object fv : fproj.getProjectFacets() )
    {
      if ( ( (IProjectFacetVersion) fv ).getProjectFacet().getId().equals( WEB_FACET ) )
        return true;
    }
    return false;
  }

  private static IFacetedProject getFacetedProject( IProject project )
  {
    try
    {
      return project != null && project.isAccessible() ? ProjectFacetsManager.create( project ) : null;
    }
    catch ( CoreException ce )
    {
      return null;
    }
  }
}

/*
 * Holds the facet identifier and its resolved facet object. It checks through WTP whether a
 * project has the facet, and it matches an installed-facet record against this identifier and a
 * version string.
 */
package com.bea.workshop.xmlbeans.core;

import com.bea.workshop.common.util.wtp.FacetedProjectMetadata;
import com.bea.workshop.common.util.wtp.WtpProjectUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

/**
 * Support for the {@code workshop.xmlbeans.builder} facet.
 */
public final class XMLBeansBuilderFacet
{

  public static final String ID = "workshop.xmlbeans.builder";

  public static final IProjectFacet FACET =
    ProjectFacetsManager.getProjectFacet( ID );
  
  public static final String VERSION_2_0 = "2.0";
  public static final String VERSION_2_2 = "2.2";
  
  public static boolean isInstalled( final IProject project )
  {
    return WtpProjectUtil.hasProjectFacet(project, FACET);
  }

  /**
   * True only when both id and version are equal: id workshop.xmlbeans.builder with version "2.2"
   * matches VERSION_2_2 but not VERSION_2_0.
   */
  public static boolean checkFacetVersion( final FacetedProjectMetadata.InstalledFacet ifacet, final String version )
  {
    if( ifacet.getFacetId().equals( ID ) && ifacet.getVersion().equals( version ) )
    {
      return true;
    }
    else
    {
      return false;
    }
  }

}

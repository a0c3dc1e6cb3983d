package com.bea.workshop.xmlbeans.core;

import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.common.util.wtp.FacetedProjectMetadata;
import com.bea.workshop.common.util.wtp.WtpProjectUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

/**
 * Holds the XMLBeans facet's ID and the versions available for XMLBeans.
 *
 */
public final class XMLBeansFacet {

	public static final String ID = "workshop.xmlbeans"; //$NON-NLS-1$
	/**
	 * This is resolved once at class initialization, by ID.
	 */
	public static final IProjectFacet FACET = ProjectFacetsManager.getProjectFacet(ID);
	public static final String VERSION_2_0 = "2.0"; //$NON-NLS-1$
	public static final String VERSION_2_1 = "2.1"; //$NON-NLS-1$
	public static final String VERSION_2_2 = "2.2"; //$NON-NLS-1$

	public static boolean isInstalled(IProject project) {
		return WtpProjectUtil.hasProjectFacet(project, FACET);
	}
	public static boolean is20Installed(IProject project) {
		return hasVersion(project, VERSION_2_0);
	}
	public static boolean is21Installed(IProject project) {
		return hasVersion(project, VERSION_2_1);
	}
	public static boolean is22Installed(IProject project) {
		return hasVersion(project, VERSION_2_2);
	}
	private static boolean hasVersion(IProject project, String version) {
		// Non-faceted projects are never read. Metadata that cannot be loaded is logged and
		// treated as not installed.
		if( !FacetedProjectMetadata.isFacetedProject(project) ) return false;

		FacetedProjectMetadata md;
		try {
			md = new FacetedProjectMetadata(project);
		} catch(CoreException ce) {
			LoggingService.logException("com.bea.workshop.xmlbeans.core", ce);
			return false;
		}

		for(FacetedProjectMetadata.InstalledFacet ifacet: md.getInstalledFacets()) {
			if(checkFacetVersion( ifacet, version )) return true;
		}

		return false;
	}

	public static boolean checkFacetVersion(FacetedProjectMetadata.InstalledFacet ifacet, String version) {
		boolean result = false;
	    // Both the facet ID and the version must match exactly as strings.
	    if( ifacet.getFacetId().equals(XMLBeansFacet.ID) && 
	    	ifacet.getVersion().equals(version) )  
	    {
	    	result = true;
	    }
	    return result;
	}

	/**
	 * Finds the most appropriate XMLBeans library based on the versions present. Unless a facet exists specifically for
	 * version 2.0 or 2.1, assume we need the right libraries for 2.2.
	 * 
	 * @return The name of the bundle containing the correct version of XMLBeans for the project
	 */
	public static String getLibraryBundleID(IProject project) {
		// A null project, a non-faceted one, or one without the facet gets v22.
		if ((project == null) || (!FacetedProjectMetadata.isFacetedProject(project)) || !isInstalled(project)) {
			return "com.bea.workshop.thirdparty.xmlbeans.v22";
		} else if (is21Installed(project) || is20Installed(project)) {
			return "com.bea.workshop.thirdparty.xmlbeans.v21";
		} else if (is22Installed(project)) {
			return "com.bea.workshop.thirdparty.xmlbeans.v22";
		} else {
			// This is a faceted project, but no known version of XMLBeans is installed so default to 2.2.
			return "com.bea.workshop.thirdparty.xmlbeans.v22";
		}
	}
}

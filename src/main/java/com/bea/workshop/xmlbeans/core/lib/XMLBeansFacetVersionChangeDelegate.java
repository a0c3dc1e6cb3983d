/*
 * Swaps the XMLBeans classpath container when the facet version changes. For 2.2 it removes the
 * 2.1 container, and for 2.1 it removes the 2.2 container, then it adds the container for the new
 * version through the static helpers of the uninstall and install delegates. For 2.1 it does
 * nothing when XMLBeansFacet reports 2.0 installed, and any other version string only reports its
 * one unit of work.
 */
package com.bea.workshop.xmlbeans.core.lib;

import com.bea.workshop.common.util.ProgressMonitorUtil;
import com.bea.workshop.xmlbeans.core.XMLBeansBuilderPlugin;
import com.bea.workshop.xmlbeans.core.XMLBeansFacet;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

/**
 * Handles updating the classpath container resource when needed
 */
public final class XMLBeansFacetVersionChangeDelegate implements IDelegate
{
    public void execute(IProject project, IProjectFacetVersion fv, Object config,
            IProgressMonitor monitor) throws CoreException
    {
        ProgressMonitorUtil.beginTask(monitor, "", 1); //$NON-NLS-1$

        IJavaProject javaProject = null;
        // This check sits before the try, so a non-Java project throws without the finally calling
        // done.
        if (!project.hasNature(JavaCore.NATURE_ID)
                || ((javaProject = JavaCore.create(project)) == null))
        {
            throw new CoreException(new Status(IStatus.ERROR, "com.bea.workshop.xmlbeans.core", 0, //$NON-NLS-1$
                    XMLBeansBuilderPlugin.getResourceString("not-java-project"), null)); //$NON-NLS-1$
        }

        try
        {
            // If XMLBeans 2.0 is installed, just return;
            boolean is20Installed = XMLBeansFacet.is20Installed(project);
            String versionToRemove = null;
            String versionString = fv.getVersionString();

            if (versionString.equals("2.1")) //$NON-NLS-1$
            {
                // Returning here skips the container swap; the finally block still ends the task.
                if (is20Installed)
                    return;
                versionToRemove = "2.2"; //$NON-NLS-1$
            }
            else if (versionString.equals("2.2")) //$NON-NLS-1$
            {
                versionToRemove = "2.1"; //$NON-NLS-1$
            }
            else
            {
                ProgressMonitorUtil.worked(monitor, 1);
                return;
            }

            // getContainerPath maps this version back to a container: "2.1" gives the v2.1 path
            // and "2.2" the v2.2 path.
            IProjectFacetVersion facetToRemove = XMLBeansFacet.FACET
                    .getVersion(versionToRemove);

            // Removal runs before the add, and each helper commits its own setRawClasspath when
            // its change took effect, so this can mean two separate classpath writes.
            XMLBeansFacetUninstallDelegate.removeClasspathContainer(javaProject, facetToRemove);
            XMLBeansFacetInstallDelegate.addClasspathContainer(javaProject, fv);
            ProgressMonitorUtil.worked(monitor, 1);
        }
        finally
        {
            ProgressMonitorUtil.done(monitor);
        }
    }
}

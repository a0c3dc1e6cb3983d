package com.bea.workshop.xmlbeans.core.lib;

import com.bea.workshop.common.builder.core.BuilderUtils;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.xmlbeans.core.XMLBeansBuilderPlugin;

import java.util.ArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

/**
 * This delegate is called when the XMLBeans facet is removed from the project. This is needed to properly clean up the
 * xbeans classpath jar entries.
 */
public final class XMLBeansFacetUninstallDelegate implements IDelegate, IXMLBeansLibConstants
{

    public XMLBeansFacetUninstallDelegate()
    {
    }

    /**
     * monitor may be null. The work is two units, of which one is reported.
     */
    public void execute(IProject project, IProjectFacetVersion fv, Object config,
            IProgressMonitor monitor) throws CoreException
    {
        if (monitor != null)
        {
            monitor.beginTask(XMLBeansBuilderPlugin.getResourceString("feature-uninstall-task"), 2); //$NON-NLS-1$
        }
        
        try
        {
            // the facet is being uninstalled, so we need to remove the
            // XMLBeans jars from the project's classpath
            IJavaProject javaProject = null;
            // If the nature test fails, JavaCore.create is never called and javaProject stays
            // null.
            if (!project.hasNature(JavaCore.NATURE_ID)
                    || ((javaProject = JavaCore.create(project)) == null))
            {
                // The catch below rewraps this exception under the error-removing-xbeans-libs
                // message.
                throw new CoreException(new Status(IStatus.ERROR,
                        "com.bea.workshop.xmlbeans.core", 0, XMLBeansBuilderPlugin //$NON-NLS-1$
                                .getResourceString("not-java-project"), null)); //$NON-NLS-1$
            }

            // Throws for facet versions that getContainerPath does not know.
            removeClasspathContainer(javaProject, fv);

            if (monitor != null)
            {
                monitor.worked(1);
            }
        }
        catch (Exception e)
        {
            // we will throw an error if we catch ANY exception here. Hitting
            // any error is fatal to the process since these libraries are
            // expected to be removed as part of the facet
            CoreException ce = new CoreException(new Status(IStatus.ERROR,
                    "com.bea.workshop.xmlbeans.core", 0, XMLBeansBuilderPlugin //$NON-NLS-1$
                            .getResourceString("error-removing-xbeans-libs"), e)); //$NON-NLS-1$
            // Every failure is logged, including the not-java-project error above.
            LoggingService.logException(XMLBeansBuilderPlugin.getDefault(), ce);
            throw ce;
        }
        finally
        {
            if (monitor != null)
            {
                monitor.done();
            }
        }
    }

    /**
     * Removes classpath containers from a project based on the passed in facet version.
     * 
     * @param javaProject The project to have the classpath containers removed.
     * @param fv The version of the container that is being uninstalled.
     * @throws CoreException
     */
    protected static void removeClasspathContainer(IJavaProject javaProject, IProjectFacetVersion fv)
            throws CoreException
    {
        // Wrap the entries in the project classpath into a list so we can
        // modify it
        java.util.List<IClasspathEntry> classpath = new ArrayList<IClasspathEntry>();
        for (IClasspathEntry entry : javaProject.getRawClasspath())
        {
            classpath.add(entry);
        }

        // Remove the container
        IPath containerPath = XMLBeansFacetInstallDelegate.getContainerPath(fv);
        // This is the same call as on install, but with null first and the container path in the
        // second argument.
        BuilderUtils.BuildPathInfo path = new BuilderUtils.BuildPathInfo(null, containerPath,
                IClasspathEntry.CPE_CONTAINER);
        boolean modifiedClasspath = BuilderUtils.modifyEntry(classpath, path);

        // The classpath is only written back when modifyEntry reports a change.
        if (modifiedClasspath)
        {
            // Commit the changes to the classpath
            javaProject.setRawClasspath(classpath.toArray(new IClasspathEntry[classpath.size()]),
                    null);
        }
    }
}

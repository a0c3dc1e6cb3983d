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
 * Delegate called when the XMLBeans facet is introduced to the project.
 */
public final class XMLBeansFacetInstallDelegate implements IDelegate, IXMLBeansLibConstants
{

    public void execute(IProject project, IProjectFacetVersion facet, Object config,
            IProgressMonitor monitor) throws CoreException
    {
        // monitor may be null, and every use of it is guarded.
        if (monitor != null)
        {
            monitor.beginTask(XMLBeansBuilderPlugin.getResourceString("feature-install-task"), 2); //$NON-NLS-1$
        }
        try
        {
            // okay, now that the facet is installed, we need to add the XMLBeans
            // jars to the project's classpath
            IJavaProject javaProject = null;
            // The assignment inside the condition runs only when the Java nature is present. If
            // either test fails, the error below is thrown.
            if (!project.hasNature(JavaCore.NATURE_ID)
                    || ((javaProject = JavaCore.create(project)) == null))
            {
                // The catch below rewraps this exception under the error-adding-xbeans-libs
                // message.
                throw new CoreException(new Status(IStatus.ERROR,
                        "com.bea.workshop.xmlbeans.core", 0, XMLBeansBuilderPlugin //$NON-NLS-1$
                                .getResourceString("not-java-project"), null)); //$NON-NLS-1$
            }

            addClasspathContainer(javaProject, facet);

            if (monitor != null)
            {
                monitor.worked(1);
            }
        }
        catch (Exception e)
        {
            // we will throw an error if we catch ANY exception here. Hitting
            // any error is fatal to the process since we are dependant on these
            // libraries to be automatically added as part of the facet
            CoreException ce = new CoreException(new Status(IStatus.ERROR,
                    "com.bea.workshop.xmlbeans.core", 0, XMLBeansBuilderPlugin //$NON-NLS-1$
                            .getResourceString("error-adding-xbeans-libs"), e)); //$NON-NLS-1$
            // Every failure is logged and rethrown as a CoreException, including failures from
            // getContainerPath.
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
     * Instantiates, initializes and adds the appropriate classpath container to a project.
     * 
     * @param javaProject The project to add the container to.
     * @param fv The facet specifying which version.
     */
    protected static void addClasspathContainer(IJavaProject javaProject, IProjectFacetVersion fv)
            throws CoreException
    {
        // Wrap the entries in the project classpath into a list so we can
        // append to it
        java.util.List<IClasspathEntry> classpath = new ArrayList<IClasspathEntry>();
        // Copies the raw classpath into a list that BuilderUtils.modifyEntry can change in place.
        for (IClasspathEntry entry : javaProject.getRawClasspath())
        {
            classpath.add(entry);
        }

        // Add the container
        IPath containerPath = getContainerPath(fv);
        // The container path goes in the first argument. The uninstall delegate passes it in the
        // second.
        BuilderUtils.BuildPathInfo path = new BuilderUtils.BuildPathInfo(containerPath, null,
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

    /**
     * Get the path of the container based on the version of the facet
     */
    protected static IPath getContainerPath(IProjectFacetVersion fv) throws CoreException
    {
        // select container based on the version of the XMLBeans facet
        IPath containerPath = null;
        // "2.0" and "2.1" share the v2.1 container. Any other version string throws.
        String versionID = fv.getVersionString();
        if (versionID.equals("2.2")) //$NON-NLS-1$
            containerPath = V22_XBEANS_CONTAINER;
        else if (versionID.equals("2.1") //$NON-NLS-1$
                || versionID.equals("2.0")) //$NON-NLS-1$
            containerPath = V21_XBEANS_CONTAINER;
        else
        {
        	IStatus status = new Status(IStatus.ERROR, "com.bea.workshop.xmlbeans.core", //$NON-NLS-1$
                    0, XMLBeansBuilderPlugin.getString("invalid-container-version", versionID), null); //$NON-NLS-1$
            throw new CoreException(status);
        }
        return containerPath;
    }
}

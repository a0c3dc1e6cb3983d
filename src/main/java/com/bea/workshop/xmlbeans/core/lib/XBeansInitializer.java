/*
 * Resolves an XMLBeans classpath container path into concrete library entries. initialize reads
 * the path's last segment to choose the v2.1 constants, or the v2.2 constants for any other value,
 * and finds each jar inside the library bundle through getRequiredLibPath and getLibPath. It then
 * fills three index-aligned lists (jars, source attachments, javadoc URLs) and registers a new
 * XBeansLibClasspathContainer for the one project with JavaCore. The jsr173 jar is left out when
 * the raw classpath already has a container whose first segment is the WLS syslib id.
 */
package com.bea.workshop.xmlbeans.core.lib;

import com.bea.workshop.common.util.jdt.ClasspathUtil;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.xmlbeans.core.XMLBeansBuilderPlugin;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ClasspathContainerInitializer;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Router to determine which version is being requested and dispatch accordingly
 */
public final class XBeansInitializer extends ClasspathContainerInitializer implements
        IXMLBeansLibConstants
{
    /**
     * Walks the bundle's classpath as ClasspathUtil reports it and returns the first entry whose
     * last segment equals jarName, ignoring case, so "XBean.jar" matches "xbean.jar"; returns null
     * when nothing matches.
     */
    public static IPath getLibPath(String bundleId, String jarName) throws CoreException
    {
        for (IPath libPath : ClasspathUtil.getPluginClasspath(bundleId))
        {
            if (libPath.lastSegment().equalsIgnoreCase(jarName))
                return libPath;
        }

        return null;
    }

    public void initialize(IPath path, IJavaProject project) throws CoreException
    {
        // The jsr173 API jar is not added when the project already has the
        // WLS system library container on its class path.
        IClasspathEntry[] classpath = project.getRawClasspath();
        boolean addJSR173APIJar = true;
        for (IClasspathEntry entry : classpath)
        {
            if (entry.getEntryKind() == IClasspathEntry.CPE_CONTAINER)
            {
                IPath entryPath = entry.getPath();
                // Only the first segment is compared, so any subpath of the syslib container
                // counts; the loop stops at the first hit.
                if (entryPath.segment(0).equals("com.bea.workshop.wls.syslib")) //$NON-NLS-1$
                {
                    addJSR173APIJar = false;
                    break;
                }
            }
        }

        // Pick which version we are accessing
        String versionID = path.lastSegment();
        String libraryBundleID = null;
        String xbeanJarName = null;
        String xbeanSrcZipName = null;
        String jsr173JarName = null;
        String containerDescrip = null;
        // Only an exact "version_2_1" selects 2.1; "version_2_2" or any unknown segment falls
        // through to the 2.2 constants.
        if (versionID.equals(V21_XBEANS_CONTAINER_ID))
        {
            libraryBundleID = V21_XBEANS_BUNDLE_ID;
            xbeanJarName = V21_APACHE_XBEAN_JAR;
            xbeanSrcZipName = V21_APACHE_XBEAN_SRC_ZIP;
            jsr173JarName = V21_JSR173_API_JAR;
            containerDescrip = XMLBeansBuilderPlugin.getResourceString("xmlbeans-container-descrip-v21"); //$NON-NLS-1$
        }
        else
        {
            libraryBundleID = V22_XBEANS_BUNDLE_ID;
            xbeanJarName = V22_APACHE_XBEAN_JAR;
            xbeanSrcZipName = V22_APACHE_XBEAN_SRC_ZIP;
            jsr173JarName = V22_JSR173_API_JAR;
            containerDescrip = XMLBeansBuilderPlugin.getResourceString("xmlbeans-container-descrip-v22"); //$NON-NLS-1$
        }

        // Entry i of each list describes the same jar, because the container indexes every array
        // by its position in libPaths; each add to libPaths must be matched by exactly one add to
        // the other two lists.
        List<IPath> libPaths = new ArrayList<IPath>();
        List<IPath> sourceAttachments = new ArrayList<IPath>();
        List<URL> javadocURLs = new ArrayList<URL>();

        IPath apacheXBeanPath = getRequiredLibPath(xbeanJarName, libraryBundleID);
        libPaths.add(apacheXBeanPath);
        try
        {
            // The source zip is expected next to the jar, e.g. .../lib/xbean.jar gives
            // .../lib/xbeansrc.zip; adding null on failure keeps the lists aligned.
            sourceAttachments.add(apacheXBeanPath.removeLastSegments(1).append(xbeanSrcZipName));
        }
        catch (Exception e)
        {
            LoggingService.logException(XMLBeansBuilderPlugin.getDefault(), e);
            sourceAttachments.add(null);
        }

        try
        {
            // Only the xbean jar gets a javadoc location; a malformed resource string is logged
            // and replaced by null.
            javadocURLs.add(new URL(XMLBeansBuilderPlugin.getResourceString("apache-xbeans-javadoc"))); //$NON-NLS-1$
        }
        catch (MalformedURLException murle)
        {
            LoggingService.logException(XMLBeansBuilderPlugin.getDefault(), murle);
            javadocURLs.add(null);
        }

        if (addJSR173APIJar)
        {
            // The jsr173 jar gets neither source nor javadoc, so null is pushed to both lists.
            libPaths.add(getRequiredLibPath(jsr173JarName, libraryBundleID));
            sourceAttachments.add(null);
            javadocURLs.add(null);
        }

        // The source attachment root array is freshly allocated, so every element is null.
        XBeansLibClasspathContainer container = new XBeansLibClasspathContainer(path, libPaths
                .toArray(new IPath[libPaths.size()]), sourceAttachments
                .toArray(new IPath[sourceAttachments.size()]), new Path[libPaths.size()],
                javadocURLs.toArray(new URL[javadocURLs.size()]), containerDescrip);

        JavaCore.setClasspathContainer(path, new IJavaProject[] { project },
                new IClasspathContainer[] { container }, null);
    }

    /**
     * Note the argument order is (jarName, bundleId), the reverse of getLibPath. A missing jar is
     * logged and then thrown as an error status whose "jar-missing" message names the jar.
     */
    private IPath getRequiredLibPath(String jarName, String bundleId) throws CoreException
    {
        IPath libPath = getLibPath(bundleId, jarName);
        if (libPath == null)
        {
            CoreException ce = new CoreException(new Status(IStatus.ERROR,
                    "com.bea.workshop.xmlbeans.core", 0, XMLBeansBuilderPlugin.getString( //$NON-NLS-1$
                            "jar-missing", jarName), null)); //$NON-NLS-1$
            LoggingService.logException(XMLBeansBuilderPlugin.getDefault(), ce);
            throw ce;
        }
        return libPath;
    }
}

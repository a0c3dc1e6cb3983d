package com.bea.workshop.xmlbeans.core.lib;

import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IAccessRule;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;

/**
 * Classpath container for the XMLBeans libs
 */
public final class XBeansLibClasspathContainer implements IClasspathContainer,
        IXMLBeansLibConstants
{
    public static final String CONTAINER_ID = XBEANS_CONTAINER;

    private final IPath fContainerPath;

    private final String fDescription;

    private final IClasspathEntry[] entries;

    /**
     * Initializes with the location of the container jars
     * 
     * @param containerPath - Path to this container
     * @param libPaths - Paths to each of the required jars
     * @param sourceAttachment - Paths to each jar's source attachment
     * @param sourceAttachmentRoot - Currently unused for each jar in the container
     * @param javadocURL - URL for where the javadoc is at
     * @param description - Friendly description
     * @throws CoreException
     */
    public XBeansLibClasspathContainer(IPath containerPath, IPath[] libPaths,
            IPath[] sourceAttachment, IPath[] sourceAttachmentRoot, URL[] javadocURL,
            String description) throws CoreException
    {
        // Every array is read at the indexes of libPaths and must be at least that long, or
        // ArrayIndexOutOfBoundsException is thrown. Entries carry no access rules and are not
        // exported.
        this.fContainerPath = containerPath;
        this.fDescription = description;

        this.entries = new IClasspathEntry[libPaths.length];
        for (int i = 0; i < libPaths.length; i++)
        {
            IAccessRule[] access = new IAccessRule[0];
            IClasspathAttribute[] attrs;
            // A null URL at i leaves that entry without a javadoc attribute.
            if (javadocURL[i] == null)
                attrs = new IClasspathAttribute[0];
            else
            {
                String name = IClasspathAttribute.JAVADOC_LOCATION_ATTRIBUTE_NAME;
                attrs = new IClasspathAttribute[] { JavaCore.newClasspathAttribute(name,
                        javadocURL[i].toExternalForm()) };
            }
            this.entries[i] = JavaCore.newLibraryEntry(libPaths[i], sourceAttachment[i],
                    sourceAttachmentRoot[i], access, attrs, false);
        }
    }

    public IClasspathEntry[] getClasspathEntries()
    {
        // Returns the internal array itself rather than a copy.
        return this.entries;
    }

    public String getDescription()
    {
        return this.fDescription;
    }

    public int getKind()
    {
        return IClasspathContainer.K_APPLICATION;
    }

    public IPath getPath()
    {
        return this.fContainerPath;
    }
}

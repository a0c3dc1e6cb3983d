/*
 * Moves classpath container entries from the old XMLBeans library container to the 2.1 container.
 * check accepts an entry that is a container whose first path segment is the old container ID.
 * execute then writes a new container entry into the same slot of the classpath array, keeping the
 * old entry's access rules, extra attributes and exported flag.
 */
package com.bea.workshop.xmlbeans.core.upgrade;

import com.bea.workshop.common.upgrade.AbstractClasspathUpgradeParticipant;
import com.bea.workshop.xmlbeans.core.lib.XBeansLibClasspathContainer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

public final class XmlBeansContainerUpgradeParticipant extends
    AbstractClasspathUpgradeParticipant
{
    private static final String OLD_CONTAINER_ID = "com.bea.wlw.xmlbeans.lib";

    /*
     * (non-Javadoc)
     * @see com.bea.workshop.common.upgrade.AbstractClasspathUpgradeParticipant#check(org.eclipse.jdt.core.IJavaProject,
     *      org.eclipse.jdt.core.IClasspathEntry)
     */
    @Override
    protected boolean check( IJavaProject jproject, IClasspathEntry entry )
        throws CoreException
    {
        // Only the first segment is compared, so a container path with further segments after
        // OLD_CONTAINER_ID still matches. The kind test runs first, and && stops there for other
        // entry kinds.
        return entry.getEntryKind() == IClasspathEntry.CPE_CONTAINER
            && entry.getPath().segment( 0 ).equals( OLD_CONTAINER_ID );

    }

    /*
     * (non-Javadoc)
     * @see com.bea.workshop.common.upgrade.AbstractClasspathUpgradeParticipant#execute(org.eclipse.jdt.core.IJavaProject,
     *      org.eclipse.jdt.core.IClasspathEntry[], int)
     */
    @Override
    protected void execute( IJavaProject jproject, IClasspathEntry[] classpath, int position )
        throws CoreException
    {
        // position must be a valid index into classpath.
        IClasspathEntry oldEntry = classpath[ position ];

        IPath newPath = XBeansLibClasspathContainer.V21_XBEANS_CONTAINER;

        // Copying access rules, extra attributes and the exported flag leaves the entry's
        // visibility unchanged; only the container path differs.
        IClasspathEntry newEntry = JavaCore.newContainerEntry( newPath,
            oldEntry.getAccessRules(), oldEntry.getExtraAttributes(),
            oldEntry.isExported() );

        // The caller's array is changed in place, and nothing is returned.
        classpath[ position ] = newEntry;
    }
}

/*
 * Moves a project's XMLBeans facets from version 2.0 to 2.1 in its faceted project metadata. check
 * reports whether an upgrade applies by asking XMLBeansFacet whether version 2.0 is installed, and
 * prepare records the facet settings file as a file to be edited. execute loads the metadata, sets
 * every matching 2.0 facet to 2.1 and writes the metadata back only when at least one facet
 * changed.
 */
package com.bea.workshop.xmlbeans.core.upgrade;

import com.bea.workshop.common.upgrade.AbstractProjectUpgradeParticipant;
import com.bea.workshop.common.upgrade.IProjectUpgradeParticipant;
import com.bea.workshop.common.util.wtp.FacetedProjectMetadata;
import com.bea.workshop.xmlbeans.core.XMLBeansBuilderFacet;
import com.bea.workshop.xmlbeans.core.XMLBeansFacet;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public final class XMLBeansFacetsUpgradeParticipant extends
    AbstractProjectUpgradeParticipant
{
    private static final Set<String> FACETS = new HashSet<String>();

    static
    {
        FACETS.add( "workshop.xmlbeans" );
        FACETS.add( "workshop.xmlbeans.builder" );
    }

    /*
     * (non-Javadoc)
     * @see com.bea.workshop.common.upgrade.AbstractProjectUpgradeParticipant#check(org.eclipse.core.resources.IProject)
     */
    public boolean check( IProject project ) throws CoreException
    {
        return XMLBeansFacet.is20Installed( project );
    }

    @Override
    protected void prepare( IProject project, Set<IProjectUpgradeParticipant.Action> actions )
    {
        // The facet settings file lives under the project's .settings folder, and it is the single
        // file this participant declares as an EDIT action.
        IFile settingsFile = project.getFile( ".settings/org.eclipse.wst.common.project.facet.core.xml" );
        actions.add( new IProjectUpgradeParticipant.Action( IProjectUpgradeParticipant.Action.Type.EDIT, settingsFile ) );
    }

    /*
     * (non-Javadoc)
     * @see com.bea.workshop.common.upgrade.IProjectUpgradeParticipant#execute(org.eclipse.core.resources.IProject,
     *      org.eclipse.core.runtime.IProgressMonitor)
     */
    public void execute( IProject project, IProgressMonitor monitor ) throws CoreException
    {
        // A project without facet metadata has nothing to upgrade, so it returns with no changes.
        if ( !FacetedProjectMetadata.isFacetedProject( project ) )
        {
            return;
        }

        FacetedProjectMetadata metadata = new FacetedProjectMetadata( project );
        // Records whether any facet was bumped, so save runs only when needed.
        boolean modified = false;

        for ( FacetedProjectMetadata.InstalledFacet installedFacet : metadata.getInstalledFacets() )
        {
            // The else-if means a facet matched as the XMLBeans facet is never also tested as the
            // builder facet. Facets at any other version, such as one already at 2.1, are left
            // alone, so running execute again changes nothing.
            if ( XMLBeansFacet.checkFacetVersion( installedFacet, "2.0" ) )
            {
                installedFacet.setVersion( "2.1" );
                modified = true;
            }
            else if ( XMLBeansBuilderFacet.checkFacetVersion( installedFacet, "2.0" ) )
            {
                installedFacet.setVersion( "2.1" );
                modified = true;
            }
        }

        // With no 2.0 facet found, the settings file is not rewritten.
        if ( modified )
        {
            metadata.save( project );
        }
    }
}

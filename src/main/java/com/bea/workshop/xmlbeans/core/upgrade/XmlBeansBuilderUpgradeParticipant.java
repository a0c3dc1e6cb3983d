/*
 * Points a project's build spec at the new XMLBeans builder ID instead of the old one. check is
 * true only when the old builder is present, prepare declares .project as the file to edit, and
 * execute swaps the old ID for the new one through BuilderUtils.
 */
package com.bea.workshop.xmlbeans.core.upgrade;

import com.bea.workshop.common.builder.core.BuilderUtils;
import com.bea.workshop.common.upgrade.AbstractProjectUpgradeParticipant;
import com.bea.workshop.common.upgrade.IProjectUpgradeParticipant;

import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public final class XmlBeansBuilderUpgradeParticipant extends
    AbstractProjectUpgradeParticipant
{
    /**
     * Builder ID that check looks for and execute replaces with NEW_BUILDER.
     */
    private static final String OLD_BUILDER = "com.bea.wlw.xmlbeans.XMLBeansBuilder";
    private static final String NEW_BUILDER = "com.bea.workshop.xmlbeans.core.XMLBeansBuilder";

    /*
     * (non-Javadoc)
     * @see com.bea.workshop.common.upgrade.IProjectUpgradeParticipant#check(org.eclipse.core.resources.IProject)
     */
    public boolean check( IProject project ) throws CoreException
    {
        return BuilderUtils.hasBuilder( project, OLD_BUILDER );
    }

    @Override
    protected void prepare( IProject project, Set<IProjectUpgradeParticipant.Action> actions )
    {
        // Builder entries are stored in the .project file, so it is declared as the EDIT target.
        IFile projectFile = project.getFile( ".project" );
        actions.add( new IProjectUpgradeParticipant.Action( IProjectUpgradeParticipant.Action.Type.EDIT, projectFile ) );
    }

    /*
     * (non-Javadoc)
     * @see com.bea.workshop.common.upgrade.IProjectUpgradeParticipant#execute(org.eclipse.core.resources.IProject,
     *      org.eclipse.core.runtime.IProgressMonitor)
     */
    public void execute( IProject project, IProgressMonitor monitor ) throws CoreException
    {
        // Carries out no check of its own; it uses the same OLD_BUILDER ID that check tested.
        BuilderUtils.replaceBuilder( project, OLD_BUILDER, NEW_BUILDER );
    }

}

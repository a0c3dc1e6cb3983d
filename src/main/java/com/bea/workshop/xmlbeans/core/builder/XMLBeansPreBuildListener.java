/*
 * Acts only on PRE_BUILD events. A visitor walks the whole delta and collects projects whose
 * generation directories should exist, then each project's preferences are loaded and its
 * directories are created. Projects that were removed, closed or lack the XMLBeans builder are
 * subtracted from that set before creation. A `CoreException` from the walk or from any creation
 * is logged and stops the remaining work.
 */
package com.bea.workshop.xmlbeans.core.builder;

import com.bea.workshop.common.builder.core.BuilderUtils;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.xmlbeans.core.XMLBeansBuilderPlugin;
import com.bea.workshop.xmlbeans.core.XMLBeansEnabler;
import com.bea.workshop.xmlbeans.core.XMLBeansPrefs;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * When we detect that the user has deleted our generated directory, we'd 
 * like to recreate it too.
 */
public final class XMLBeansPreBuildListener implements
        IResourceChangeListener
{

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.core.resources.IResourceChangeListener#resourceChanged(org
     * .eclipse.core.resources.IResourceChangeEvent)
     */
    public void resourceChanged(IResourceChangeEvent event)
    {
        if ( event.getType() != IResourceChangeEvent.PRE_BUILD )
            return;
        
        IResourceDelta delta = event.getDelta();
        try
        {
	        XMLBeansPreBuildListener.PreBuildVisitor visitor =
	            new XMLBeansPreBuildListener.PreBuildVisitor();
	        // All projects are collected before any directory is created, so no folders are made
	        // during the delta traversal.
	        delta.accept( visitor );
	        // Recreate the generate directories if they've been deleted
	        XMLBeansEnabler enabler = new XMLBeansEnabler();
	        for (IProject project : visitor.getProjectsToEnsure())
	        {
	            XMLBeansPrefs prefs = new XMLBeansPrefs(project);
	            prefs.load();
	            enabler.createDirs(project, prefs);
	        }
        }
        catch (CoreException ce)
        {
            // log with logging framework
            LoggingService.logException(XMLBeansBuilderPlugin.getDefault(), 
                                        ce);
        }
    }
    
    private class PreBuildVisitor implements IResourceDeltaVisitor
    {
        /**
         * Projects whose generation directories should be created; `removedProjects` holds
         * projects that were deleted, closed or lack the builder, and these are subtracted at the
         * end.
         */
        private final Set<IProject> ensureGenDirs = new HashSet<IProject>();
        private final Set<IProject> removedProjects = new HashSet<IProject>(); 

        public boolean visit(IResourceDelta delta) throws CoreException
        {
            IResource r = delta.getResource();
            IProject project = r.getProject();
            // The workspace root has no project; returning true keeps descending into its
            // children.
            if (project == null)
            {
                return true;
            }

            if (delta.getKind() == IResourceDelta.REMOVED)
            {
                if ( (r instanceof IFolder) && canUpdate(project) ) 
                {
                    XMLBeansPrefs prefs = new XMLBeansPrefs(project);
                    prefs.load();
                    
    	            IFolder f = (IFolder)r;
	                // This check only sees projects recorded earlier in the walk;
	                // `getProjectsToEnsure` also subtracts projects recorded later.
	                if (isGeneratedDir(f, prefs) && !removedProjects.contains(project))
	                {
	                    // One of our generated directories went away, we need
	                    // to recreate it.
	                    ensureGenDirs.add(project);
	                }
                }
                else if ( r instanceof IProject )
                {
                    // the project itself was removed
                    removedProjects.add((IProject)r);
                }
            }
            else if (r instanceof IProject)
            {
                // Any non-removal delta on a project lands here, so every open project with the
                // builder that appears in the delta is ensured, not only ones that lost a
                // generation folder.
                IProject proj = (IProject) delta.getResource();
                
                if ( canUpdate( proj ) )
                    ensureGenDirs.add(proj);
                else
                    removedProjects.add(proj);
            }
            // Always true, so the whole delta tree is visited.
            return true;
        }

        Set<IProject> getProjectsToEnsure()
        {
            // Mutates and returns the internal set itself.
            ensureGenDirs.removeAll(removedProjects);
            
            return ensureGenDirs;
        }

        private boolean isGeneratedDir(IFolder folder, XMLBeansPrefs prefs)
        {
            // The first (project) segment is dropped, so /p/a/b becomes a/b, which is then
            // compared with both generation roots; a match with either counts.
            IPath path = folder.getFullPath().removeFirstSegments(1);
            if ((!path.equals(prefs.getGenClassRoot()))
                && (!path.equals(prefs.getGenRoot())))
            {
                return false;
            }

            return true;
        }
        
        private boolean canUpdate(IProject proj) throws CoreException
        {
            // Short-circuits: `exists` and the builder lookup run only for open projects.
            return 
            (
                proj.isOpen() &&
                proj.exists() &&
                BuilderUtils.hasBuilder(proj, "com.bea.workshop.xmlbeans.core.XMLBeansBuilder")
            );
        }
    }
}

/*
 * Sets up and tears down the XMLBeans builder on a project: the generated source and class roots
 * are linked into the project's virtual component, cleaned when they move, and returned as build
 * path entries to the base enabler. updateBuilder wraps super.updateBuilder in a fixed order: old
 * links are removed first, old root contents are cleaned after the base update, and new roots are
 * linked last. Linking happens only when the builder facet is installed or
 * setCalledFromFacetDelegate was called beforehand on the same instance. builderRemoved reverses
 * the setup by unlinking both roots, cleaning output, deleting the source paths file and clearing
 * the stored preferences.
 */
package com.bea.workshop.xmlbeans.core;

import com.bea.workshop.common.builder.core.BuilderPathEnabler;
import com.bea.workshop.common.builder.core.BuilderPathPrefs;
import com.bea.workshop.common.builder.core.BuilderUtils.BuildPathInfo;
import com.bea.workshop.common.builder.core.IBuilderPrefs;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.common.util.wtp.WtpProjectUtil;
import com.bea.workshop.xmlbeans.core.builder.IXMLBeansState;
import com.bea.workshop.xmlbeans.core.builder.XMLBeansBuilder;
import com.bea.workshop.xmlbeans.core.builder.XMLBeansCleaner;
import com.bea.workshop.xmlbeans.core.lib.IXMLBeansLibConstants;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualFolder;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The builder's enabler for adding the builder, setting up the generated
 * source and class paths, and the container used on the classpath.
 *
 */
public final class XMLBeansEnabler extends BuilderPathEnabler {
	/**
	 * Starts false and has no reset, so once set every later updateBuilder call on this instance
	 * links new roots even without the builder facet.
	 */
	private boolean _calledFromFacetDelegate = false;
	
	public XMLBeansEnabler() {
		super();
	}
	
    // Marks this enabler as invoked by the facet delegate, so the generated
    // root folders get linked even when the builder facet isn't installed.
    public void setCalledFromFacetDelegate() {
    	_calledFromFacetDelegate = true;
    }
    
    protected boolean beforeJavaBuilder() {
		return true;
	}

	protected String getBuilderID() {
		return "com.bea.workshop.xmlbeans.core.XMLBeansBuilder"; //$NON-NLS-1$
	}
	
	public void updateBuilder(IProject project, IBuilderPrefs oldPrefs, IBuilderPrefs newPrefs, IProgressMonitor monitor)
		throws CoreException
	{
		// Both casts assume XMLBeansPrefs; oldPrefs is null on first setup, so every use of
		// oldXBeanPrefs below sits behind an oldPrefs null check.
		XMLBeansPrefs oldXBeanPrefs = (XMLBeansPrefs) oldPrefs;
		XMLBeansPrefs newXBeanPrefs = (XMLBeansPrefs) newPrefs;
		boolean hasBuilderFeature = XMLBeansBuilderFacet.isInstalled(project);
		// Old links are removed only when the builder facet is installed and there are previous
		// prefs, and only for roots whose path changed.
		if(hasBuilderFeature && oldPrefs != null) {
			if (!oldXBeanPrefs.getGenClassRoot().equals(newXBeanPrefs.getGenClassRoot())) {
				// The prefs hold workspace paths whose first segment is the project, so
				// removeFirstSegments(1) turns, for example, /proj/gen/classes into the
				// project-relative gen/classes used by the link.
				unlinkGeneratedRootDir(project, oldXBeanPrefs.getGenClassRoot().removeFirstSegments(1));
			}
			if (!oldXBeanPrefs.getGenRoot().equals(newXBeanPrefs.getGenRoot())) {
				unlinkGeneratedRootDir(project, oldXBeanPrefs.getGenRoot().removeFirstSegments(1));
			}
		}
		super.updateBuilder(project, oldPrefs, newPrefs, monitor);
		// Old root contents are cleaned only after the base update, and only for a root whose path
		// changed.
		if (oldPrefs != null) {
			if (!oldXBeanPrefs.getGenRoot().equals(newXBeanPrefs.getGenRoot())) {
				XMLBeansCleaner.cleanRoot(oldXBeanPrefs.getGenRoot(), true, monitor);
			}
			if (!oldXBeanPrefs.getGenClassRoot().equals(newXBeanPrefs.getGenClassRoot())) {
				XMLBeansCleaner.cleanRoot(oldXBeanPrefs.getGenClassRoot(), true, monitor);
			}	
		}
		if (_calledFromFacetDelegate || hasBuilderFeature) {
			// With no old prefs both roots are linked; otherwise only a root whose path changed is
			// relinked.
			if (oldPrefs == null || !oldXBeanPrefs.getGenClassRoot().equals(newXBeanPrefs.getGenClassRoot())) {
				linkGeneratedRootDir(project, newXBeanPrefs.getGenClassRoot().removeFirstSegments(1));
			}
			if (oldPrefs == null || !oldXBeanPrefs.getGenRoot().equals(newXBeanPrefs.getGenRoot())) {
				linkGeneratedRootDir(project, newXBeanPrefs.getGenRoot().removeFirstSegments(1));
			}
		}
	}
    
    /**
     * <p>Adds a folder link to the generated root directory.  This allows
     * us to have generated output in an arbitrary location.  On a dynamic
     * web project the link is made under /WEB-INF/classes, otherwise under
     * the component's root folder.</p>
     * 
     * @param generatedRootPath the project-relative path to link
     */
    public void linkGeneratedRootDir(IProject project, IPath generatedRootPath)
        throws CoreException
    {
    	modifyGeneratedRootLink(project, generatedRootPath, true);
    }
    
    public void unlinkGeneratedRootDir(IProject project, IPath generatedRootPath)
        throws CoreException        
    {
    	modifyGeneratedRootLink(project, generatedRootPath, false);    	
    }
    
    /**
     * Returns without doing anything for a null or inaccessible project or when no virtual
     * component can be created.
     */
    private void modifyGeneratedRootLink(IProject project, IPath targetPath, boolean add) throws CoreException {
        if (project == null || !project.isAccessible()) {
        	return;
        }
        
        IVirtualComponent wtpcomp = ComponentCore.createComponent(project);
        if (wtpcomp == null) return;
        
        IVirtualFolder f;
        // Dynamic web projects get the link under /WEB-INF/classes; other projects get it on the
        // component's root folder.
        if (WtpProjectUtil.isDynamicWebProject(project) )
            f = wtpcomp.getRootFolder().getFolder("/WEB-INF/classes"); //$NON-NLS-1$
        else
            f = wtpcomp.getRootFolder();
        if(add) f.createLink(targetPath, 0, null);
        else f.removeLink(targetPath, 0, null);
    }
    
    /**
     * Returns true if at least one folder was created; the builder state stays null when the
     * project has no builder, and nothing is created when Java generation is skipped.
     */
    public boolean createDirs(IProject project, IBuilderPrefs prefs) throws CoreException {
    	IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    	XMLBeansPrefs xbeansPrefs = (XMLBeansPrefs)prefs;
        XMLBeansBuilder builder = XMLBeansBuilder.getBuilder(project);
        IXMLBeansState state = null; 
        if( builder != null ) state = (IXMLBeansState)builder.getState();

        boolean created = false;
    	if (!xbeansPrefs.isSkipJavaGeneration()) {
    	    created = createFolder(root.getFolder(xbeansPrefs.getGenRoot()), state);
    	    // The non-short-circuit |= still attempts the class root when the source root was just
    	    // created.
    	    created |= createFolder(root.getFolder(xbeansPrefs.getGenClassRoot()), state);
    	}
    	return created;
    }

    /**
     * Creates missing ancestor folders first by recursion, so each created parent is also marked
     * derived and recorded in the state; returns false when the folder already exists.
     */
    public static boolean createFolder(IFolder folder, IXMLBeansState state) throws CoreException {
        if (!folder.exists()) {
            IContainer parent = folder.getParent();
            if (!parent.exists()) {
                if (parent instanceof IFolder) {
                    // A missing parent that is not a folder, such as a project, cannot be created
                    // here, so a CoreException with the not-a-folder message is thrown.
                    createFolder((IFolder) parent, state);
                } else {
                    String msg = XMLBeansBuilderPlugin.getResourceString("not-a-folder"); //$NON-NLS-1$
                    throw new CoreException(
                        new Status(IStatus.ERROR, "com.bea.workshop.xmlbeans.core",
                            0, msg, null));
                }
            }
            // Forces creation and marks the folder derived so it is treated as generated output.
            folder.create(true, true, null);
            folder.setDerived(true);
            if(state != null) state.getFolders().add(folder);
            return true;
        }
        return false;
    }

	@Override
	protected void builderRemoved(IProject project, IBuilderPrefs prefs) throws CoreException {
		super.builderRemoved(project, prefs);
		// The builder is fetched before removeBuilder so it can still be passed to the cleaner
		// afterwards.
		XMLBeansBuilder builder = XMLBeansBuilder.getBuilder(project);
		XMLBeansBuilder.removeBuilder(project);		
		XMLBeansPrefs xbeanPrefs = (XMLBeansPrefs) prefs;
        unlinkGeneratedRootDir(project, xbeanPrefs.getGenRoot().removeFirstSegments(1));
        unlinkGeneratedRootDir(project, xbeanPrefs.getGenClassRoot().removeFirstSegments(1));
		XMLBeansCleaner.clean(null, true, builder, xbeanPrefs);		

		// The file is deleted with force and without keeping local history.
		IFile sourcePathsFile = xbeanPrefs.getSourcePathsFile();
		if (sourcePathsFile.exists()) {
			sourcePathsFile.delete(true, false, null);
		}
		
		// Clean out the preferences
		try {
			IEclipsePreferences prefsNode = xbeanPrefs.getPrefsNode();
			// Clearing alone only changes the node in memory; flush writes the empty node, and a
			// storage failure is logged and rethrown as a CoreException.
			prefsNode.clear();
			prefsNode.flush();
		}
		catch (BackingStoreException bse) {
			LoggingService.logException(XMLBeansBuilderPlugin.getDefault(), bse);
			throw new CoreException(new Status(IStatus.ERROR, "com.bea.workshop.xmlbeans.core", 0,
				XMLBeansBuilderPlugin.getResourceString("error-disabling-builder"), bse)); //$NON-NLS-1$
		}
	}


	public void cleanOldData(IBuilderPrefs oldPrefs, IProgressMonitor monitor) throws CoreException {
		if ( monitor != null ) {
			// The task has three units, one per cleaning step; a null monitor is allowed and done
			// is called in the finally block even if a step throws.
			monitor.beginTask(XMLBeansBuilderPlugin.getResourceString("clean"), 3); //$NON-NLS-1$
		}
		try {
			XMLBeansPrefs xbeanPrefs = (XMLBeansPrefs) oldPrefs;
			XMLBeansCleaner.cleanMarkers(xbeanPrefs);
			if ( monitor != null ) {
				monitor.worked(1);
			}
			XMLBeansCleaner.cleanGenRoots(xbeanPrefs, false, monitor);
			if ( monitor != null ) {
				monitor.worked(1);
			}
			XMLBeansCleaner.flushState(xbeanPrefs);
			if ( monitor != null ) {
				monitor.worked(1);
			}
		} finally {
			if ( monitor != null ) {
				monitor.done();
			}
		}
	}

	protected void builderAdded(IProject project, IBuilderPrefs prefs) throws CoreException {
		IJavaProject javaProject = JavaCore.create(project);
		XMLBeansPrefs xbeanPrefs = (XMLBeansPrefs) prefs;
		String compilerCompliance = (String) javaProject.getOptions(true).get(JavaCore.COMPILER_COMPLIANCE);
		// A plain string comparison: compliance "1.3" or "1.4" gives a result of zero or more and
		// stores java-version 1.4, while "1.5" gives a negative result and stores nothing.
		if ( (compilerCompliance != null) && ("1.4".compareTo(compilerCompliance) >= 0)) { //$NON-NLS-1$
			xbeanPrefs.getPrefsNode().put("java-version", "1.4"); //$NON-NLS-1$ //$NON-NLS-2$
			xbeanPrefs.save();
		}
	}

	protected BuildPathInfo[] getLibraryPaths(IProject project, BuilderPathPrefs newPrefs, BuilderPathPrefs oldPrefs) {
		// No library entry when Java generation is skipped, and none on dynamic web projects since
		// the class root is linked under /WEB-INF/classes there.
		if (((XMLBeansPrefs) newPrefs).isSkipJavaGeneration()) {
			// No library.
			return EMPTY_BUILD_PATHS;
		} else {
			if ( WtpProjectUtil.isDynamicWebProject( project ) ) {
				// On a dynamic web project, the generated classes location is linked under /WEB-INF/classes.
				return EMPTY_BUILD_PATHS;
			} else {
				// Add classes to the jar path.
				IPath newPath = ((XMLBeansPrefs) newPrefs).getGenClassRoot();
				IPath oldPath = null;
				// The old class root, when there are old prefs, is passed along with the new one
				// so the entry can be matched to the previous path.
				if (oldPrefs != null) oldPath = ((XMLBeansPrefs) oldPrefs).getGenClassRoot();
				return new BuildPathInfo[] { new BuildPathInfo(newPath, oldPath, IClasspathEntry.CPE_LIBRARY ,true) };
			}
		}
	}

	protected BuildPathInfo[] getContainerPaths(IProject project, BuilderPathPrefs newPrefs, BuilderPathPrefs oldPrefs) {
	    // The 2.2 container entry is returned only when no version of the XMLBeans facet is
	    // installed.
	    if(XMLBeansFacet.isInstalled( project )) return EMPTY_BUILD_PATHS;
 
        // Only publish the container when there is a builder and
        // no version of the XMLBeans facet installed.
		return new BuildPathInfo[] { new BuildPathInfo(IXMLBeansLibConstants.V22_XBEANS_CONTAINER, null, IClasspathEntry.CPE_CONTAINER, false) };
	}

	protected BuildPathInfo[] getSourcePaths(IProject project, BuilderPathPrefs newPrefs, BuilderPathPrefs oldPrefs) {
		// The generated source root becomes a source entry unless Java generation is skipped; the
		// old root is included when there are old prefs.
		if (((XMLBeansPrefs) newPrefs).isSkipJavaGeneration()) {
			// No source root.
			return EMPTY_BUILD_PATHS;
		} else {
			IPath newPath = ((XMLBeansPrefs) newPrefs).getGenRoot();
			IPath oldPath = null;
			if (oldPrefs != null)  oldPath = ((XMLBeansPrefs) oldPrefs).getGenRoot();
			return new BuildPathInfo[] { new BuildPathInfo(newPath, oldPath, IClasspathEntry.CPE_SOURCE) };
		}
	}
}

/*
 * Clears a project's XMLBeans problem markers and derived generated output. `clean` runs in a
 * fixed order: remove markers, empty the builder state's generated-file record and folder set,
 * check for cancellation, then clean the source and class generation roots. Its finally block
 * flushes the state and ends the monitor task. `deleteFiles` is a narrower path: it deletes a
 * given set of files under both roots and then removes emptied folders that the state tracks. All
 * deletion goes through `attemptToDelete`, which touches only derived resources and turns failures
 * into logged errors and error markers instead of exceptions.
 */
package com.bea.workshop.xmlbeans.core.builder;

import com.bea.workshop.common.builder.core.ICleaner;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.xmlbeans.core.XMLBeansBuilderPlugin;
import com.bea.workshop.xmlbeans.core.XMLBeansPrefs;

import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jdt.core.IClasspathEntry;

public final class XMLBeansCleaner implements ICleaner 
{
    /**
     * Builder whose state and preferences the instance `clean` uses; it is fixed at construction.
     */
    private final XMLBeansBuilder fBuilder;

    public XMLBeansCleaner( XMLBeansBuilder builder )
    {
        fBuilder = builder;
    }
    
    // ICleaner
    
    public String getBeginResource( )
    {
        return XMLBeansBuilderPlugin.getResourceString( "starting-clean" );
    }

    /**
     * Three units: one for marker removal and one for each generation root that `cleanRoot`
     * cleans, matching the total passed to `beginTask` in `clean`.
     */
    public int getProgressSize() {
        return 3;
    }

    public void clean(IProgressMonitor monitor) throws CoreException {
        // The instance path passes false, so the generation root folders are emptied but kept.
        clean( monitor, false, fBuilder, (XMLBeansPrefs) fBuilder.getPrefs() );
    }
    
    // public API
    
    public static void clean(IProgressMonitor monitor, boolean deleteGenRoots,
            XMLBeansBuilder builder, XMLBeansPrefs prefs) throws CoreException
    {
        // The builder may be null for static callers; the state then stays null and every state
        // step below is skipped.
        IXMLBeansState state = null;
        if ( builder != null )
            state = (IXMLBeansState) builder.getState();

        if ( monitor != null )
            monitor.beginTask(XMLBeansBuilderPlugin.getResourceString( "clean" ),
                    3);
        
        try
        {   
            cleanMarkers( prefs );
            
            if ( monitor != null )
                monitor.worked( 1 );
            
            if ( state != null )
            {
                state.flushGeneratedFiles( );
                state.getFolders( ).clear( );
            }
            
            // Cancellation throws an unchecked `OperationCanceledException`, which still passes
            // through the finally block below.
            checkCancel( monitor );
            
            cleanGenRoots(prefs, deleteGenRoots, monitor);
        }
        finally
        {
            // Runs on success, cancellation or `CoreException` alike, so the state is always
            // flushed with false and the monitor task always ends.
            if ( state != null )
                state.flush( false );

            if ( monitor != null )
                monitor.done();
        }            
    }
        
    public static void cleanMarkers( XMLBeansPrefs prefs ) throws CoreException
    {
        // Only markers on the project resource itself (DEPTH_ZERO), including subtypes of the
        // marker type; markers on children are removed only under the roots and source folders
        // below.
        prefs.getProject().deleteMarkers(
            "com.bea.workshop.xmlbeans.core.problem", true, 
            IResource.DEPTH_ZERO );

        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        
        // `getFolder` returns a handle whether or not the folder exists, hence the `exists` checks
        // before deleting markers.
        IFolder genRoot        = root.getFolder( prefs.getGenRoot() );
        IFolder genClassesRoot = root.getFolder( prefs.getGenClassRoot() );
        
        if ( genRoot.exists() )
            genRoot.deleteMarkers( "com.bea.workshop.xmlbeans.core.problem", true, 
                    IResource.DEPTH_INFINITE );
        
        if ( genClassesRoot.exists() )
            genClassesRoot.deleteMarkers( "com.bea.workshop.xmlbeans.core.problem", true,
                    IResource.DEPTH_INFINITE );
                
        // A source path that is not in the workspace makes `findMember` return null, and that
        // entry is skipped.
        List<IClasspathEntry> srcPaths = prefs.getSourcePathsInUse();
        
        for ( IClasspathEntry srcPath : srcPaths )
        {
            IPath path = srcPath.getPath();
            IResource srcFolder = root.findMember( path );
            
            if ( srcFolder != null )
                srcFolder.deleteMarkers( "com.bea.workshop.xmlbeans.core.problem", true, 
                    IResource.DEPTH_INFINITE );
        }
    }
    
    /**
     * Does nothing when the project has no builder; unlike `clean`, it calls the no-argument
     * `flush`.
     */
    public static void flushState( XMLBeansPrefs prefs ) 
        throws CoreException
    {
        XMLBeansBuilder builder = XMLBeansBuilder.getBuilder( prefs.getProject() );

        if (builder != null) 
        {
            IXMLBeansState state = (IXMLBeansState)builder.getState();
            state.flush();
        }
    }
    
    public static void cleanGenRoots(XMLBeansPrefs prefs, boolean deleteRoots,
            IProgressMonitor monitor) throws CoreException
    {
        cleanRoot( prefs.getGenRoot(), deleteRoots, monitor );
        cleanRoot( prefs.getGenClassRoot(), deleteRoots, monitor );
    }
    
    public static void cleanRoot(IPath path, boolean deleteRoot, IProgressMonitor monitor) throws CoreException
    {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IFolder folder = workspace.getRoot().getFolder( path );
        
        // A missing root is skipped entirely, and no progress unit is reported for it, so the
        // monitor can receive fewer than three units.
        if (! folder.exists() )
            return;
        
        // With `deleteRoot`, the whole folder goes in one call if it is derived. Otherwise each
        // direct member is attempted, with a cancellation check between members, and non-derived
        // members are left in place.
        if ( deleteRoot )
            attemptToDelete( folder, monitor );
        else
        {
            for ( IResource member : folder.members( ) )
            {
                checkCancel( monitor );
                attemptToDelete( member, monitor );
            }
        }
        
        if ( monitor != null )
            monitor.worked(1);
    }
    
    /**
     * Returns true only when a derived resource was actually deleted. A non-derived resource
     * returns false untouched. A failed delete is logged, marked with an error on the resource and
     * returns false; a failure to create that marker is ignored.
     */
    private static boolean attemptToDelete( IResource resource, IProgressMonitor monitor )
    {        
        try
        {
            // FORCE deletes even when the resource is out of sync with the file system.
            if ( resource.isDerived() )
                resource.delete( IFile.FORCE, monitor );
            else
                return false;
        }
        catch (CoreException ce)
        {
            LoggingService.logException("com.bea.workshop.xmlbeans.core", ce);
            
            if ( resource != null ) 
            {
                try
                {
                    XMLBeansBuilder.createMarker(resource,
                            XMLBeansBuilderPlugin.getString("error-cleaning-project", 
                                    resource.getFullPath(), 
                                    ce.getLocalizedMessage()),
                            IMarker.SEVERITY_ERROR ); 
                }
                catch (CoreException e) { }

            }
            
            return false;
        }
        
        return true;
    }
    
    /**
     * A null monitor never cancels.
     */
    private static void checkCancel( IProgressMonitor monitor ) {
        if ( monitor != null && monitor.isCanceled() )
            throw new OperationCanceledException( );          
    }

    /**
     * The `files` set is changed in place: each matched file is removed from it whether or not its
     * deletion succeeds, so the entries left afterwards are files not found under either root.
     * Both roots are passed with `genRoot` true, so the roots themselves are never deleted.
     */
    public static void deleteFiles(Set<IFile> files, IXMLBeansState state,
            XMLBeansPrefs prefs,
              IProgressMonitor monitor) throws CoreException 
    {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IWorkspaceRoot root = workspace.getRoot();
                
        deleteDir(files, state, true, root.getFolder(prefs.getGenRoot()),monitor);
        deleteDir(files, state, true, root.getFolder(prefs.getGenClassRoot()),monitor);
    }

    /**
     * Returns true only if `folder` itself was deleted, which requires every member to have gone
     * first. For example, a folder holding one listed derived file and one unlisted file keeps the
     * unlisted file, so the folder stays and each parent folder stays too.
     */
    private static boolean deleteDir(Set<IFile> files, IXMLBeansState state, boolean genRoot,
            IFolder folder, IProgressMonitor monitor) throws CoreException 
    {
        if (!folder.exists())
            return true;

        IResource[] members = folder.members();
        boolean allDeleted = true;

        for (IResource member : members)
        {
            if (member instanceof IFolder) 
            {
                // The recursive call passes false, so subfolders, unlike the roots, may be
                // removed.
                if ( !deleteDir(files, state, false, (IFolder) member, monitor) ) 
                {
                    // some members of the subfolder were not deleted,
                    // so this folder can't be deleted either
                    //
                    allDeleted = false;
                }
            }
            else if ((member instanceof IFile) && files.contains(member))
            {
                // delete the file, but if could not delete file,
                // folder should NOT be deleted
                //
                files.remove(member);
                if ( !attemptToDelete(member, monitor) )
                    allDeleted = false;
            }
            else
                allDeleted = false;
        }

        if (allDeleted) 
        {
            // the gen roots themselves are never deleted here
            //
            if ( genRoot )
                return false;
            
            // only interested in folders in the state
            //
            if ( !state.getFolders().contains( folder ) )
                return false;
            
            // only if folder is derived works on deletion, else can't,
            // and should just return false ("is not successful")
            //
            if ( !folder.isDerived() )
            {
                LoggingService.logDebug( XMLBeansBuilderPlugin.getDefault(), 
                    "Folder " + folder + " not derived");
                return false;
            }
            
            // A deleted folder is also dropped from the state's folder set. If deletion fails, the
            // folder stays tracked and the result is false.
            boolean deleted = attemptToDelete( folder, monitor );
         
            if ( deleted )
                state.getFolders().remove( folder );
                
            // allDeleted is true
            return deleted;

        }

        return false;
    }

}

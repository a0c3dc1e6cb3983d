package com.bea.workshop.xmlbeans.core.builder;

import com.bea.workshop.xmlbeans.core.XMLBeansPrefs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Rebuilds the type system when schema sources on the source paths were added, removed or
 * changed in content. XMLBeans compiles a type system as a whole, so the rebuild is the full
 * builder's compile, which also deletes the generated files no longer produced.
 */
public final class XMLBeansIncrementalBuilder implements IXMLBeansIncrementalBuilder
{
    private final XMLBeansBuilder fBuilder;
    private final XMLBeansFullBuilder fFullBuilder;

    public XMLBeansIncrementalBuilder( XMLBeansBuilder builder )
    {
        fBuilder = builder;
        fFullBuilder = new XMLBeansFullBuilder( builder );
    }

    public boolean hasRelevantChanges( IResourceDelta delta ) throws CoreException
    {
        return !getChangedSources( delta, true ).isEmpty();
    }

    public void build( IResourceDelta delta, IProgressMonitor monitor ) throws CoreException
    {
        for ( IResource resource : getChangedSources( delta, false ) )
        {
            if ( IXMLBeansBuilderConstants.XSDCONFIG.equals( resource.getFileExtension() ) )
                ( (IXMLBeansState) fBuilder.getState() ).setConfigChanged( true );
        }
        fFullBuilder.build( monitor );
    }

    /**
     * The schema sources that the delta adds, removes or changes in content; only the first one
     * found when firstOnly is set.
     */
    private List<IResource> getChangedSources( IResourceDelta delta, final boolean firstOnly ) throws CoreException
    {
        final XMLBeansPrefs prefs = (XMLBeansPrefs) fBuilder.getPrefs();
        final List<IResource> changed = new ArrayList<IResource>();
        delta.accept( new IResourceDeltaVisitor()
        {
            public boolean visit( IResourceDelta child )
            {
                if ( firstOnly && !changed.isEmpty() )
                    return false;
                IResource resource = child.getResource();
                if ( resource.getType() != IResource.FILE )
                    return true;
                int kind = child.getKind();
                if ( ( kind == IResourceDelta.ADDED || kind == IResourceDelta.REMOVED
                       || ( kind == IResourceDelta.CHANGED && ( child.getFlags() & IResourceDelta.CONTENT ) != 0 ) )
                     && XMLBeansFullBuilder.isSchemaSource( resource, prefs ) )
                    changed.add( resource );
                return false;
            }
        } );
        return changed;
    }
}

package com.bea.workshop.xmlbeans.core.builder;

import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.xmlbeans.core.IContentAdapter;
import com.bea.workshop.xmlbeans.core.XMLBeansBuilderPlugin;
import com.bea.workshop.xmlbeans.core.XMLBeansPrefs;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.xmlbeans.SchemaTypeLoader;
import org.apache.xmlbeans.XmlBeans;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.JavaModelException;

/**
 * What the XMLBeans builder keeps between builds: the compiled type system, the generated files
 * and folders, the config documents, the content-adapted files and the type loader over the
 * project class path. flush(false) forgets the build results but keeps the record of the generated
 * files and folders, so that the next full build can still delete the files it no longer
 * produces; flush() and flush(true) forget those records too.
 */
public final class XMLBeansState implements IXMLBeansState
{
    private final Map<IFile, Long> fGenFiles = new HashMap<IFile, Long>();
    private final Set<IFolder> fFolders = new HashSet<IFolder>();
    private final Map fConfigCache = new HashMap();
    private final Set<IFile> fJavaFiles = new LinkedHashSet<IFile>();
    private final Map<IFile, IContentAdapter> fAdaptables = new HashMap<IFile, IContentAdapter>();
    private Object fSchemaTypeSystem;
    private boolean fBuilt;
    private boolean fConfigChanged;
    private File[] fClasspath;
    private SchemaTypeLoader fTypeLoader;

    /**
     * Records the derived files already under the generated roots, see initializeGeneratedFiles.
     */
    public XMLBeansState( XMLBeansPrefs prefs )
    {
        initializeGeneratedFiles( prefs );
    }

    /**
     * Records the derived files and folders below the generated source root, and those below the
     * schemaorg_apache_xmlbeans folder of the generated class root, where XMLBeans writes all of
     * its binaries. The recorded files stand for the output of an earlier session.
     */
    public void initializeGeneratedFiles( XMLBeansPrefs prefs )
    {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        try
        {
            record( root.getFolder( prefs.getGenRoot() ), false );
            record( root.getFolder( prefs.getGenClassRoot() ).getFolder( "schemaorg_apache_xmlbeans" ), true );
        }
        catch ( CoreException ce )
        {
            LoggingService.logException( XMLBeansBuilderPlugin.PLUGIN_ID, ce );
        }
    }

    public boolean configChanged()
    {
        return fConfigChanged;
    }

    public void setConfigChanged( boolean configChanged )
    {
        fConfigChanged = configChanged;
    }

    public boolean hasBeenBuilt()
    {
        return fBuilt;
    }

    public void setBuilt()
    {
        fBuilt = true;
    }

    public Object getSchemaTypeSystem()
    {
        return fSchemaTypeSystem;
    }

    public void setSchemaTypeSystem( Object typeSystem )
    {
        fSchemaTypeSystem = typeSystem;
    }

    /**
     * Reads the project class path again and drops the type loader built over the old one.
     */
    public File[] resetClasspath( XMLBeansPrefs prefs ) throws JavaModelException
    {
        fTypeLoader = null;
        fClasspath = null;
        fClasspath = XMLBeansPrefs.getClasspath( prefs );
        return fClasspath;
    }

    /**
     * The types on the project class path, with the builtin types. Jars and folders that cannot
     * be read as URLs are left out.
     */
    public Object getSchemaTypeLoader( XMLBeansPrefs prefs )
    {
        if ( fTypeLoader == null )
        {
            if ( fClasspath == null )
            {
                try
                {
                    resetClasspath( prefs );
                }
                catch ( JavaModelException jme )
                {
                    LoggingService.logException( XMLBeansBuilderPlugin.PLUGIN_ID, jme );
                    fClasspath = new File[0];
                }
            }
            Collection<URL> urls = new LinkedHashSet<URL>();
            for ( File file : fClasspath )
            {
                try
                {
                    urls.add( file.toURI().toURL() );
                }
                catch ( Exception e )
                {
                    // skip this entry
                }
            }
            ClassLoader loader = new URLClassLoader( urls.toArray( new URL[urls.size()] ),
                                                     XmlBeans.class.getClassLoader() );
            fTypeLoader = XmlBeans.typeLoaderUnion( new SchemaTypeLoader[] {
                XmlBeans.typeLoaderForClassLoader( loader ), XmlBeans.getBuiltinTypeSystem() } );
        }
        return fTypeLoader;
    }

    /**
     * Maps each xsdconfig file of the last build to its config element.
     */
    public Map getConfigCache()
    {
        return fConfigCache;
    }

    public Collection getConfigs()
    {
        return fConfigCache.values();
    }

    public Set<IFile> getJavaFileSet()
    {
        return fJavaFiles;
    }

    /**
     * The file-system locations of the files in getJavaFileSet.
     */
    public File[] getJavaFiles()
    {
        Collection<File> files = new LinkedHashSet<File>();
        for ( IFile file : fJavaFiles )
        {
            IPath location = file.getLocation();
            if ( location != null )
                files.add( location.toFile() );
        }
        return files.toArray( new File[files.size()] );
    }

    public Map<IFile, IContentAdapter> getAdaptablesMap()
    {
        return fAdaptables;
    }

    public Map<IFile, Long> getGenFiles()
    {
        return fGenFiles;
    }

    public void addGenFile( IFile f, Long ts )
    {
        fGenFiles.put( f, ts );
    }

    public void addFolder( IFolder f )
    {
        fFolders.add( f );
    }

    public Set<IFolder> getFolders()
    {
        return fFolders;
    }

    public void flushGeneratedFiles()
    {
        fGenFiles.clear();
    }

    public void flush()
    {
        flush( true );
    }

    public void flush( boolean force )
    {
        fSchemaTypeSystem = null;
        fBuilt = false;
        fConfigChanged = false;
        fConfigCache.clear();
        fJavaFiles.clear();
        fAdaptables.clear();
        fClasspath = null;
        fTypeLoader = null;
        if ( force )
        {
            flushGeneratedFiles();
            fFolders.clear();
        }
    }

    private void record( IContainer container, boolean recordSelf ) throws CoreException
    {
        if ( !container.exists() )
            return;
        if ( recordSelf && container instanceof IFolder && container.isDerived() )
            fFolders.add( (IFolder) container );
        for ( IResource member : container.members() )
        {
            if ( member instanceof IContainer )
                record( (IContainer) member, true );
            else if ( member instanceof IFile && member.isDerived() )
                fGenFiles.put( (IFile) member, Long.valueOf( member.getLocalTimeStamp() ) );
        }
    }
}

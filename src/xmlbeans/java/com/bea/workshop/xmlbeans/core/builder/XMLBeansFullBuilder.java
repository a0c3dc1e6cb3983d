package com.bea.workshop.xmlbeans.core.builder;

import com.bea.workshop.common.builder.core.IFullBuilder;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.xmlbeans.core.IContentAdapter;
import com.bea.workshop.xmlbeans.core.XMLBeansBuilderPlugin;
import com.bea.workshop.xmlbeans.core.XMLBeansPrefs;
import com.bea.workshop.xmlbeans.core.XMLBeansUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.xmlbeans.BindingConfig;
import org.apache.xmlbeans.Filer;
import org.apache.xmlbeans.SchemaTypeLoader;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.impl.config.BindingConfigImpl;
import org.apache.xmlbeans.impl.schema.SchemaTypeSystemCompiler;
import org.apache.xmlbeans.impl.xb.substwsdl.DefinitionsDocument;
import org.apache.xmlbeans.impl.xb.xmlconfig.ConfigDocument;
import org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;

/**
 * Compiles every schema source on the builder's source paths (.xsd files, the schemas of .wsdl
 * files, documents made by content adapters, with the .xsdconfig files as binding configuration)
 * into one type system, written through the builder's filer with a copy of each schema source.
 * XMLBeans names the sources by their paths relative to the folder that holds the source paths.
 * Problems become markers. After a successful compile the generated files that the previous build
 * wrote and this one did not are deleted. Nothing is compiled while a source cannot be read.
 */
public final class XMLBeansFullBuilder implements IFullBuilder, IXMLBeansBuilderConstants
{
    /** The config namespace that XMLBeans' scomp still accepts in place of the current one. */
    private static final String COMPATIBILITY_CONFIG_URI = "http://www.bea.com/2002/09/xbean/config";
    private static final String WSDL_URI = "http://schemas.xmlsoap.org/wsdl/";
    private static final String SCHEMA_PATH = "declare namespace xs=\"http://www.w3.org/2001/XMLSchema\" xs:schema";

    private final XMLBeansBuilder fBuilder;

    public XMLBeansFullBuilder( XMLBeansBuilder builder )
    {
        fBuilder = builder;
    }

    /**
     * XMLBeans finds its own schema types through the context class loader, so that is the
     * XMLBeans class loader while the build runs.
     */
    public void build( IProgressMonitor monitor ) throws CoreException
    {
        if ( monitor == null )
            monitor = new NullProgressMonitor();
        Thread thread = Thread.currentThread();
        ClassLoader contextLoader = thread.getContextClassLoader();
        thread.setContextClassLoader( XmlBeans.class.getClassLoader() );
        try
        {
            compile( monitor );
        }
        finally
        {
            thread.setContextClassLoader( contextLoader );
            monitor.done();
        }
    }

    /**
     * Whether the resource is a file the type system is compiled from: an .xsd, .wsdl or
     * .xsdconfig file, or one with a content adapter, that lies on the source paths in use, is
     * not derived and is not under a generated root. Removed resources qualify by their path.
     */
    static boolean isSchemaSource( IResource resource, XMLBeansPrefs prefs )
    {
        if ( resource.getType() != IResource.FILE )
            return false;
        String ext = resource.getFileExtension();
        if ( ext == null || !( XSD.equals( ext ) || WSDL.equals( ext ) || XSDCONFIG.equals( ext )
             || XMLBeansBuilder.getContentAdapterRegistry().getAdapterForFileExtension( ext ) != null ) )
            return false;
        return isSource( resource, prefs );
    }

    private static boolean isSource( IResource resource, XMLBeansPrefs prefs )
    {
        IPath path = resource.getFullPath();
        return !resource.isDerived() && !prefs.getGenRoot().isPrefixOf( path )
               && !prefs.getGenClassRoot().isPrefixOf( path ) && prefs.isOnSourcePath( resource );
    }

    private void compile( IProgressMonitor monitor ) throws CoreException
    {
        final XMLBeansPrefs prefs = (XMLBeansPrefs) fBuilder.getPrefs();
        final IXMLBeansState state = (IXMLBeansState) fBuilder.getState();
        IProject project = prefs.getProject();
        monitor.beginTask( "", 4 ); //$NON-NLS-1$

        // Collect the sources, and the Java files that binding configurations may name.
        final Set<IFile> files = new LinkedHashSet<IFile>();
        state.getJavaFileSet().clear();
        state.getAdaptablesMap().clear();
        state.getConfigCache().clear();
        IResourceVisitor visitor = new IResourceVisitor()
        {
            public boolean visit( IResource resource )
            {
                if ( resource.getType() != IResource.FILE )
                    return !resource.isDerived();
                if ( isSchemaSource( resource, prefs ) )
                    files.add( (IFile) resource );
                else if ( JAVA.equals( resource.getFileExtension() ) && isSource( resource, prefs ) )
                    state.getJavaFileSet().add( (IFile) resource );
                return false;
            }
        };
        for ( IClasspathEntry entry : prefs.getSourcePathsInUse() )
        {
            IResource member = ResourcesPlugin.getWorkspace().getRoot().findMember( entry.getPath() );
            if ( member instanceof IContainer )
                member.accept( visitor );
        }
        monitor.worked( 1 );

        // Parse them.
        List<SchemaDocument.Schema> schemas = new ArrayList<SchemaDocument.Schema>();
        Map<IFile, Object> adapted = new LinkedHashMap<IFile, Object>();
        boolean parsed = true;
        for ( IFile file : files )
        {
            fBuilder.checkCancel( monitor, true );
            String ext = file.getFileExtension();
            if ( !XSD.equals( ext ) && !WSDL.equals( ext ) && !XSDCONFIG.equals( ext ) )
            {
                IContentAdapter adapter = XMLBeansBuilder.getContentAdapterRegistry().getAdapterForFileExtension( ext );
                if ( adapter == null )
                    continue;
                state.getAdaptablesMap().put( file, adapter );
                Object doc = adapter.createSchemaDocument( file, state.getSchemaTypeSystem(), prefs );
                if ( doc instanceof XmlObject )
                {
                    addSchemas( (XmlObject) doc, schemas );
                    adapted.put( file, doc );
                }
                continue;
            }
            try
            {
                InputStream in = file.getContents( true );
                try
                {
                    parsed &= parse( file, ext, in, schemas, state, prefs );
                }
                finally
                {
                    in.close();
                }
            }
            catch ( XmlException xe )
            {
                parsed = false;
                if ( !report( xe.getErrors(), file, prefs ) )
                    XMLBeansBuilder.createMarker( file, IMarker.SEVERITY_ERROR, xe.getMessage(), -1 );
            }
            catch ( IOException ioe )
            {
                parsed = false;
                XMLBeansBuilder.createMarker( file, IMarker.SEVERITY_ERROR, ioe.getMessage(), -1 );
            }
            catch ( CoreException ce )
            {
                parsed = false;
                XMLBeansBuilder.createMarker( file, IMarker.SEVERITY_ERROR, ce.getMessage(), -1 );
            }
        }
        monitor.worked( 1 );
        if ( !parsed )
            return;
        fBuilder.checkCancel( monitor, true );

        // Compile. The generated files are recorded afresh; the previous record is put back if
        // the compile fails. An empty record, as after a restart or a flush, is read from the
        // generated roots.
        BindingConfig bindingConfig = null;
        Collection configs = state.getConfigs();
        File[] classpathFiles = state.resetClasspath( prefs );
        if ( !configs.isEmpty() )
            bindingConfig = BindingConfigImpl.forConfigDocuments(
                (ConfigDocument.Config[]) configs.toArray( new ConfigDocument.Config[configs.size()] ),
                state.getJavaFiles(), classpathFiles );
        XmlOptions options = (XmlOptions) new XMLBeansUtil().createXmlOptions( prefs );
        List errors = new ArrayList();
        options.setErrorListener( errors );
        Map<IFile, Long> previous = new HashMap<IFile, Long>( state.getGenFiles() );
        if ( previous.isEmpty() )
        {
            state.initializeGeneratedFiles( prefs );
            previous.putAll( state.getGenFiles() );
        }
        state.flushGeneratedFiles();
        SchemaTypeSystem sts = null;
        Map<String, String> sources = new HashMap<String, String>();
        try
        {
            SchemaTypeSystemCompiler.Parameters params = new SchemaTypeSystemCompiler.Parameters();
            params.setName( prefs.getTypeSystemName() );
            params.setSchemas( schemas.toArray( new SchemaDocument.Schema[schemas.size()] ) );
            params.setConfig( bindingConfig );
            params.setLinkTo( (SchemaTypeLoader) state.getSchemaTypeLoader( prefs ) );
            params.setOptions( options );
            params.setErrorListener( errors );
            params.setJavaize( true );
            params.setBaseURI( getBaseURI( prefs ) );
            params.setSourcesToCopyMap( sources );
            sts = SchemaTypeSystemCompiler.compile( params );
            if ( sts != null )
            {
                Filer filer = (Filer) fBuilder.getFiler();
                sts.save( filer );
                copySources( sources, filer );
                SchemaTypeSystemCompiler.generateTypes( sts, filer, options );
            }
        }
        finally
        {
            if ( sts == null )
            {
                for ( Map.Entry<IFile, Long> entry : previous.entrySet() )
                {
                    if ( !state.getGenFiles().containsKey( entry.getKey() ) )
                        state.addGenFile( entry.getKey(), entry.getValue() );
                }
            }
        }
        report( errors, project, prefs );
        monitor.worked( 1 );
        if ( sts == null )
            return;

        // Remove what is no longer generated, then let the adapters generate their sources.
        Set<IFile> stale = new HashSet<IFile>( previous.keySet() );
        stale.removeAll( state.getGenFiles().keySet() );
        if ( !stale.isEmpty() )
            XMLBeansCleaner.deleteFiles( stale, state, prefs, monitor );
        for ( Map.Entry<IFile, Object> entry : adapted.entrySet() )
        {
            try
            {
                state.getAdaptablesMap().get( entry.getKey() ).generateSource( entry.getKey(), entry.getValue(), sts, prefs );
            }
            catch ( CoreException ce )
            {
                LoggingService.logException( XMLBeansBuilderPlugin.PLUGIN_ID, ce );
                XMLBeansBuilder.createMarker( entry.getKey(), IMarker.SEVERITY_ERROR, ce.getMessage(), -1 );
            }
        }
        state.setSchemaTypeSystem( sts );
        state.setBuilt();
        state.setConfigChanged( false );
        monitor.worked( 1 );
        XMLBeansBuilder.notifyListeners( project );
    }

    /**
     * Adds the schemas of an .xsd or .wsdl file, or caches the config of an .xsdconfig file.
     * Returns false when a config document is not valid.
     */
    private static boolean parse( IFile file, String ext, InputStream in, List<SchemaDocument.Schema> schemas,
                                  IXMLBeansState state, XMLBeansPrefs prefs )
        throws XmlException, IOException, CoreException
    {
        XmlOptions options = new XmlOptions();
        options.setLoadLineNumbers();
        options.setDocumentSourceName( XMLBeansBuilderPlugin.sourceNameFromFile( file ) );
        if ( XSD.equals( ext ) )
        {
            options.setLoadMessageDigest();
            addSchemas( SchemaDocument.Factory.parse( in, options ), schemas );
        }
        else if ( WSDL.equals( ext ) )
        {
            options.setLoadSubstituteNamespaces( Collections.singletonMap(
                WSDL_URI, DefinitionsDocument.type.getDocumentElementName().getNamespaceURI() ) );
            addSchemas( DefinitionsDocument.Factory.parse( in, options ), schemas );
        }
        else
        {
            options.setLoadSubstituteNamespaces( Collections.singletonMap(
                COMPATIBILITY_CONFIG_URI, ConfigDocument.type.getDocumentElementName().getNamespaceURI() ) );
            ConfigDocument config = ConfigDocument.Factory.parse( in, options );
            List errors = new ArrayList();
            if ( !config.validate( new XmlOptions().setErrorListener( errors ) ) )
            {
                if ( !report( errors, file, prefs ) )
                    XMLBeansBuilder.createMarker( file, IMarker.SEVERITY_ERROR, file.getName(), -1 );
                return false;
            }
            state.getConfigCache().put( file, config.getConfig() );
        }
        return true;
    }

    /**
     * Adds the schema of a schema document, the schemas in the types of a WSDL document, or the
     * schema itself.
     */
    private static void addSchemas( XmlObject doc, List<SchemaDocument.Schema> schemas )
    {
        if ( doc instanceof SchemaDocument )
            schemas.add( ( (SchemaDocument) doc ).getSchema() );
        else if ( doc instanceof SchemaDocument.Schema )
            schemas.add( (SchemaDocument.Schema) doc );
        else if ( doc instanceof DefinitionsDocument )
        {
            for ( XmlObject types : ( (DefinitionsDocument) doc ).getDefinitions().getTypesArray() )
            {
                for ( XmlObject schema : types.selectPath( SCHEMA_PATH ) )
                {
                    if ( schema instanceof SchemaDocument.Schema )
                        schemas.add( (SchemaDocument.Schema) schema );
                }
            }
        }
    }

    /**
     * The folder that holds every source path in use, as a directory URI: the source path itself
     * when there is one. Null when no source path has a location.
     */
    private static URI getBaseURI( XMLBeansPrefs prefs )
    {
        IPath base = null;
        for ( IClasspathEntry entry : prefs.getSourcePathsInUse() )
        {
            IResource member = ResourcesPlugin.getWorkspace().getRoot().findMember( entry.getPath() );
            IPath location = member instanceof IContainer ? member.getLocation() : null;
            if ( location != null )
                base = base == null ? location : base.uptoSegment( base.matchingFirstSegments( location ) );
        }
        return base == null ? null : base.toFile().toURI();
    }

    /**
     * Writes each source of the sources-to-copy map (source URI to relative name) through the
     * filer under the generated class root's schema source folder, by its name decoded as
     * fileFromSourceName decodes it. A source that cannot be read is logged and left out.
     */
    private static void copySources( Map<String, String> sources, Filer filer )
    {
        for ( Map.Entry<String, String> entry : sources.entrySet() )
        {
            try
            {
                InputStream in = new URL( entry.getKey() ).openStream();
                try
                {
                    OutputStream out = filer.createBinaryFile(
                        SRC_OUTPUT_PATH.append( URLDecoder.decode( entry.getValue(), "UTF-8" ) ).toString() ); //$NON-NLS-1$
                    try
                    {
                        in.transferTo( out );
                    }
                    finally
                    {
                        out.close();
                    }
                }
                finally
                {
                    in.close();
                }
            }
            catch ( IOException ioe )
            {
                LoggingService.logException( XMLBeansBuilderPlugin.PLUGIN_ID, ioe );
            }
        }
    }

    /**
     * Marks the errors and warnings on the files their source names give, or on the fallback
     * resource. Returns whether an error was marked.
     */
    private static boolean report( Collection errors, IResource fallback, XMLBeansPrefs prefs )
        throws CoreException
    {
        boolean marked = false;
        for ( Object o : errors )
        {
            XmlError error = (XmlError) o;
            int severity;
            if ( error.getSeverity() == XmlError.SEVERITY_ERROR )
                severity = IMarker.SEVERITY_ERROR;
            else if ( error.getSeverity() == XmlError.SEVERITY_WARNING )
                severity = IMarker.SEVERITY_WARNING;
            else
                continue;
            String message = error.getMessage();
            int line = error.getLine();
            IResource resource = XMLBeansBuilderPlugin.fileFromSourceName( error.getSourceName(), prefs );
            if ( resource == null )
            {
                resource = fallback;
                if ( resource.getType() == IResource.PROJECT )
                {
                    if ( error.getSourceName() != null )
                        message = error.getSourceName() + ": " + message; //$NON-NLS-1$
                    line = -1;
                }
            }
            XMLBeansBuilder.createMarker( resource, severity, message, line );
            marked |= severity == IMarker.SEVERITY_ERROR;
        }
        return marked;
    }
}

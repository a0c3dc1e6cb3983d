package com.bea.workshop.xmlbeans.core;

import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.xmlbeans.core.builder.IXMLBeansState;
import com.bea.workshop.xmlbeans.core.builder.XMLBeansBuilder;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlOptions;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.wst.common.uriresolver.internal.provisional.URIResolver;
import org.eclipse.wst.common.uriresolver.internal.provisional.URIResolverPlugin;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * XMLBeans helpers for one XMLBeans version: the project's type system, either the one the
 * builder holds or the one an earlier build wrote into the generated class root, and the compile
 * options read from the builder preferences.
 */
public final class XMLBeansUtil implements IXMLBeansUtil
{
    public XMLBeansUtil()
    {
    }

    public Object getSchemaTypeSystem( IProject project )
    {
        XMLBeansBuilder builder = XMLBeansBuilder.getBuilder( project );
        if ( builder != null )
        {
            IXMLBeansState state = (IXMLBeansState) builder.getState();
            if ( state != null && state.getSchemaTypeSystem() != null )
                return state.getSchemaTypeSystem();
        }
        return getSchemaTypeSystemFromClassPath( project );
    }

    /**
     * XMLBeans names the compiled type system "schemaorg_apache_xmlbeans.system." plus the type
     * system name and writes its index to schemaorg_apache_xmlbeans/system/<name as path>/index.xsb
     * under the generated class root. Returns null when no build left one there.
     */
    public Object getSchemaTypeSystemFromClassPath( IProject project )
    {
        XMLBeansPrefs prefs = new XMLBeansPrefs( project );
        prefs.load();
        IPath location = ResourcesPlugin.getWorkspace().getRoot().getFolder( prefs.getGenClassRoot() ).getLocation();
        if ( location == null )
            return null;
        File classRoot = location.toFile();
        String name = prefs.getTypeSystemName();
        if ( !new File( classRoot, "schemaorg_apache_xmlbeans/system/" + name.replace( '.', '/' ) + "/index.xsb" ).isFile() )
            return null;
        try
        {
            // The project class path lets references to types of other type systems resolve.
            List<URL> urls = new ArrayList<URL>();
            urls.add( classRoot.toURI().toURL() );
            try
            {
                for ( File file : XMLBeansPrefs.getClasspath( prefs ) )
                    urls.add( file.toURI().toURL() );
            }
            catch ( Exception e )
            {
                // the generated class root alone still gives the type system
            }
            ClassLoader loader = new URLClassLoader( urls.toArray( new URL[urls.size()] ),
                                                     XmlBeans.class.getClassLoader() );
            return XmlBeans.typeSystemForClassLoader( loader, "schemaorg_apache_xmlbeans.system." + name );
        }
        catch ( Exception e )
        {
            LoggingService.logException( XMLBeansBuilderPlugin.PLUGIN_ID, e );
            return null;
        }
    }

    public Object createXmlOptions( XMLBeansPrefs prefs )
    {
        IEclipsePreferences node = prefs.getPrefsNode();
        XmlOptions options = new XmlOptions();

        if ( !node.getBoolean( XMLBeansPrefs.VALIDATE_SCHEMAS_PREF, XMLBeansPrefs.DEFAULT_VALIDATE_SCHEMAS ) )
            options.setCompileNoValidation();

        String resolution = node.get( XMLBeansPrefs.URI_RESOLUTION_PREF, XMLBeansPrefs.DEFAULT_URI_RESOLUTION );
        if ( XMLBeansPrefs.DOWNLOAD_NETWORK_URLS.equals( resolution ) )
            options.setCompileDownloadUrls();
        else if ( XMLBeansPrefs.WTP_URI_RESOLVER.equals( resolution ) )
        {
            EntityResolver resolver = createWtpResolver();
            // XMLBeans consults the entity resolver only for locations it may download, so
            // downloads are allowed for the resolver to see the network locations too. Without the
            // resolver this falls back to no downloads.
            if ( resolver != null )
            {
                options.setEntityResolver( resolver );
                options.setCompileDownloadUrls();
            }
        }

        String javaVersion = node.get( XMLBeansPrefs.JAVA_VERSION_PREF, XMLBeansPrefs.DEFAULT_JAVA_VERSION );
        options.setGenerateJavaVersion( XmlOptions.GENERATE_JAVA_14.equals( javaVersion )
                                        ? XmlOptions.GENERATE_JAVA_14 : XmlOptions.GENERATE_JAVA_15 );

        if ( !node.getBoolean( XMLBeansPrefs.UNIQUE_PARTICLE_ATTRIBUTION_PREF,
                               XMLBeansPrefs.DEFAULT_UNIQUE_PARTICLE_ATTRIBUTION ) )
            options.setCompileNoUpaRule();
        if ( !node.getBoolean( XMLBeansPrefs.PARTICLE_VALID_RESTRICTION_PREF,
                               XMLBeansPrefs.DEFAULT_PARTICLE_VALID_RESTRICTION ) )
            options.setCompileNoPvrRule();
        if ( node.getBoolean( XMLBeansPrefs.SKIP_ANNOTATIONS_PREF, XMLBeansPrefs.DEFAULT_SKIP_ANNOTATIONS ) )
            options.setCompileNoAnnotations();

        Set<String> namespaces = new HashSet<String>();
        for ( String ns : node.get( XMLBeansPrefs.NAMESPACES_TO_IGNORE_PREF, "" ).split( "[\\s,]+" ) )
        {
            if ( ns.length() > 0 )
                namespaces.add( ns );
        }
        if ( !namespaces.isEmpty() )
            options.setCompileMdefNamespaces( namespaces );

        return options;
    }

    /**
     * Null when the WTP URI resolver bundle cannot be reached from this class loader.
     */
    private static EntityResolver createWtpResolver()
    {
        try
        {
            return new WtpEntityResolver( URIResolverPlugin.createResolver() );
        }
        catch ( LinkageError le )
        {
            return null;
        }
        catch ( RuntimeException re )
        {
            LoggingService.logException( XMLBeansBuilderPlugin.PLUGIN_ID, re );
            return null;
        }
    }

    /**
     * Resolves through the WTP URI resolver (XML catalog and resolver extensions). XMLBeans passes
     * the namespace as public id and the absolute location as system id. Returns null, so that
     * XMLBeans loads the location itself, when the resolver maps it to nothing else.
     */
    private static final class WtpEntityResolver implements EntityResolver
    {
        private final URIResolver fResolver;

        WtpEntityResolver( URIResolver resolver )
        {
            fResolver = resolver;
        }

        public InputSource resolveEntity( String publicId, String systemId )
        {
            String logical = fResolver.resolve( null, publicId, systemId );
            if ( logical == null )
                return null;
            String physical = fResolver.resolvePhysicalLocation( null, publicId, logical );
            if ( physical == null )
                physical = logical;
            if ( physical.equals( systemId ) )
                return null;
            try
            {
                if ( !new URI( physical ).isAbsolute() )
                    physical = new File( physical ).toURI().toString();
            }
            catch ( Exception e )
            {
                physical = new File( physical ).toURI().toString();
            }
            return physical.equals( systemId ) ? null : new InputSource( physical );
        }
    }
}

package com.bea.workshop.xmlbeans.core;

import com.bea.workshop.common.util.Pair;
import com.bea.workshop.common.util.classloader.AbstractClassLoaderAdapterFactory;
import com.bea.workshop.common.util.logging.LoggingService;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.osgi.framework.Bundle;

/**
 * This is an {@link org.eclipse.core.runtime.IAdapterFactory} to look up XMLBeans dependency factories and
 * the appropriate instances to work with the resources.
 */
public final class XMLBeansClassloaderAdapterFactory extends AbstractClassLoaderAdapterFactory {

	/** Mapping of factory types to factory implementation class names. */
	private static final Map<String, String> TYPES = new HashMap<String, String>();
	static {
		TYPES.put("com.bea.workshop.xmlbeans.core.IXMLBeansDependencyFactory",
				"com.bea.workshop.xmlbeans.core.XMLBeansDependencyFactory");
		TYPES.put("com.bea.workshop.xmlbeans.core.builder.IXMLBeansBuilderDependencyFactory",
				"com.bea.workshop.xmlbeans.core.builder.XMLBeansBuilderDependencyFactory");
	}
	
	/** Mapping of XMLBeans versions to the bundles that contain them. */
	private static final Map<String, String> VERSION_BUNDLES = new HashMap<String, String>();
	static {
		// Versions 2.0 and 2.1 share the v21 bundle. getVersionForProject only returns 2.1 or 2.2,
		// so lookups from it never use the 2.0 key.
		VERSION_BUNDLES.put(XMLBeansFacet.VERSION_2_0, "com.bea.workshop.thirdparty.xmlbeans.v21");
		VERSION_BUNDLES.put(XMLBeansFacet.VERSION_2_1, "com.bea.workshop.thirdparty.xmlbeans.v21");
		VERSION_BUNDLES.put(XMLBeansFacet.VERSION_2_2, "com.bea.workshop.thirdparty.xmlbeans.v22");
	}

	/** Mapping of XMLBeans versions to the names of the jarfile we should return for it. */
	private static final Map<String, Pair<String, String>> VERSION_BUNDLE_PATHS = new HashMap<String, Pair<String, String>>();
	static {
		// Every entry names the same plugin and differs only by jar; it must cover every version
		// getVersionForProject can return, or getClasspathURLsForAdapter dereferences null.
		VERSION_BUNDLE_PATHS.put(XMLBeansFacet.VERSION_2_0, new Pair("com.bea.workshop.xmlbeans.core", "xmlbeansv21.jar"));
		VERSION_BUNDLE_PATHS.put(XMLBeansFacet.VERSION_2_1, new Pair("com.bea.workshop.xmlbeans.core", "xmlbeansv21.jar"));
		VERSION_BUNDLE_PATHS.put(XMLBeansFacet.VERSION_2_2, new Pair("com.bea.workshop.xmlbeans.core", "xmlbeansv22.jar"));
	}
	
	public XMLBeansClassloaderAdapterFactory() {
		super();
	}
	
	@Override
	protected Key getCacheKey(Object adaptableObject, Class adapterType) {
		if(adaptableObject instanceof IProject) {
			// Since the values are keyed off projects, delegates for different projects will not be comparable.
			// We want that to be the case even for different projects that use the same facet.  So map the 
			// multitude of IProjects to the fixed set of 2.1 and 2.2 classloaders by significant identity.
			String version = getVersionForProject( (IProject)adaptableObject );
			// Keying on the version string makes every project of one version share a cache entry.
			// For example, two 2.1 projects get the same key and so one classloader.
			return super.getCacheKey( version, adapterType );			
		} else {
			return super.getCacheKey(adaptableObject, adapterType);
		}
	}
	protected ClassLoader instantiateClassLoader(Object adaptableObject, Class adapterType) {
		if(adaptableObject instanceof IProject) {
			// Only projects get a classloader; any other adaptable gets null.
			return super.instantiateClassLoader(adaptableObject, adapterType);
		}

		// Otherwise no version of XMLBeans should be exported.
		return null;
	}
	// End special caching.
	
	private String getVersionForProject(IProject project) {
		String version = XMLBeansFacet.VERSION_2_2; // default if it isn't a faceted project
		try {
			IFacetedProject fproj = ProjectFacetsManager.create(project);
			// A faceted project without the 2.2 facet version resolves to 2.1, even when the
			// XMLBeans facet is absent altogether. Non-faceted projects and failures resolve to
			// 2.2.
			if(fproj != null && !XMLBeansFacet.is22Installed(project)) {
				version = XMLBeansFacet.VERSION_2_1;
			}
		} catch (CoreException ce) {
			// Bad day.  Default to 2.2 as the latest 
		}
		return version;
	}

	//
	// AbstractClassLoaderAdapterFactory implementation
	//

	protected URL[] getClasspathURLsForAdapter(Object adaptableObject) {
		URL[] urls = new URL[] {  };

		if(adaptableObject instanceof IProject) {
			IProject project = (IProject)adaptableObject;
			String version = getVersionForProject(project);
			Pair<String,String> bundlePath = VERSION_BUNDLE_PATHS.get(version);

			// If the bundle path resolves to null, the empty array from above is returned
			// unchanged.
			URL url = getURLForBundlePath(bundlePath.getFirst(), bundlePath.getSecond());
			if(url != null) { urls = new URL[] { url }; }
		}

		return urls;
	}

	protected ClassLoader getClassLoaderFor(Object adaptableObject) {
		if (adaptableObject instanceof IProject) {
			IProject project = (IProject) adaptableObject;
			String version = getVersionForProject(project);
			String bundleID = VERSION_BUNDLES.get(version);
			Bundle bundle = Platform.getBundle(bundleID);
			try {
				// use the version's SchemaTypeSystem to get the right ClassLoader,
				// but then return the implementation from that bundle's classpath.
				return bundle.loadClass("org.apache.xmlbeans.SchemaTypeSystem").getClassLoader();
			} catch (ClassNotFoundException cnfe) {
				LoggingService.logException( "com.bea.workshop.xmlbeans.core", cnfe );
			}
		}
		return null;
	}

	protected String getImplementationType(String interfaceType) {
		// Unknown interface types map to null.
		return TYPES.get(interfaceType);
	}
}

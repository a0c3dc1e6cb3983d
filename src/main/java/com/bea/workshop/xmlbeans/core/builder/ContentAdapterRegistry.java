package com.bea.workshop.xmlbeans.core.builder;

import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.xmlbeans.core.IContentAdapter;
import com.bea.workshop.xmlbeans.core.XMLBeansBuilderPlugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Maps file extensions to adapters declared on the contentAdapters extension point. Adapters are
 * created on first request and then cached.
 */
public class ContentAdapterRegistry {

	private Map<String, IConfigurationElement> extToConfigElt = new HashMap<String, IConfigurationElement>();
	private Map<String, IContentAdapter> extToAdapter = new HashMap<String, IContentAdapter>();
	
	public ContentAdapterRegistry() {
		// take the snapshot of the available content adapter extensions
		IExtensionRegistry reg = Platform.getExtensionRegistry();
		IExtensionPoint ep = reg.getExtensionPoint("com.bea.workshop.xmlbeans.core.contentAdapters");
		IExtension[] extensions = ep.getExtensions();
		for (int i = 0; i < extensions.length; i++) {
			IExtension ext = extensions[i];
			IConfigurationElement[] ce = ext.getConfigurationElements();
			for (int j = 0; j < ce.length; j++) {
				if(ce[j].getName().equals("adapter")){
					String fileExt = ce[j].getAttribute("fileExtension"); 
					if (fileExt != null){
						// When several adapters declare the same extension, the last one seen in
						// the registry wins.
						this.extToConfigElt.put(fileExt, ce[j]);
					}
				}
			}
		}
	}

	/**
	 * 
	 * @param fileExtension must not have a dot, such as 'xsd', but _not_ '.xsd'
	 * @return The adapter available for the query file extension. Return null if no adapter is available for the extension.
	 */
	public IContentAdapter getAdapterForFileExtension(String fileExtension) {
		
		// get it from the cache if available
		if(extToAdapter.containsKey(fileExtension)) {
			return extToAdapter.get(fileExtension);
		}
		
		// try to instantiate the adapter class if available
		if(extToConfigElt.containsKey(fileExtension)) {
			try {
				// The adapter is instantiated only once per extension. Later calls return the
				// cached instance.
				IContentAdapter extensionInstance = (IContentAdapter)extToConfigElt.get(fileExtension).createExecutableExtension("class");
				extToAdapter.put(fileExtension, extensionInstance);
				return extensionInstance;
			} catch (CoreException e) {
				// remove the element once we know something went wrong.
				extToConfigElt.remove(fileExtension);
				LoggingService.logException(XMLBeansBuilderPlugin.getDefault(), e);
				return null;
			}
		}
		return null;
	}
}

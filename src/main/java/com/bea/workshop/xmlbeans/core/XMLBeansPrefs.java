package com.bea.workshop.xmlbeans.core;

import com.bea.workshop.common.builder.core.BuilderPathPrefs;
import com.bea.workshop.common.util.jdt.ClasspathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaConventions;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Builder preferences for XMLBeans, stored under the PREFS_NODE_IDE node. Adds the generated
 * source root and the generated class root to the shared builder path settings.
 */
public final class XMLBeansPrefs extends BuilderPathPrefs {
	
	// global preferences keys
    public static final String GEN_ROOT_PREF                   = "gen_root";
    /**
     * The concatenation gives ".xbean_src". It is used when GEN_ROOT_PREF is not set.
     */
    public static final String DEFAULT_GEN_ROOT                = "." + "xbean" + "_src";
    /**
     * The concatenation gives ".xbean_bin". getOutputDefault returns it as the default class
     * output root.
     */
    public static final String DEFAULT_GEN_CLASS_ROOT          = "." + "xbean" + "_bin";

	// per project preferences keys
	public static final String SCHEMA_TYPE_NAME_PREF            = "schema-type-name";
	/**
	 * Fallback when no valid type system name can be built from the project name.
	 */
	public static final String DEFAULT_SCHEMA_TYPE_NAME         = "SchemaTypeSystem";
	/**
	 * Suffix appended to the project name, so project "Foo" gives "FooTypeSystem".
	 */
	public static final String SCHEMA_TYPE_NAME                 = "TypeSystem";
	public static final String VALIDATE_SCHEMAS_PREF            = "validate-schemas";
	public static final boolean DEFAULT_VALIDATE_SCHEMAS        = true;
	public static final String URI_RESOLUTION_PREF              = "uri-resolution";
	public static final String NO_DOWNLOAD					    = "no-download";
	public static final String DOWNLOAD_NETWORK_URLS	        = "download-network-urls";
	public static final String WTP_URI_RESOLVER		            = "wtp-uri-resolver";
	public static final String DEFAULT_URI_RESOLUTION           = WTP_URI_RESOLVER;
	public static final String JAVA_VERSION_PREF                = "java-version";
	public static final String DEFAULT_JAVA_VERSION         	= "1.5";
	public static final String UNIQUE_PARTICLE_ATTRIBUTION_PREF = "unique-particle-attribution";
	public static final boolean DEFAULT_UNIQUE_PARTICLE_ATTRIBUTION = true;
	public static final String PARTICLE_VALID_RESTRICTION_PREF  = "particle-valid-restriction";
	public static final boolean DEFAULT_PARTICLE_VALID_RESTRICTION = true;
	public static final String SKIP_ANNOTATIONS_PREF            = "skip-annotations";
	public static final boolean DEFAULT_SKIP_ANNOTATIONS        = false;
	public static final String NAMESPACES_TO_IGNORE_PREF        = "namespaces-to-ignore-dups";
	public static final String SKIP_JAVA_GENERATION_PREF        = "skip-java-generation";
	private static final boolean DEFAULT_SKIP_JAVA_GENERATION   = false;
	// this is not an option exposed in a preferences page.  It is an option that is 
	// expected to be set in the preferences file by an administrator.
	// We use it to control whether or not we include Libraries on the classpath that
	// are supplied by extension points (through providers).
	// In some deployments of the IDE, these libraries may not be desired - in such 
	// instances this property could be set instead of us going into the UI.
	public static final String INCLUDE_CLASSPATH_CONTRIBUTIONS = "include-classpath-contributions";
	public static final boolean DEFAULT_INCLUDE_CLASSPATH_CONTRIBUTIONS = false;
	
	// These are used only to migrate settings to the generate-to-java-src-dir preference.
	public static final String GENERATE_TO_JAVA_SRC_DIR         = "generate-to-java-src-dir";
	public static final boolean DEFAULT_GENERATE_TO_JAVA_SRC_DIR         = true;
	public static final String DEFAULT_CUSTOM_SRC_DIR_NAME = "schemas";
	public static final IPath DEFAULT_CUSTOM_SRC_DIR = new Path(XMLBeansPrefs.DEFAULT_CUSTOM_SRC_DIR_NAME);
	
    // cached preferences
    private IPath genRoot=null;
    /**
     * Filled only by cachePrefs. cachePrefs reads through the getters, which return a non-null
     * cached value unchanged, so once set these paths stay fixed for the life of this object.
     */
    private IPath genClassRoot=null;
    
    // preferences node constant for this plugin
    private static final String PREFS_NODE_IDE = "com.bea.wlw.xmlbeans";
	/**
	 * Builds the project's Java classpath as files, leaving out the generated class root. The
	 * class root is compared as a resolved file-system location, so an entry is skipped only if it
	 * has exactly that absolute path form.
	 */
	public static File[] getClasspath(XMLBeansPrefs prefs) throws JavaModelException {
		IJavaProject jproject = prefs.getJavaProject();		
		List<IPath> paths = ClasspathUtil.createClasspath(jproject);		
		// The gen class root is used here as a full workspace path, with the project name as its
		// first segment.
		IPath xbeanbinPath = jproject.getProject().getWorkspace().getRoot().getFolder(prefs.getGenClassRoot()).getLocation();	
		List<File> cp = new ArrayList<File>();
		for(IPath path:paths) {
			// We never want to include the .xbean_bin folder.
			if(!path.equals(xbeanbinPath)) {
				cp.add(path.toFile());
			}
		}
		return cp.toArray(new File[cp.size()]);
	}
    /**
     * Create a new "builder preferences object"
     * @param scopeContext the scope for this preferences object
     */
	public XMLBeansPrefs(IScopeContext scopeContext) {
		super( PREFS_NODE_IDE, scopeContext);
	}
	
    /**
     * Create a new "builder preferences object" for the given project.
     * @param project the project to which these preferences apply
     */
    public XMLBeansPrefs(IProject project) { 	
    	super(project, PREFS_NODE_IDE);
    } 
    
    /**
     * Boolean form of the migration helper. It delegates with the value's string form, e.g. true
     * becomes "true".
     */
    private static void defaultIfNotSet(ScopedPreferenceStore store, IEclipsePreferences newNode, 
		IEclipsePreferences oldNode, List<String> keys, String prefName, boolean defaultValue) {
		defaultIfNotSet(store, newNode, oldNode, keys, prefName, Boolean.toString(defaultValue));    	
    }    
    
    /**
     * Migration rule: if the old node lacks the key, or holds exactly the default, only the
     * default is registered in the new store. Otherwise the old value is written to the new node
     * and the key is removed from keys. keys is modified in place.
     */
    private static void defaultIfNotSet(ScopedPreferenceStore store, IEclipsePreferences newNode, 
		IEclipsePreferences oldNode, List<String> keys, String prefName, String defaultValue) {
    	// A key stored with its default value is not removed from keys, so the copy loop in the
    	// constructor still sets it.
    	if(!keys.contains(prefName) || defaultValue.equals(oldNode.get(prefName, defaultValue))) {
    		// Not set in the old store - set the default 
    		store.setDefault(prefName, defaultValue);
    	} else {
    		// being set - need to migrate the pref    		
    		newNode.put(prefName, oldNode.get(prefName, defaultValue));
    		keys.remove(prefName);
    	}
    }
    
    /**
     * Create a new XMLBeans preferences object for the given project initialized with default
     * preferences except for settings in the old preferences object which are migrated over.
     */
    public XMLBeansPrefs(IProject project, XMLBeansPrefs oldPrefs) throws BackingStoreException, IllegalStateException {    	
    	// This super constructor takes only a scope, so fProject is assigned here.
    	super(PREFS_NODE_IDE, new ProjectScope(project));
    	this.fProject = project;
    	
		// Old projects may not have the XMLBeans Preferences object if the project contained
		// no XML schemas. To ensure that we get all their old preferences, set their defaults 
		// if they don't already exist.
    	IEclipsePreferences node =  oldPrefs.getPrefsNode();
    	// Mutable copy of the old keys. The defaultIfNotSet calls remove the keys they migrate.
    	List<String> keys = new ArrayList<String>();
    	for(String key:node.keys()) {
    		keys.add(key);
    	}
		// These calls must run before the copy loop below, which relies on migrated keys already
		// being removed.
		defaultIfNotSet(this.fPrefsStore, this.fPrefsNode, node, keys, VALIDATE_SCHEMAS_PREF, DEFAULT_VALIDATE_SCHEMAS);
		defaultIfNotSet(this.fPrefsStore, this.fPrefsNode, node, keys, URI_RESOLUTION_PREF, DEFAULT_URI_RESOLUTION);
		defaultIfNotSet(this.fPrefsStore, this.fPrefsNode, node, keys, JAVA_VERSION_PREF, DEFAULT_JAVA_VERSION);
		defaultIfNotSet(this.fPrefsStore, this.fPrefsNode, node, keys, UNIQUE_PARTICLE_ATTRIBUTION_PREF, DEFAULT_UNIQUE_PARTICLE_ATTRIBUTION);
		defaultIfNotSet(this.fPrefsStore, this.fPrefsNode, node, keys, PARTICLE_VALID_RESTRICTION_PREF, DEFAULT_PARTICLE_VALID_RESTRICTION);
		defaultIfNotSet(this.fPrefsStore, this.fPrefsNode, node, keys, SKIP_ANNOTATIONS_PREF, DEFAULT_SKIP_ANNOTATIONS);    	    	
		defaultIfNotSet(this.fPrefsStore, this.fPrefsNode, node, keys, INCLUDE_CLASSPATH_CONTRIBUTIONS, DEFAULT_INCLUDE_CLASSPATH_CONTRIBUTIONS);

		
		// Keys left here are not in the migrated set, or are migrated keys whose old value equals
		// the default. They are written through the store, not the node.
		for(String key:keys) {
			// copy over all remaining keys.
			this.fPrefsStore.setValue(key, node.get(key, null));
		}    	
    }
    
	public boolean saveSubclassData() {
		return true;
	}

	public void cachePrefs() {
		genRoot = getGenRoot();
		genClassRoot = getGenClassRoot();
	}

	public void loadSubclassData() {
		// do nothing
	}
	
	/** Get the default path for custom source dirs
	 * 
	 * @return default custom source dir path
	 */
	public IPath getDefaultCustomSrcPath() {
		return DEFAULT_CUSTOM_SRC_DIR;
	}

	/** Determine whether the path is one of the source paths in use
	 * as indicated by this builder's preferences.
	 * 
	 * @param path
	 * @return whether the path is a source path used by this preferences
	 */
	public boolean isRootPath(IPath path) {
		// The gen roots count as root paths before any source entry is checked.
		// getSourcePathsInUse may throw IllegalStateException.
		if (path.equals(getGenRoot()) || path.equals(getGenClassRoot())) return true;
		
		List<IClasspathEntry> entries = getSourcePathsInUse();
		for(IClasspathEntry sourcePath:entries) {
			if(sourcePath.getPath().equals(path)) return true;
		}
		return false;
	}

	/** Get the source paths as specified by this builder's preferences
	 * 
	 * @return the source paths to use with this preferences
	 */
	public List<IClasspathEntry> getSourcePathsInUse() throws IllegalStateException {
		if (useJavaSrcPaths()) return getJavaSourcePaths();
		else return getSourcePaths(); 
	}
	
	/**
	 * Anything under the gen class root is reported as off the Java build path, even when it is
	 * also the Java output folder. Everything else is decided by the base class.
	 */
	@Override
	protected boolean isOnJavaBuildPath(IResource r) {
		// see if it's on the xbean_bin first
		// we only want to return true if it is not to be explicitly excluded
		// case: GEN_CLASS_ROOT = Java Output Dir
		if(BuilderPathPrefs.isOnPath(getGenClassRoot(), r.getFullPath()))
		{
			// part of the xsd build path but to be excluded
			return false;
		} else {
			return super.isOnJavaBuildPath(r);
		}
	}	
	/**
	 * A cached value takes precedence over the stored preference.
	 */
	public IPath getGenRoot() {
		if(genRoot!=null) return genRoot;
		return getPathFromPref(GEN_ROOT_PREF, DEFAULT_GEN_ROOT);
	}
	
	protected String getOutputDefault() {
		return DEFAULT_GEN_CLASS_ROOT;
	}
	
	/** Get the relative bin path for classes generated from this builder's preferences
	 * @return the relative bin path for generated classes for this preferences
	 */
	public IPath getGenClassRoot() {
		if(genClassRoot!=null) return genClassRoot;
		// Without a cached value, falls back to the base class's output path, whose default comes
		// from getOutputDefault.
		return getDefaultOutput();
	}	
	
    /**
     * @return  the schema type system name
     * @throws IllegalStateException
     */
    public String getTypeSystemName() throws IllegalStateException
    {
    	// never return null!
        String typeName = fPrefsNode.get(SCHEMA_TYPE_NAME_PREF, null);
        // The computed default is written to the node. Later calls then return the same name even
        // if the project name changes.
        if (typeName == null) {
        	typeName = getDefaultSchemaTypeSystemName(fProject);
        	fPrefsNode.put(SCHEMA_TYPE_NAME_PREF, typeName);
        }		
        return typeName;
    }	

    /** Get the default (non-null) schema type system name
     * @param projectName the name of a project, may be null
     * @return the default schema type system name
     */
    public static String getDefaultSchemaTypeSystemName(String projectName)
    {
        // A null project name goes straight to DEFAULT_SCHEMA_TYPE_NAME.
        if (projectName != null)
        {
            String name = projectName + SCHEMA_TYPE_NAME;
 
            // Checked against Java package-name rules. "my app" fails because of the space and is
            // retried below as "my_appTypeSystem".
            IStatus status = validateSchemaTypeSystemName(name);
            
            if (status.getSeverity() == IStatus.ERROR) {
                StringBuffer sb = new StringBuffer();
                // Only spaces and dots are replaced. Any other illegal character makes the second
                // check fail, and the fixed default is returned.
                for (int i=0; i < projectName.length(); i++) {
                    char c = projectName.charAt(i);
                    
                    if (c == ' ' || c == '.') sb.append('_');
                    else sb.append(c);
                }
                
                name = sb.append(SCHEMA_TYPE_NAME).toString();
                
                status = validateSchemaTypeSystemName(name);
            }
            
            // Only ERROR severity rejects a name. Warnings are accepted.
            if (status.getSeverity() != IStatus.ERROR) return name;           
        }
        
        return DEFAULT_SCHEMA_TYPE_NAME;
    }
    
    /** Get the default schema type system name
     * @param project the project for which to get the default schema type system name, or null if none
     * @return the default schema type system name for the given project
     */
    public static String getDefaultSchemaTypeSystemName(IProject project)
    {
    	if (project != null) return getDefaultSchemaTypeSystemName(project.getName());
    	return getDefaultSchemaTypeSystemName((String) null);
    }

    /**
     * Check to see if a given name could be used as a valid XMLBeans
     * schema type name.  The device used for this is to check it against
     * a Java conventions.
     * 
     * @param name name to check
     *
     * @return IStatus ok if name is a valid schema type name, error if not
     */
    public static IStatus validateSchemaTypeSystemName(String name)
    {
        return JavaConventions.validatePackageName(name);
    }

	/**
	 * Returns the resource path relative to the outermost ancestor that is still on a source path.
	 * With /P/schemas as the source root, /P/schemas/a/b.xsd gives a/b.xsd. Returns null if the
	 * resource is not on a source path.
	 */
	public IPath getPathRelativeToSourcePath(IResource resource) {
    	if (!isOnSourcePath(resource)) return null;
    	IResource node = resource, parent = resource.getParent();
    	
    	while (parent != null) {
    		// node is the outermost ancestor still on the source path. Its segment count is what
    		// gets stripped from the front.
    		if (!isOnSourcePath(parent)) return resource.getFullPath().removeFirstSegments(node.getFullPath().segmentCount());
    		node = parent;
    		parent = parent.getParent();
    	}
    	
    	return null;
	}
	public boolean isSkipJavaGeneration()
	{
		return fPrefsNode.getBoolean( SKIP_JAVA_GENERATION_PREF, DEFAULT_SKIP_JAVA_GENERATION );
	}
	public boolean includeClasspathContributions() {
		// Reads the node directly. A default registered on the store is not seen, and an absent
		// key gives false.
		return fPrefsNode.getBoolean(INCLUDE_CLASSPATH_CONTRIBUTIONS, DEFAULT_INCLUDE_CLASSPATH_CONTRIBUTIONS);
	}
}

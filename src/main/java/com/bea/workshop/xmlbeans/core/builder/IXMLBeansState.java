/*
 * Declares the state an XMLBeans build keeps between runs: flags for config changes and for
 * whether a build has run, the compiled schema type system, the classpath, config and Java inputs,
 * files mapped to content adapters, and generated files and folders, with flush methods to discard
 * them.
 */
package com.bea.workshop.xmlbeans.core.builder;

import com.bea.workshop.common.builder.core.IBuilderState;
import com.bea.workshop.xmlbeans.core.IContentAdapter;
import com.bea.workshop.xmlbeans.core.XMLBeansPrefs;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.jdt.core.JavaModelException;

public interface IXMLBeansState extends IBuilderState, IXMLBeansBuilderConstants {
	
	public void initializeGeneratedFiles(XMLBeansPrefs prefs);
	
    public boolean configChanged();
    
    public void setConfigChanged(boolean configChanged);

    public boolean hasBeenBuilt();
    
    public void setBuilt();

    /**
     * The type system and the loader from getSchemaTypeLoader are typed as Object, so callers cast
     * them to concrete types.
     */
    public Object getSchemaTypeSystem();
    
    public void setSchemaTypeSystem(Object typeSystem);
    
	public File[] resetClasspath(XMLBeansPrefs prefs) throws JavaModelException;
	
	public Object getSchemaTypeLoader(XMLBeansPrefs prefs);
    
    public Map getConfigCache();
    
    public Collection getConfigs();
    
    public Set<IFile> getJavaFileSet();    
    
    public File[] getJavaFiles();
    
    public Map<IFile, IContentAdapter> getAdaptablesMap();
    
    /**
     * Maps each generated file to the Long timestamp given to addGenFile.
     */
    public Map<IFile, Long> getGenFiles();
    
    public void addGenFile(IFile f, Long ts);
        
    public void addFolder(IFolder f);
    
    public Set<IFolder> getFolders();
    
    public void flushGeneratedFiles();
    
    public void flush();
    
    public void flush(boolean force);  
}

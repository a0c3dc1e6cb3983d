package com.bea.workshop.xmlbeans.core.lib;

import com.bea.workshop.xmlbeans.core.IXMLBeansConstants;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Constants related to the XBeans library
 */
public interface IXMLBeansLibConstants extends IXMLBeansConstants
{
    /**
     * The ID of the classpath container for XMLBeans jar files.
     */
    public static final String XBEANS_CONTAINER = "com.bea.workshop.xmlbeans.lib"; //$NON-NLS-1$

    /**
     * The subpath indicating which version of the XBeans container is desired
     */
    public static final String V21_XBEANS_CONTAINER_ID = "version_2_1"; //$NON-NLS-1$
    
    /**
     * The path of the v2.1 XMLBeans container
     */
    public static final IPath V21_XBEANS_CONTAINER = 
        Path.fromPortableString(XBEANS_CONTAINER + "/" + V21_XBEANS_CONTAINER_ID); //$NON-NLS-1$
    
    /**
     * The ID of the third-party bundle containing the XMLBeans libraries
     */
    public static final String V21_XBEANS_BUNDLE_ID =
        "com.bea.workshop.thirdparty.xmlbeans.v21"; //$NON-NLS-1$
        
    /**
     * The name of the xbean jar
     */
    public static final String V21_APACHE_XBEAN_JAR = "xbean.jar"; //$NON-NLS-1$
    
    /**
     * The name of the xbean source zip file
     */
    public static final String V21_APACHE_XBEAN_SRC_ZIP = "xbeansrc.zip"; //$NON-NLS-1$
    
    /**
     * The name of the jsr173 jar
     */
    public static final String V21_JSR173_API_JAR = "jsr173_api.jar"; //$NON-NLS-1$

    /**
     * The subpath of the classpath container for XMLBeans v2.2 jar files.
     */
    public static final String V22_XBEANS_CONTAINER_ID = "version_2_2"; //$NON-NLS-1$
    
    /**
     * The path of the v2.2 XMLBeans container
     */
    public static final IPath V22_XBEANS_CONTAINER = 
        Path.fromPortableString(XBEANS_CONTAINER + "/" + V22_XBEANS_CONTAINER_ID); //$NON-NLS-1$
    
    /**
     * The ID of the third-party bundle containing the XMLBeans libraries
     */
    public static final String V22_XBEANS_BUNDLE_ID =
        "com.bea.workshop.thirdparty.xmlbeans.v22"; //$NON-NLS-1$
        
    /**
     * The name of the xbean jar
     */
    public static final String V22_APACHE_XBEAN_JAR = "xbean.jar"; //$NON-NLS-1$
    
    /**
     * The name of the xbean source zip file
     */
    public static final String V22_APACHE_XBEAN_SRC_ZIP = "xbeansrc.zip"; //$NON-NLS-1$
    
    /**
     * The name of the jsr173 jar
     */
    public static final String V22_JSR173_API_JAR = "jsr173_api.jar"; //$NON-NLS-1$

        
    /**
     * The name of the apache xbeans library
     */
    public static final String APACHE_XBEAN_NAME = "org.apache.xmlbeans"; //$NON-NLS-1$
    
    /**
     * The name of the apache xbean library for the optional package list
     */
    public static final String APACHE_XBEAN_LIB_NAME = "apache_xbean"; //$NON-NLS-1$

    /**
     * The name of the apache xbean for the optional package list
     */
    public static final String APACHE_XBEAN_LIST_NAME = "orgapachexmlbeans"; //$NON-NLS-1$

    /**
     * The Apache XBean specification version
     */
    public static final String APACHE_XBEAN_SPEC_VER = "2.2"; //$NON-NLS-1$
    
    /**
     * The Apache XBean implementation version
     */
    public static final String APACHE_XBEAN_IMPL_VER = "2.2"; //$NON-NLS-1$
    
    /**
     * The name of the jsr173 api
     */
    public static final String JSR173_API_NAME = "jsr173_api"; //$NON-NLS-1$
    
    /**
     * The name of the jsr173 api for the optional package list
     */
    public static final String JSR173_API_LIST_NAME = "jsr173_api"; //$NON-NLS-1$
    
    /**
     * The jsr173 specification version
     */
    public static final String JSR173_API_SPEC_VER = "1.0"; //$NON-NLS-1$
}

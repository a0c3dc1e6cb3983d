package com.bea.workshop.xmlbeans.core.builder;

import com.bea.workshop.xmlbeans.core.IXMLBeansConstants;

/**
 * Builder constants. The file extensions carry no leading dot, matching the keys
 * ContentAdapterRegistry looks up.
 */
public interface IXMLBeansBuilderConstants extends IXMLBeansConstants {
	/**
	 * File extension selector for eligible XMLBeans builder resources
	 */
	public static final String XSD = "xsd";

	/**
	 * File extension selector for a WSDL file.
	 */
	public static final String WSDL = "wsdl";

	/**
	 * File extension selector for eligible XMLBeans builder resources
	 */
	public static final String XSDCONFIG = "xsdconfig";

	/** File extension selector for eligible XMLBeans builder resources
	 * 
	 */
	public static final String JAVA = "java";

	public static final String XMLBEANS_PROBLEM = "com.bea.workshop.xmlbeans.core.problem";
}

/*
 * Declares the factory methods that build the XMLBeans builder's parts: a state object made from
 * preferences, and a full builder, an incremental builder and a filer, each made for a parent
 * XMLBeansBuilder.
 */
package com.bea.workshop.xmlbeans.core.builder;

import com.bea.workshop.common.builder.core.IFullBuilder;
import com.bea.workshop.xmlbeans.core.IXMLBeansDependencyFactory;
import com.bea.workshop.xmlbeans.core.XMLBeansPrefs;

public interface IXMLBeansBuilderDependencyFactory extends IXMLBeansDependencyFactory {
	public IXMLBeansState createXMLBeansState(XMLBeansPrefs prefs);
	public IFullBuilder createXMLBeansFullBuilder(XMLBeansBuilder parentBuilder);
	public IXMLBeansIncrementalBuilder createXMLBeansIncrementalBuilder(XMLBeansBuilder parentBuilder);
	/**
	 * The filer is returned as Object, so callers must cast it to its concrete type.
	 */
	public Object createXMLBeansFiler(XMLBeansBuilder parentBuilder);
}

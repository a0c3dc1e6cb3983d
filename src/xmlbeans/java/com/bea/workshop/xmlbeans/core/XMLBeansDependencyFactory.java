package com.bea.workshop.xmlbeans.core;

/**
 * Entry point of the XMLBeans-version-specific jar for callers that only need the utilities.
 * XMLBeansClassloaderAdapterFactory loads it by name with the XMLBeans version of the project.
 */
public final class XMLBeansDependencyFactory implements IXMLBeansDependencyFactory
{
    public XMLBeansDependencyFactory()
    {
    }

    public IXMLBeansUtil getXMLBeansUtil()
    {
        return new XMLBeansUtil();
    }
}

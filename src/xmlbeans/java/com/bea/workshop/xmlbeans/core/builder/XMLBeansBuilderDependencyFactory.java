package com.bea.workshop.xmlbeans.core.builder;

import com.bea.workshop.common.builder.core.IFullBuilder;
import com.bea.workshop.xmlbeans.core.IXMLBeansUtil;
import com.bea.workshop.xmlbeans.core.XMLBeansPrefs;
import com.bea.workshop.xmlbeans.core.XMLBeansUtil;

/**
 * Creates the builder parts that depend on the XMLBeans version: the state, the full and
 * incremental builders and the filer. XMLBeansClassloaderAdapterFactory loads it by name from the
 * jar built against the project's XMLBeans version.
 */
public final class XMLBeansBuilderDependencyFactory implements IXMLBeansBuilderDependencyFactory
{
    public XMLBeansBuilderDependencyFactory()
    {
    }

    public IXMLBeansState createXMLBeansState( XMLBeansPrefs prefs )
    {
        return new XMLBeansState( prefs );
    }

    public IFullBuilder createXMLBeansFullBuilder( XMLBeansBuilder parentBuilder )
    {
        return new XMLBeansFullBuilder( parentBuilder );
    }

    public IXMLBeansIncrementalBuilder createXMLBeansIncrementalBuilder( XMLBeansBuilder parentBuilder )
    {
        return new XMLBeansIncrementalBuilder( parentBuilder );
    }

    public Object createXMLBeansFiler( XMLBeansBuilder parentBuilder )
    {
        return new XMLBeansFiler( parentBuilder );
    }

    public IXMLBeansUtil getXMLBeansUtil()
    {
        return new XMLBeansUtil();
    }
}

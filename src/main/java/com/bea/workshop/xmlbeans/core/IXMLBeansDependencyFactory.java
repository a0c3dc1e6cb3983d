/*
 * Supplies the IXMLBeansUtil implementation used for XMLBeans operations.
 */
package com.bea.workshop.xmlbeans.core;

public interface IXMLBeansDependencyFactory
{
  public IXMLBeansUtil getXMLBeansUtil();
}

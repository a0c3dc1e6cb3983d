/*
 * Contract for content handlers: build a schema document object from a workspace file, then
 * generate source from it using the project's XMLBeans preferences.
 */
package com.bea.workshop.xmlbeans.core;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public interface IContentAdapter
{
  // Return a SchemaDocument.Schema/Wsdl/etc. xmlObject
  public Object createSchemaDocument( IFile resource, Object schemaTypeSystem, XMLBeansPrefs prefs );

  public void generateSource( IFile resource,
                              Object schemaDocument, Object schemaTypeSystem,
                              XMLBeansPrefs prefs ) throws CoreException;
}

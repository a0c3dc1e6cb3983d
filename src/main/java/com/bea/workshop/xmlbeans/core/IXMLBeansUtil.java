/*
 * Returns XMLBeans objects typed as Object: a project's type system, or options built from
 * preferences.
 */
package com.bea.workshop.xmlbeans.core;

import org.eclipse.core.resources.IProject;

public interface IXMLBeansUtil
{
  Object getSchemaTypeSystem( IProject project );
  Object getSchemaTypeSystemFromClassPath( IProject project );
  Object createXmlOptions( XMLBeansPrefs prefs );
}

/*
 * Collects the generated source root, the generated class root and the schema type name chosen
 * while a facet is installed, first against default-scope preferences. When setProject is called,
 * these values are written into a project preferences object that replaces the default one. The
 * setters must therefore run before setProject, or their values are not saved.
 */
package com.bea.workshop.xmlbeans.core;

import com.bea.workshop.common.util.logging.LoggingService;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.wst.common.project.facet.core.IActionConfigFactory;
import org.osgi.service.prefs.BackingStoreException;

public final class XMLBeansBuilderFacetConfiguration
{
  private XMLBeansPrefs prefs;
  private IPath _genRoot;
  private IPath _genClassRoot;
  private String _schemaTypeName;

  /**
   * Starts with .xbean_src and .xbean_bin as roots and clears the default-scope node so earlier
   * values do not carry over; a failed clear is only logged.
   */
  public XMLBeansBuilderFacetConfiguration()
  {
    _genRoot = Path.fromOSString( ".xbean_src" );
    _genClassRoot = Path.fromOSString( ".xbean_bin" );
    prefs = new XMLBeansPrefs( new DefaultScope() );

    try
    {
      clearPrefs();
    }
    catch( BackingStoreException bse )
    {
      LoggingService.logException( XMLBeansBuilderPlugin.getDefault(), bse );
    }
  }

  private void clearPrefs() throws BackingStoreException
  {
    IEclipsePreferences prefsNode = prefs.getPrefsNode();
    prefsNode.clear();
    prefsNode.flush();
  }

  public synchronized XMLBeansPrefs getXMLBeansPrefs()
  {
    return prefs;
  }

  public synchronized void setProject( final IProject project ) throws BackingStoreException
  {
    if ( prefs != null )
    {
      // The new project prefs are built from the previous ones. The old node then loses its schema
      // type name. The stored roots and the name, or the project's default name when none was set,
      // are written and saved before the swap.
      XMLBeansPrefs newPrefs = new XMLBeansPrefs( project, prefs  );

      // remove the schema type name from the previous preferences node
      prefs.getPrefsNode().remove( "schema-type-name" );

      // explicitly set the gen root and gen class root on the new preferences
      newPrefs.setPrefFromPath( "gen_root", _genRoot );
      newPrefs.setPrefFromPath( "default_output", _genClassRoot );

      // if a schema type name was set use it, otherwise use default
      if ( _schemaTypeName != null )
        newPrefs.getPrefsNode().put( "schema-type-name", _schemaTypeName );
      else
        newPrefs.getPrefsNode().put( "schema-type-name", XMLBeansPrefs.getDefaultSchemaTypeSystemName( project ) );

      newPrefs.save();
      
      prefs = newPrefs;
    }
    else
    {
      prefs = new XMLBeansPrefs( project );
    }
  }

  public void setGenRoot( IPath genRoot )
  {
    _genRoot = genRoot;
  }

  public void setGenClassRoot( IPath genClassRoot )
  {
    _genClassRoot = genClassRoot;
  }

  public void setSchemaTypeName( String schemaTypeName )
  {
    _schemaTypeName = schemaTypeName;
  }
  
  /**
   * Creates a new configuration each time the facet framework calls create.
   */
  public static final class Factory implements IActionConfigFactory
  {
    public Object create()
    {
      return new XMLBeansBuilderFacetConfiguration();
    }
  }
}

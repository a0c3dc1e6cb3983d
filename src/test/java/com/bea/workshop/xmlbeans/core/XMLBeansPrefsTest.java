/*
 * Covers XMLBeansPrefs: deriving a type system name from a project name, the roots and classpath
 * of a project with the builder facet, and copying changed values from an older preference set
 * into a project.
 */
package com.bea.workshop.xmlbeans.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.xmlbeans.host.EclipseHost;

import java.io.File;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.junit.Test;

public class XMLBeansPrefsTest
{
  @Test
  public void defaultTypeSystemNames() throws Exception
  {
    TestHost.boot();
    // Appends TypeSystem, turning spaces and dots into underscores; a name starting with a digit,
    // or a null project, falls back to SchemaTypeSystem.
    assertEquals( "OrdersTypeSystem", XMLBeansPrefs.getDefaultSchemaTypeSystemName( "Orders" ) );
    assertEquals( "my_app_v2TypeSystem", XMLBeansPrefs.getDefaultSchemaTypeSystemName( "my app.v2" ) );
    assertEquals( "SchemaTypeSystem", XMLBeansPrefs.getDefaultSchemaTypeSystemName( "1-bad" ) );
    assertEquals( "SchemaTypeSystem", XMLBeansPrefs.getDefaultSchemaTypeSystemName( (IProject) null ) );
  }

  @Test
  public void pathsOfABuilderProject() throws Exception
  {
    IProject project = TestHost.javaProject( "Paths" );
    EclipseHost.applyFacet( project, "workshop.xmlbeans.builder:2.2" );
    XMLBeansPrefs prefs = new XMLBeansPrefs( project );
    prefs.load();

    assertEquals( "PathsTypeSystem", prefs.getTypeSystemName() );
    // After the stored name is removed, the getter still returns the default and writes it back
    // into the node.
    prefs.getPrefsNode().remove( XMLBeansPrefs.SCHEMA_TYPE_NAME_PREF );
    assertEquals( "PathsTypeSystem", prefs.getTypeSystemName() );
    assertEquals( "PathsTypeSystem", prefs.getPrefsNode().get( XMLBeansPrefs.SCHEMA_TYPE_NAME_PREF, null ) );

    // The generated folders and the schemas source folder count as roots; the Java src folder does
    // not.
    assertTrue( prefs.isRootPath( new Path( "/Paths/.xbean_src" ) ) );
    assertTrue( prefs.isRootPath( new Path( "/Paths/.xbean_bin" ) ) );
    assertTrue( prefs.isRootPath( new Path( "/Paths/schemas" ) ) );
    assertFalse( prefs.isRootPath( new Path( "/Paths/src" ) ) );

    // Paths are relative to the schemas source folder, and files outside it give null.
    assertEquals( new Path( "a/b.xsd" ), prefs.getPathRelativeToSourcePath( project.getFile( "schemas/a/b.xsd" ) ) );
    assertNull( prefs.getPathRelativeToSourcePath( project.getFile( "src/b.xsd" ) ) );

    // The build classpath holds the Java output folder bin but not the generated class folder
    // .xbean_bin.
    List<File> classpath = List.of( XMLBeansPrefs.getClasspath( prefs ) );
    assertTrue( classpath.toString(), classpath.contains( project.getFolder( "bin" ).getLocation().toFile() ) );
    assertFalse( classpath.toString(), classpath.contains( project.getFolder( ".xbean_bin" ).getLocation().toFile() ) );
  }

  @Test
  public void migratingConstructorKeepsChangedValues() throws Exception
  {
    IProject project = TestHost.javaProject( "Migrate" );
    XMLBeansPrefs old = new XMLBeansPrefs( new DefaultScope() );
    // The default scope is shared by the whole JVM, so it is cleared here and again at the end to
    // keep other tests unaffected.
    old.getPrefsNode().clear();
    old.getPrefsNode().putBoolean( XMLBeansPrefs.VALIDATE_SCHEMAS_PREF, false );
    // The Java version is set to the value equal to its default, so it counts as unchanged.
    old.getPrefsNode().put( XMLBeansPrefs.JAVA_VERSION_PREF, XMLBeansPrefs.DEFAULT_JAVA_VERSION );

    XMLBeansPrefs prefs = new XMLBeansPrefs( project, old );
    // Only values that differ from the defaults are copied: validation off is kept, the default
    // Java version is not, and URI resolution was never set.
    assertEquals( "false", prefs.getPrefsNode().get( XMLBeansPrefs.VALIDATE_SCHEMAS_PREF, null ) );
    assertNull( prefs.getPrefsNode().get( XMLBeansPrefs.JAVA_VERSION_PREF, null ) );
    assertNull( prefs.getPrefsNode().get( XMLBeansPrefs.URI_RESOLUTION_PREF, null ) );
    assertEquals( project, prefs.getProject() );
    old.getPrefsNode().clear();
  }
}

/*
 * Checks that JAR packaging settings saved through one JarPrefs load into a new instance and also
 * reach an instance that listens on the same project preference node.
 */
package com.bea.workshop.xmlbeans.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jdt.ui.jarpackager.JarPackageData;
import org.junit.Test;

public class JarPrefsTest
{
  @Test
  public void savedJarSettingsLoadAndReachListeningInstances() throws Exception
  {
    IProject project = TestHost.javaProject( "Jar" );
    // All three instances share this one project node, which is how changes saved by one become
    // visible to the others.
    IEclipsePreferences node = new ProjectScope( project ).getNode( "com.bea.wlw.xmlbeans" );
    JarPrefs listening = new JarPrefs( node, project );
    // A fresh project has no package data, and saving those empty settings still succeeds.
    listening.load();
    assertNull( listening.getJarPackageData() );
    assertTrue( listening.save() );
    // The listener is added only after its own save, so the changes it sees come from the second
    // instance.
    node.addPreferenceChangeListener( listening );

    JarPrefs prefs = new JarPrefs( node, project );
    JarPackageData data = new JarPackageData();
    data.setJarLocation( new Path( "/tmp/xmlbeans-out.jar" ) );
    prefs.setJarPackageData( data );
    prefs.setGenerateJar( true );
    assertTrue( prefs.save() );
    // The package data is written to a file in the project, apart from the preference node.
    assertTrue( project.getFile( JarPrefs.JAR_PACKAGE_DATA_FILE ).exists() );

    JarPrefs loaded = new JarPrefs( node, project );
    loaded.load();
    assertTrue( loaded.generateJar() );
    assertEquals( new Path( "/tmp/xmlbeans-out.jar" ), loaded.getJarPackageData().getJarLocation() );

    // The listening instance is never loaded again, so these values can only have arrived through
    // preference change events.
    assertTrue( listening.generateJar() );
    assertEquals( new Path( "/tmp/xmlbeans-out.jar" ), listening.getJarPackageData().getJarLocation() );
    // Removing the key makes generateJar false again, so an absent key reads as false.
    node.remove( JarPrefs.GENERATE_JAR_PREF );
    assertFalse( listening.generateJar() );
  }
}

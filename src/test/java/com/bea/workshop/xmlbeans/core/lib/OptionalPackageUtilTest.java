/*
 * Checks how OptionalPackageUtil edits the component's META-INF/MANIFEST.MF. Adding packages
 * creates the manifest, appends each list name to Extension-List, and writes per-package
 * attributes prefixed by that name. Adding a package that is already listed takes it out of the
 * caller's list and leaves the manifest unchanged. Removing a package drops its name and
 * attributes and keeps the others.
 */
package com.bea.workshop.xmlbeans.core.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.xmlbeans.core.TestHost;
import com.bea.workshop.xmlbeans.core.lib.OptionalPackageUtil.OptionalPackage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.junit.Test;

public class OptionalPackageUtilTest implements IXMLBeansLibConstants
{
  private static Attributes read( IFile manifest ) throws Exception
  {
    // Refreshing first keeps getContents from failing on a file that is out of sync with the disk.
    manifest.refreshLocal( 0, null );
    try ( InputStream in = manifest.getContents() )
    {
      return new Manifest( in ).getMainAttributes();
    }
  }

  @Test
  public void optionalPackagesAreAddedToAndRemovedFromTheComponentManifest() throws Exception
  {
    IProject project = TestHost.javaProject( "Optional" );
    TestHost.component( project );
    IFile manifest = ComponentCore.createComponent( project ).getRootFolder().getFolder( "META-INF" )
      .getUnderlyingFolder().getFile( new Path( "MANIFEST.MF" ) );
    // No manifest exists yet, so the first add has to create it.
    assertFalse( manifest.exists() );

    List<OptionalPackage> pkgs = new ArrayList<OptionalPackage>( List.of(
      new OptionalPackage( APACHE_XBEAN_LIB_NAME, APACHE_XBEAN_NAME, APACHE_XBEAN_SPEC_VER ),
      new OptionalPackage( JSR173_API_LIST_NAME, JSR173_API_NAME, null ) ) );
    OptionalPackageUtil.addOptionalPackagesToManifest( project, pkgs );
    Attributes attributes = read( manifest );
    // Extension-List holds the list names separated by spaces, in the order the packages were
    // given.
    assertEquals( "apache_xbean jsr173_api", attributes.getValue( Attributes.Name.EXTENSION_LIST ).trim() );
    assertEquals( APACHE_XBEAN_NAME, attributes.getValue( "apache_xbean-Extension-Name" ) );
    assertEquals( APACHE_XBEAN_SPEC_VER, attributes.getValue( "apache_xbean-Specification-Version" ) );
    // A package with a null specification version gets no Specification-Version attribute.
    assertNull( attributes.getValue( "jsr173_api-Specification-Version" ) );

    List<OptionalPackage> again = new ArrayList<OptionalPackage>( List.of(
      new OptionalPackage( JSR173_API_LIST_NAME, JSR173_API_NAME, JSR173_API_SPEC_VER ) ) );
    OptionalPackageUtil.addOptionalPackagesToManifest( project, again );
    // jsr173_api is already listed, so it is removed from the list passed in, and the new
    // specification version is not written.
    assertTrue( again.isEmpty() );
    assertNull( read( manifest ).getValue( "jsr173_api-Specification-Version" ) );

    // Removing apache_xbean leaves only jsr173_api in Extension-List and deletes the
    // apache_xbean-prefixed attributes.
    OptionalPackageUtil.removeOptionalPackagesFromManifest( project, List.of( pkgs.get( 0 ) ) );
    attributes = read( manifest );
    assertEquals( "jsr173_api", attributes.getValue( Attributes.Name.EXTENSION_LIST ).trim() );
    assertNull( attributes.getValue( "apache_xbean-Extension-Name" ) );
    assertEquals( JSR173_API_NAME, attributes.getValue( "jsr173_api-Extension-Name" ) );
  }
}

/*
 * Checks how the XMLBeans facet queries and the adapter factories follow the facet versions
 * installed on a project. A plain Java project reports no facet yet maps to the 2.2 library
 * bundle. A project with library facet 2.1 and builder facet 2.2 reports 2.1 only and its 2.1
 * bundle. Each project's factories come from the jar of its version.
 */
package com.bea.workshop.xmlbeans.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.common.util.wtp.FacetedProjectMetadata;
import com.bea.workshop.xmlbeans.core.builder.IXMLBeansBuilderDependencyFactory;
import com.bea.workshop.xmlbeans.host.EclipseHost;

import org.eclipse.core.resources.IProject;
import org.junit.Test;

public class FacetQueriesTest
{
  /**
   * The path of the jar or folder that loaded the object's class, used to tell which versioned jar
   * supplied a factory.
   */
  private static String jarOf( Object factory )
  {
    return factory.getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
  }

  @Test
  public void facetQueriesAndVersionedDependencyFactories() throws Exception
  {
    IProject plain = TestHost.javaProject( "QueryPlain" );
    assertFalse( XMLBeansFacet.isInstalled( plain ) );
    assertEquals( "com.bea.workshop.thirdparty.xmlbeans.v22", XMLBeansFacet.getLibraryBundleID( plain ) );

    IProject p21 = TestHost.javaProject( "Query21" );
    EclipseHost.applyFacet( p21, "workshop.xmlbeans:2.1" );
    // The builder facet is at 2.2 while the library facet is at 2.1, so the checks below must tell
    // the two facets apart.
    EclipseHost.applyFacet( p21, "workshop.xmlbeans.builder:2.2" );
    assertTrue( XMLBeansFacet.isInstalled( p21 ) && XMLBeansFacet.is21Installed( p21 ) );
    assertFalse( XMLBeansFacet.is22Installed( p21 ) || XMLBeansFacet.is20Installed( p21 ) );
    assertTrue( XMLBeansBuilderFacet.isInstalled( p21 ) );
    assertEquals( "com.bea.workshop.thirdparty.xmlbeans.v21", XMLBeansFacet.getLibraryBundleID( p21 ) );
    // Exactly one installed facet must match builder version 2.2, and none may match 2.0.
    int builders = 0;
    for ( FacetedProjectMetadata.InstalledFacet facet : new FacetedProjectMetadata( p21 ).getInstalledFacets() )
    {
      if ( XMLBeansBuilderFacet.checkFacetVersion( facet, XMLBeansBuilderFacet.VERSION_2_2 ) )
        builders++;
      assertFalse( XMLBeansBuilderFacet.checkFacetVersion( facet, XMLBeansBuilderFacet.VERSION_2_0 ) );
    }
    assertEquals( 1, builders );

    IProject p22 = TestHost.javaProject( "Query22" );
    EclipseHost.applyFacet( p22, "workshop.xmlbeans:2.2" );
    assertEquals( "com.bea.workshop.thirdparty.xmlbeans.v22", XMLBeansFacet.getLibraryBundleID( p22 ) );

    Object factory21 = p21.getAdapter( IXMLBeansBuilderDependencyFactory.class );
    Object factory22 = p22.getAdapter( IXMLBeansBuilderDependencyFactory.class );
    assertTrue( jarOf( factory21 ), jarOf( factory21 ).endsWith( "/xmlbeansv21.jar" ) );
    assertTrue( jarOf( factory22 ), jarOf( factory22 ).endsWith( "/xmlbeansv22.jar" ) );
    // A project without the facet gets the very instance the 2.2 project gets, so the 2.2 factory
    // is both the default and shared.
    assertSame( factory22, plain.getAdapter( IXMLBeansBuilderDependencyFactory.class ) );
    Object util = p22.getAdapter( IXMLBeansDependencyFactory.class );
    // The two factory interfaces give different objects, though both come from the 2.2 jar.
    assertNotSame( factory22, util );
    assertTrue( jarOf( util ).endsWith( "/xmlbeansv22.jar" ) );
  }
}

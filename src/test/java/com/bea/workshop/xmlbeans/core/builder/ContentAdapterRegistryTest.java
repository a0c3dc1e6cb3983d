/*
 * Checks that the registry finds a contributed adapter by its bare file extension and returns the
 * same cached instance on a second lookup. An unregistered extension gives null, and so does the
 * registered extension with a leading dot.
 */
package com.bea.workshop.xmlbeans.core.builder;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.xmlbeans.core.IContentAdapter;
import com.bea.workshop.xmlbeans.core.TestContentAdapter;
import com.bea.workshop.xmlbeans.core.TestHost;

import org.junit.Test;

public class ContentAdapterRegistryTest
{
  @Test
  public void contributedAdaptersAreFoundByExtensionAndCached() throws Exception
  {
    // The test host is booted first so that contributed adapters can be found.
    TestHost.boot();
    ContentAdapterRegistry registry = new ContentAdapterRegistry();
    IContentAdapter adapter = registry.getAdapterForFileExtension( TestContentAdapter.EXTENSION );
    assertTrue( adapter instanceof TestContentAdapter );
    assertSame( adapter, registry.getAdapterForFileExtension( TestContentAdapter.EXTENSION ) );
    assertNull( registry.getAdapterForFileExtension( "xsd" ) );
    assertNull( registry.getAdapterForFileExtension( "." + TestContentAdapter.EXTENSION ) );
  }
}

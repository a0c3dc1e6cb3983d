/*
 * Runs the XMLBeans builder end to end on real Eclipse projects. builtProject creates a Java
 * project, applies the builder facet, writes two schemas and builds them; a.xsd sits one folder
 * down and imports b.xsd through a relative path. Each test then edits schema files, rebuilds
 * through build, and inspects the outcome in three ways: generated lists the derived files under
 * .xbean_src and .xbean_bin, problems collects XMLBeans problem markers, and the plugin returns
 * the type system. The type system is handled as a plain Object and queried by reflection.
 */
package com.bea.workshop.xmlbeans.core.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.xmlbeans.core.ITypeSystemChangeListener;
import com.bea.workshop.xmlbeans.core.TestContentAdapter;
import com.bea.workshop.xmlbeans.core.TestHost;
import com.bea.workshop.xmlbeans.core.XMLBeansBuilderPlugin;
import com.bea.workshop.xmlbeans.host.EclipseHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.junit.Test;

public class BuildTest
{
  static final String B_XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:b'>\n"
    + "<xs:element name='item' type='xs:string'/>\n%s</xs:schema>";
  /**
   * The import names 'b.xsd' as its location. Callers replace this with '../b.xsd' because a.xsd
   * is written into schemas/a/, one folder below b.xsd. Later equality checks compare against the
   * replaced text, not against this constant.
   */
  static final String A_XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:b='urn:b' targetNamespace='urn:a'>\n"
    + "<xs:import namespace='urn:b' schemaLocation='b.xsd'/>\n"
    + "<xs:element name='order'><xs:complexType><xs:sequence><xs:element ref='b:item'/></xs:sequence></xs:complexType></xs:element>\n"
    + "</xs:schema>";

  /** A project with the builder facet and the two schemas, built. */
  static IProject builtProject( String name ) throws Exception
  {
    IProject project = TestHost.javaProject( name );
    // The facet is applied before any schema is written, so the build that follows has its
    // generated folders and builder in place.
    EclipseHost.applyFacet( project, "workshop.xmlbeans.builder:2.2" );
    TestHost.write( project, "schemas/b.xsd", String.format( B_XSD, "" ) );
    TestHost.write( project, "schemas/a/a.xsd", A_XSD.replace( "b.xsd", "../b.xsd" ) );
    build( project );
    return project;
  }

  static void build( IProject project ) throws Exception
  {
    // The null progress monitor is allowed by the resources API. Tests that need a full or clean
    // build call project.build themselves instead of this method.
    project.build( IncrementalProjectBuilder.INCREMENTAL_BUILD, null );
  }

  /** The derived files under the generated folders. */
  static Set<String> generated( IProject project ) throws Exception
  {
    // The TreeSet keeps the paths sorted, so assertion messages that print files.toString() list
    // them in a fixed order.
    final Set<String> files = new TreeSet<String>();
    for ( String root : new String[] { ".xbean_src", ".xbean_bin" } )
    {
      // IResource.accept throws a CoreException for a resource that does not exist, so a missing
      // folder is skipped and adds nothing.
      if ( !project.getFolder( root ).exists() )
        continue;
      project.getFolder( root ).accept( new IResourceVisitor()
      {
        public boolean visit( IResource resource )
        {
          // Only derived files are counted. Paths are project-relative, for example
          // ".xbean_src/b/ItemDocument.java".
          if ( resource.getType() == IResource.FILE && resource.isDerived() )
            files.add( resource.getProjectRelativePath().toString() );
          // Returning true lets the visitor descend into every subfolder.
          return true;
        }
      } );
    }
    return files;
  }

  static IMarker[] problems( IResource resource ) throws Exception
  {
    // Passing true includes subtypes of the marker type. DEPTH_INFINITE covers markers on the
    // resource and on everything below it, so a call on the project also finds markers placed on
    // schema files.
    return resource.findMarkers( IXMLBeansBuilderConstants.XMLBEANS_PROBLEM, true, IResource.DEPTH_INFINITE );
  }

  /** The file that the source name of the type system's global element resolves to, as text. */
  static String sourceOf( Object sts, IProject project, String namespace, String name ) throws Exception
  {
    // The element named by namespace and local name must exist; otherwise element is null and the
    // next reflective call throws a NullPointerException.
    Object element = sts.getClass().getMethod( "findElement", QName.class ).invoke( sts, new QName( namespace, name ) );
    String sourceName = (String) element.getClass().getMethod( "getSourceName" ).invoke( element );
    IFile file = XMLBeansBuilderPlugin.fileFromSourceName( sourceName, project );
    // If the source name maps to no workspace file, the raw name is returned, so an equality check
    // fails and shows that name instead of throwing. The file is decoded as UTF-8.
    return file == null ? sourceName : new String( file.getContents().readAllBytes(), "UTF-8" );
  }

  @Test
  public void fullBuildCompilesImportingSchemasAndTellsListeners() throws Exception
  {
    // told records, in order, each project that the listener is told about.
    final List<IProject> told = new ArrayList<IProject>();
    ITypeSystemChangeListener listener = new ITypeSystemChangeListener()
    {
      public void typeSystemChanged( IProject project )
      {
        told.add( project );
      }
    };
    XMLBeansBuilderPlugin.getDefault().addTypeSystemChangeListener( listener );
    IProject project = builtProject( "Build" );
    XMLBeansBuilderPlugin.getDefault().removeTypeSystemChangeListener( listener );

    Set<String> files = generated( project );
    assertTrue( files.toString(), files.contains( ".xbean_src/a/OrderDocument.java" ) );
    assertTrue( files.toString(), files.contains( ".xbean_src/b/ItemDocument.java" ) );
    // The system folder takes its name from the project: project "Build" gives BuildTypeSystem.
    assertTrue( files.toString(), files.contains( ".xbean_bin/schemaorg_apache_xmlbeans/system/BuildTypeSystem/index.xsb" ) );
    assertEquals( 0, problems( project ).length );
    // Exactly one notification, naming this project, came from the first build, which ran while
    // the listener was registered.
    assertEquals( List.of( project ), told );
    build( project );
    assertEquals( 1, told.size() );

    XMLBeansBuilder builder = XMLBeansBuilder.getBuilder( project );
    // assertSame checks that the plugin returns the builder's own preferences object.
    assertSame( builder.getPrefs(), XMLBeansBuilderPlugin.getDefault().getPreferences( project ) );
    Object sts = XMLBeansBuilderPlugin.getDefault().getSchemaTypeSystem( project );
    assertSame( ( (IXMLBeansState) builder.getState() ).getSchemaTypeSystem(), sts );
    // The source name recorded for the order element leads back to a.xsd, whose text still carries
    // the '../b.xsd' location.
    assertEquals( A_XSD.replace( "b.xsd", "../b.xsd" ), sourceOf( sts, project, "urn:a", "order" ) );

    // As after a restart: no builder holds the type system, so it is read from .xbean_bin.
    XMLBeansBuilder.removeBuilder( project );
    // With no builder registered, the plugin has no preferences for the project and returns null.
    assertNull( XMLBeansBuilderPlugin.getDefault().getPreferences( project ) );
    Object loaded = XMLBeansBuilderPlugin.getDefault().getSchemaTypeSystem( project );
    // The name shows that the loaded system is the compiled BuildTypeSystem from .xbean_bin.
    assertEquals( "schemaorg_apache_xmlbeans.system.BuildTypeSystem", loaded.getClass().getMethod( "getName" ).invoke( loaded ) );
    assertEquals( String.format( B_XSD, "" ), sourceOf( loaded, project, "urn:b", "item" ) );
    // The same builder instance is registered again, so its state is available to later calls on
    // this project.
    XMLBeansBuilder.addBuilder( project, builder );
  }

  @Test
  public void schemaErrorIsMarkedOnItsFileAndLine() throws Exception
  {
    IProject project = builtProject( "Broken" );
    IFile b = TestHost.write( project, "schemas/b.xsd", String.format( B_XSD, "<xs:element name='bad' type='missing'/>\n" ) );
    build( project );
    IMarker[] markers = problems( project );
    // The single marker goes on b.xsd, where the error is, and not on a.xsd, which imports b.xsd.
    assertEquals( 1, markers.length );
    assertEquals( b, markers[0].getResource() );
    // The default of -1 makes a missing line or severity attribute fail the check.
    assertEquals( 3, markers[0].getAttribute( IMarker.LINE_NUMBER, -1 ) );
    assertEquals( IMarker.SEVERITY_ERROR, markers[0].getAttribute( IMarker.SEVERITY, -1 ) );

    // Writing the valid schema back and rebuilding must clear the marker left by the failed build.
    TestHost.write( project, "schemas/b.xsd", String.format( B_XSD, "" ) );
    build( project );
    assertEquals( 0, problems( project ).length );
  }

  @Test
  public void incrementalBuildsFollowTheSchemas() throws Exception
  {
    IProject project = builtProject( "Incremental" );
    // Adding the 'extra' element gives b/ExtraDocument.java; the package b comes from the
    // namespace urn:b.
    TestHost.write( project, "schemas/b.xsd", String.format( B_XSD, "<xs:element name='extra' type='xs:int'/>\n" ) );
    build( project );
    assertTrue( generated( project ).contains( ".xbean_src/b/ExtraDocument.java" ) );

    TestHost.write( project, "schemas/b.xsd", String.format( B_XSD, "" ) );
    build( project );
    // Removing the element again also deletes its generated source, while ItemDocument.java stays.
    assertFalse( generated( project ).contains( ".xbean_src/b/ExtraDocument.java" ) );
    assertTrue( generated( project ).contains( ".xbean_src/b/ItemDocument.java" ) );

    IFile order = project.getFile( ".xbean_src/a/OrderDocument.java" );
    long stamp = order.getModificationStamp();
    Object sts = XMLBeansBuilderPlugin.getDefault().getSchemaTypeSystem( project );
    // Neither a text file in the schemas folder nor a Java source counts as a schema change, so
    // this build must keep the same type system object and must not rewrite OrderDocument.java,
    // whose modification stamp stays the same.
    TestHost.write( project, "schemas/notes.txt", "not a schema" );
    TestHost.write( project, "src/Main.java", "class Main {}" );
    build( project );
    assertSame( sts, XMLBeansBuilderPlugin.getDefault().getSchemaTypeSystem( project ) );
    assertEquals( stamp, order.getModificationStamp() );
  }

  @Test
  public void cleanRemovesGeneratedFilesAndProblems() throws Exception
  {
    IProject project = builtProject( "Clean" );
    // The marker is made by hand on b.xsd, so this checks that a clean build removes problem
    // markers it did not create itself.
    XMLBeansBuilder.createMarker( project.getFile( "schemas/b.xsd" ), "stale", 1, IMarker.SEVERITY_ERROR );
    project.build( IncrementalProjectBuilder.CLEAN_BUILD, null );
    // The derived-file listing is empty afterwards.
    assertEquals( Set.of(), generated( project ) );
    assertEquals( 0, problems( project ).length );
    // A clean build deletes the contents but keeps the folder. generated skips missing folders, so
    // this needs its own check.
    assertTrue( project.getFolder( ".xbean_src" ).exists() );
  }

  @Test
  public void contentAdapterFilesJoinTheTypeSystem() throws Exception
  {
    IProject project = builtProject( "Adapted" );
    // The file carries the test adapter's extension but holds plain schema text, which the adapter
    // passes on to the build.
    IFile text = TestHost.write( project, "schemas/c." + TestContentAdapter.EXTENSION,
      "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:c'><xs:element name='note' type='xs:string'/></xs:schema>" );
    build( project );
    assertTrue( generated( project ).toString(), generated( project ).contains( ".xbean_src/c/NoteDocument.java" ) );
    // The adapter's generated list shows that the build handed it this file.
    assertTrue( TestContentAdapter.generated.contains( text ) );

    // A WSDL document from the adapter: its schema joins; the adapter is handed the last type system.
    Object sts = XMLBeansBuilderPlugin.getDefault().getSchemaTypeSystem( project );
    TestHost.write( project, "schemas/d." + TestContentAdapter.EXTENSION,
      "<definitions xmlns='http://www.apache.org/internal/xmlbeans/wsdlsubst'><types>"
      + "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:d'><xs:element name='memo' type='xs:string'/></xs:schema>"
      + "</types></definitions>" );
    build( project );
    assertTrue( generated( project ).toString(), generated( project ).contains( ".xbean_src/d/MemoDocument.java" ) );
    // sts was read before the second build, so assertSame shows the adapter received the type
    // system of the previous build.
    assertSame( sts, TestContentAdapter.typeSystem );
  }

  @Test
  public void wsdlTypesConfigPackagesAndSkippedJava() throws Exception
  {
    IProject project = builtProject( "Wsdl" );
    // Only the schema inside the WSDL types section is compiled: urn:w gives the package w.
    TestHost.write( project, "schemas/w.wsdl", "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/'><types>"
      + "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:w'><xs:element name='ping' type='xs:string'/></xs:schema>"
      + "</types></definitions>" );
    // The xsdconfig maps namespace urn:b to com.example.b, so ItemDocument moves from b/ to
    // com/example/b/.
    TestHost.write( project, "schemas/c.xsdconfig", "<xb:config xmlns:xb='http://xml.apache.org/xmlbeans/2004/02/xbean/config'>"
      + "<xb:namespace uri='urn:b'><xb:package>com.example.b</xb:package></xb:namespace></xb:config>" );
    build( project );
    Set<String> files = generated( project );
    assertTrue( files.toString(), files.contains( ".xbean_src/w/PingDocument.java" ) );
    assertTrue( files.toString(), files.contains( ".xbean_src/com/example/b/ItemDocument.java" ) );
    assertFalse( files.toString(), files.contains( ".xbean_src/b/ItemDocument.java" ) );

    // The flag is written straight into the builder's project preference node.
    XMLBeansBuilder.getBuilder( project ).getPrefs().getPrefsNode().putBoolean( "skip-java-generation", true );
    // A full build makes the new flag take effect without any schema edit.
    project.build( IncrementalProjectBuilder.FULL_BUILD, null );
    files = generated( project );
    // No derived .java file remains, but the compiled type system index is still written, named
    // after the "Wsdl" project.
    assertFalse( files.toString(), files.toString().contains( ".java" ) );
    assertTrue( files.toString(), files.contains( ".xbean_bin/schemaorg_apache_xmlbeans/system/WsdlTypeSystem/index.xsb" ) );
  }
}

/*
 * Boots an in-process Equinox platform on one workspace and drives a project through it the way
 * the IDE would. boot must run first, because every other public method reaches the workspace
 * through ResourcesPlugin. boot finds bundles by the symbolic name in their manifests, hands them
 * to EclipseStarter, starts the needed ones in order and turns auto-building off. main then opens
 * or creates the Java project, refreshes it, applies each facet argument in turn, builds once,
 * prints the result and saves the workspace. The running platform is held in one static field that
 * every caller in the JVM shares.
 */
package com.bea.workshop.xmlbeans.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The headless Eclipse 3.3 host: Equinox with the platform, JDT and WTP bundles found on the class
 * path, the plug-in and the stand-in bundles of the bundles folder (system property
 * xmlbeans.bundles, target/bundles by default), all in this JVM. Every class comes from the
 * application class path; the bundles give the registry contributions and activators.
 * <p>
 * As a program it works on one project of a workspace as the IDE would:
 * <code>EclipseHost WORKSPACE PROJECT [FACET:VERSION | -FACET ...]</code>
 */
public final class EclipseHost
{
  /** Bundles to install, in the order they are started. */
  private static final String[] STARTED = {
    "org.eclipse.equinox.common", "org.eclipse.equinox.registry", "org.eclipse.equinox.preferences",
    "org.eclipse.core.jobs", "org.eclipse.core.contenttype", "org.eclipse.core.runtime",
    "org.eclipse.equinox.app", "org.eclipse.core.filesystem", "org.eclipse.core.resources",
    "org.eclipse.core.expressions", "org.eclipse.core.runtime.compatibility", "org.eclipse.jdt.core",
    "org.eclipse.team.core", "org.eclipse.emf.common", "org.eclipse.emf.ecore", "org.eclipse.emf.ecore.xmi",
    "org.eclipse.emf.edit", "org.eclipse.jem.util", "org.eclipse.wst.common.uriresolver",
    "org.eclipse.wst.common.environment", "org.eclipse.wst.common.frameworks", "org.eclipse.wst.common.emf",
    "org.eclipse.wst.common.emfworkbench.integration", "org.eclipse.wst.validation",
    "org.eclipse.wst.common.project.facet.core", "org.eclipse.wst.common.modulecore",
    "com.bea.workshop.common", "com.bea.workshop.xmlbeans.core" };

  /** Bundles to install that nothing needs started. */
  private static final String[] RESOLVED = {
    "org.eclipse.osgi.util", "org.eclipse.osgi.services", "org.eclipse.core.runtime.compatibility.auth",
    "org.eclipse.update.configurator", "org.eclipse.core.commands", "org.eclipse.text", "com.ibm.icu",
    "com.bea.workshop.thirdparty.xmlbeans.v21", "com.bea.workshop.thirdparty.xmlbeans.v22" };

  /**
   * Marker type read by print; findMarkers is called with subtypes included, so markers of derived
   * types are listed too.
   */
  private static final String XMLBEANS_PROBLEM = "com.bea.workshop.xmlbeans.core.problem";

  /**
   * Set only at the end of a successful boot, so a boot that throws leaves it null and the next
   * call runs the whole start-up again.
   */
  private static BundleContext context;

  private EclipseHost()
  {
  }

  /**
   * Starts the platform once per JVM on the workspace folder, with auto-building off so that
   * builds run when asked for.
   */
  public static synchronized BundleContext boot( File workspace ) throws Exception
  {
    // Later calls return the first context and ignore their workspace argument, since the platform
    // is already bound to the first folder.
    if ( context != null )
      return context;
    Map<String, String> bundles = findBundles();
    Map<String, String> props = new HashMap<String, String>();
    // The Java profile is looked up as a class path resource beside EclipseStarter; without it
    // getResource gives null and boot fails here.
    props.put( "osgi.java.profile", EclipseStarter.class.getResource( "/JavaSE-1.6.profile" ).toExternalForm() );
    props.put( "osgi.parentClassloader", "app" );
    // With parentClassloader set to app, delegating every package makes bundles load all classes
    // from the application class path, as the class comment describes.
    props.put( "org.osgi.framework.bootdelegation", "*" );
    // Install and configuration areas live under the workspace's .metadata, so each workspace
    // keeps its own framework state.
    File config = new File( workspace.getAbsoluteFile(), ".metadata/.host" );
    props.put( "osgi.install.area", config.toURI().toString() );
    props.put( "osgi.configuration.area", new File( config, "configuration" ).toURI().toString() );
    props.put( "osgi.instance.area", workspace.getAbsoluteFile().toURI().toString() );
    // osgi.clean discards cached framework state at start-up; noShutdown keeps the framework
    // running after startup returns; ignoreApp keeps Equinox from launching an application.
    props.put( "osgi.clean", "true" );
    props.put( "osgi.noShutdown", "true" );
    props.put( "eclipse.ignoreApp", "true" );
    StringBuilder list = new StringBuilder();
    for ( String name : concat( STARTED, RESOLVED ) )
    {
      // Every bundle is checked before the framework starts, so a missing one fails with its name
      // rather than later as an unresolved dependency.
      if ( bundles.get( name ) == null )
        throw new IllegalStateException( "Bundle " + name + " not found on the class path or in the bundles folder" );
      // The reference:file: form makes Equinox use each jar or folder where it lies instead of
      // copying it, and entries are comma-separated.
      list.append( list.length() > 0 ? "," : "" ).append( "reference:file:" ).append( bundles.get( name ) ).append( "@4" );
    }
    props.put( "osgi.bundles", list.toString() );
    System.setProperty( "eclipse.registry.nulltoken", "true" );
    EclipseStarter.setInitialProperties( props );
    BundleContext ctx = EclipseStarter.startup( new String[0], null );
    Map<String, Bundle> installed = new HashMap<String, Bundle>();
    // Maps symbolic names to installed bundles so that STARTED can be started in its declared
    // order; RESOLVED bundles are installed but never started here.
    for ( Bundle bundle : ctx.getBundles() )
      installed.put( bundle.getSymbolicName(), bundle );
    for ( String name : STARTED )
      installed.get( name ).start();
    // The workspace can only be reached after org.eclipse.core.resources has started in the loop
    // above.
    IWorkspace ws = ResourcesPlugin.getWorkspace();
    IWorkspaceDescription description = ws.getDescription();
    // With auto-building off, resource changes trigger no builds; main and the tests call build
    // explicitly.
    description.setAutoBuilding( false );
    ws.setDescription( description );
    context = ctx;
    return ctx;
  }

  /**
   * Copies into an ArrayList because List.of returns an unmodifiable list that addAll would
   * reject; List.of also throws on a null element.
   */
  private static List<String> concat( String[] a, String[] b )
  {
    List<String> all = new ArrayList<String>( List.of( a ) );
    all.addAll( List.of( b ) );
    return all;
  }

  /** Symbolic names to locations: jars of the class path, then folders of the bundles folder. */
  private static Map<String, String> findBundles() throws IOException
  {
    // Later finds overwrite earlier ones, so a bundle folder overrides a class path jar with the
    // same symbolic name, and a later class path jar overrides an earlier one.
    Map<String, String> bundles = new HashMap<String, String>();
    for ( String entry : System.getProperty( "java.class.path" ).split( File.pathSeparator ) )
    {
      File file = new File( entry );
      // Only existing files ending in .jar count; class path directories and missing entries are
      // skipped.
      if ( !file.isFile() || !entry.endsWith( ".jar" ) )
        continue;
      try ( JarFile jar = new JarFile( file ) )
      {
        Manifest manifest = jar.getManifest();
        if ( manifest != null )
          put( bundles, manifest, file );
      }
    }
    File folder = new File( System.getProperty( "xmlbeans.bundles", "target/bundles" ) );
    File[] children = folder.listFiles();
    // listFiles gives null when the folder is missing or is not a directory; the empty array makes
    // that case add nothing.
    for ( File child : children != null ? children : new File[0] )
    {
      // Only children holding META-INF/MANIFEST.MF count, so plain files and other folders in the
      // bundles folder are skipped.
      File mf = new File( child, "META-INF/MANIFEST.MF" );
      if ( mf.isFile() )
      {
        try ( InputStream in = new FileInputStream( mf ) )
        {
          put( bundles, new Manifest( in ), child );
        }
      }
    }
    return bundles;
  }

  private static void put( Map<String, String> bundles, Manifest manifest, File location )
  {
    // Manifests without Bundle-SymbolicName are ignored, which drops ordinary jars on the class
    // path.
    String name = manifest.getMainAttributes().getValue( "Bundle-SymbolicName" );
    if ( name != null )
      bundles.put( name.split( ";" )[0].trim(), location.getAbsolutePath() );
  }

  /**
   * Opens the project, creating it first as a Java project with a src folder and Java 5
   * compliance when it does not exist.
   */
  public static IProject openJavaProject( String name ) throws CoreException
  {
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject( name );
    // An existing project is only opened; its natures, options and classpath are left as they are.
    if ( project.exists() )
    {
      project.open( null );
      return project;
    }
    project.create( null );
    project.open( null );
    IProjectDescription description = project.getDescription();
    // Replaces all natures with the Java nature; setting it through the description lets JDT
    // configure the project, which puts the Java builder in the build spec.
    description.setNatureIds( new String[] { JavaCore.NATURE_ID } );
    project.setDescription( description, null );
    IFolder src = project.getFolder( "src" );
    src.create( true, true, null );
    IJavaProject javaProject = JavaCore.create( project );
    javaProject.setOption( JavaCore.COMPILER_COMPLIANCE, "1.5" );
    javaProject.setOption( JavaCore.COMPILER_SOURCE, "1.5" );
    javaProject.setOption( JavaCore.COMPILER_CODEGEN_TARGET_PLATFORM, "1.5" );
    // The raw classpath is just the src folder, with no JRE container, and the output folder is
    // bin under the project.
    javaProject.setRawClasspath( new IClasspathEntry[] { JavaCore.newSourceEntry( src.getFullPath() ) },
                                 project.getFullPath().append( "bin" ), null );
    return project;
  }

  /**
   * FACET:VERSION installs the facet, or changes its version when another one is installed;
   * -FACET uninstalls it. Runs through WTP's faceted project, as Project > Properties does.
   */
  public static void applyFacet( IProject project, String spec ) throws CoreException
  {
    // Passing true converts a plain project into a faceted one if needed.
    IFacetedProject fproj = ProjectFacetsManager.create( project, true, null );
    boolean uninstall = spec.startsWith( "-" );
    // "-workshop.xmlbeans" gives ["workshop.xmlbeans"]; "workshop.xmlbeans:2.1" gives
    // ["workshop.xmlbeans", "2.1"]; an install spec without a colon has no parts[1] and fails
    // below with an index error.
    String[] parts = ( uninstall ? spec.substring( 1 ) : spec ).split( ":" );
    IProjectFacet facet = ProjectFacetsManager.getProjectFacet( parts[0] );
    IProjectFacetVersion installed = fproj.getInstalledVersion( facet );
    if ( uninstall )
    {
      // Uninstalling a facet that is not installed does nothing.
      if ( installed != null )
        fproj.uninstallProjectFacet( installed, null, null );
      return;
    }
    IProjectFacetVersion version = facet.getVersion( parts[1] );
    if ( installed == null )
    {
      fproj.installProjectFacet( version, null, null );
    }
    else if ( installed != version )
    {
      // A version change goes through modify with a VERSION_CHANGE action and no configuration
      // object, instead of an uninstall followed by an install.
      Set<IFacetedProject.Action> actions = new HashSet<IFacetedProject.Action>();
      actions.add( new IFacetedProject.Action( IFacetedProject.Action.Type.VERSION_CHANGE, version, null ) );
      fproj.modify( actions, null );
    }
  }

  public static void main( String[] args ) throws Exception
  {
    // Fewer than two arguments prints the usage line and exits with status 2 before anything
    // boots.
    if ( args.length < 2 )
    {
      System.err.println( "usage: EclipseHost WORKSPACE PROJECT [FACET:VERSION | -FACET ...]" );
      System.exit( 2 );
    }
    int status = 0;
    try
    {
      boot( new File( args[0] ) );
      IProject project = openJavaProject( args[1] );
      // Refreshes so files placed on disk outside Eclipse are known before facets are applied and
      // the build runs.
      project.refreshLocal( IResource.DEPTH_INFINITE, null );
      // Facet arguments run left to right, so "-F F:2" first removes F and then installs version
      // 2.
      for ( int i = 2; i < args.length; i++ )
        applyFacet( project, args[i] );
      // One explicit incremental build of the workspace, needed because boot turned auto-building
      // off.
      ResourcesPlugin.getWorkspace().build( IncrementalProjectBuilder.INCREMENTAL_BUILD, null );
      print( project );
      ResourcesPlugin.getWorkspace().save( true, null );
    }
    catch ( Exception e )
    {
      // Any failure is printed and turns into exit status 1; the platform is still shut down
      // below.
      e.printStackTrace();
      status = 1;
    }
    // Needed because osgi.noShutdown keeps the framework alive until it is told to stop.
    EclipseStarter.shutdown();
    System.exit( status );
  }

  private static void print( IProject project ) throws CoreException
  {
    System.out.println( "Project " + project.getName() + " (" + project.getLocation() + ")" );
    System.out.println( "Facets:" );
    // This overload does not convert the project and gives null when it has no facets, so only the
    // Facets heading is printed then.
    IFacetedProject fproj = ProjectFacetsManager.create( project );
    if ( fproj != null )
    {
      // getProjectFacets returns an untyped set here, hence the cast of each element.
      for ( Object fv : fproj.getProjectFacets() )
      {
        IProjectFacetVersion version = (IProjectFacetVersion) fv;
        System.out.println( "  " + version.getProjectFacet().getId() + " " + version.getVersionString() );
      }
    }
    System.out.println( "Builders:" );
    for ( org.eclipse.core.resources.ICommand command : project.getDescription().getBuildSpec() )
      System.out.println( "  " + command.getBuilderName() );
    System.out.println( "Raw classpath:" );
    // Indexed by getEntryKind: JDT's constants run from CPE_LIBRARY = 1 to CPE_CONTAINER = 5, so
    // index 0 is never used.
    String[] kinds = { "", "library", "project", "source", "variable", "container" };
    for ( IClasspathEntry entry : JavaCore.create( project ).getRawClasspath() )
      System.out.println( "  " + kinds[entry.getEntryKind()] + " " + entry.getPath() );
    System.out.println( "Generated files:" );
    // Lists the generated folders recursively; a folder that does not exist prints nothing.
    for ( String folder : new String[] { ".xbean_src", ".xbean_bin" } )
      printFiles( project.getFolder( folder ) );
    System.out.println( "XMLBeans problems:" );
    for ( IMarker marker : project.findMarkers( XMLBEANS_PROBLEM, true, IResource.DEPTH_INFINITE ) )
    {
      // Uses -1 as the line when a marker has none, and an empty message when it has no message.
      System.out.println( "  " + marker.getResource().getProjectRelativePath() + ":"
                          + marker.getAttribute( IMarker.LINE_NUMBER, -1 ) + ": "
                          + marker.getAttribute( IMarker.MESSAGE, "" ) );
    }
  }

  /**
   * Folders recurse into their members depth-first; any other existing resource prints its
   * project-relative path.
   */
  private static void printFiles( IResource resource ) throws CoreException
  {
    if ( !resource.exists() )
      return;
    if ( resource instanceof IFolder )
    {
      for ( IResource member : ( (IFolder) resource ).members() )
        printFiles( member );
    }
    else
    {
      System.out.println( "  " + resource.getProjectRelativePath() );
    }
  }
}

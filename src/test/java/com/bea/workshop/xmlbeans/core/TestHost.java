package com.bea.workshop.xmlbeans.core;

import com.bea.workshop.xmlbeans.host.EclipseHost;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.Platform;
import org.eclipse.wst.common.componentcore.ModuleCoreNature;

/**
 * Boots the host once per test run on a new workspace, and makes the projects the tests use.
 */
public final class TestHost
{
  private static boolean booted;

  private TestHost()
  {
  }

  public static synchronized void boot() throws Exception
  {
    if ( booted )
      return;
    File workspace = new File( "target/test-workspace" );
    if ( workspace.exists() )
      Files.walk( workspace.toPath() ).sorted( Comparator.reverseOrder() ).map( p -> p.toFile() ).forEach( File::delete );
    EclipseHost.boot( workspace );
    // A plug-in's content adapter for files of the extension "xsdtext", as another plug-in's
    // plugin.xml would contribute it.
    String xml = "<plugin><extension point=\"com.bea.workshop.xmlbeans.core.contentAdapters\"><adapter fileExtension=\""
      + TestContentAdapter.EXTENSION + "\" class=\"" + TestContentAdapter.class.getName() + "\"/></extension></plugin>";
    Platform.getExtensionRegistry().addContribution( new ByteArrayInputStream( xml.getBytes( "UTF-8" ) ),
      ContributorFactoryOSGi.createContributor( Platform.getBundle( XMLBeansBuilderPlugin.PLUGIN_ID ) ), false, null, null, null );
    booted = true;
  }

  /** A new Java project with a src folder, as the start command makes it. */
  public static IProject javaProject( String name ) throws Exception
  {
    boot();
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject( name );
    if ( project.exists() )
      project.delete( true, true, null );
    return EclipseHost.openJavaProject( name );
  }

  /** Writes a file of the project, creating its folders. */
  public static IFile write( IProject project, String path, String text ) throws Exception
  {
    IFile file = project.getFile( path );
    for ( int i = 1; i < file.getProjectRelativePath().segmentCount(); i++ )
    {
      IFolder folder = project.getFolder( file.getProjectRelativePath().uptoSegment( i ) );
      if ( !folder.exists() )
        folder.create( true, true, null );
    }
    ByteArrayInputStream in = new ByteArrayInputStream( text.getBytes( "UTF-8" ) );
    if ( file.exists() )
      file.setContents( in, true, false, null );
    else
      file.create( in, true, null );
    return file;
  }

  /** Makes the project a WTP component whose root folder is src. */
  public static void component( IProject project ) throws Exception
  {
    write( project, ".settings/org.eclipse.wst.common.component",
           "<project-modules id=\"moduleCoreId\" project-version=\"1.5.0\"><wb-module deploy-name=\"" + project.getName()
           + "\"><wb-resource deploy-path=\"/\" source-path=\"/src\"/></wb-module></project-modules>" );
    ModuleCoreNature.addModuleCoreNatureIfNecessary( project, null );
  }
}

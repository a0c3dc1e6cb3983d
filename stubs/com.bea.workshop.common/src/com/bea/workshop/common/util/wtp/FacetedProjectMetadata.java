// Stand-in for the com.bea.workshop.common library, which can't be had: see README.md.
package com.bea.workshop.common.util.wtp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads and writes the facets recorded in a project's
 * .settings/org.eclipse.wst.common.project.facet.core.xml.
 */
public final class FacetedProjectMetadata
{
  private static final String FILE = ".settings/org.eclipse.wst.common.project.facet.core.xml"; //$NON-NLS-1$

  private final Document document;
  private final List<InstalledFacet> installed = new ArrayList<InstalledFacet>();

  /**
   * One installed element of the metadata file.
   */
  public static final class InstalledFacet
  {
    private final Element element;

    InstalledFacet( Element element )
    {
      this.element = element;
    }

    public String getFacetId()
    {
      return element.getAttribute( "facet" ); //$NON-NLS-1$
    }

    public String getVersion()
    {
      return element.getAttribute( "version" ); //$NON-NLS-1$
    }

    public void setVersion( String version )
    {
      element.setAttribute( "version", version ); //$NON-NLS-1$
    }
  }

  public static boolean isFacetedProject( IProject project )
  {
    return project != null && project.isAccessible() && project.getFile( FILE ).exists();
  }

  public FacetedProjectMetadata( IProject project ) throws CoreException
  {
    IFile file = project.getFile( FILE );
    InputStream in = file.getContents( true );
    try
    {
      document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( in );
      in.close();
    }
    catch ( Exception e )
    {
      throw new CoreException( new Status( IStatus.ERROR, "com.bea.workshop.common", 0, //$NON-NLS-1$
                                           file.getFullPath() + ": " + e.getMessage(), e ) ); //$NON-NLS-1$
    }
    NodeList nodes = document.getDocumentElement().getElementsByTagName( "installed" ); //$NON-NLS-1$
    for ( int i = 0; i < nodes.getLength(); i++ )
      installed.add( new InstalledFacet( (Element) nodes.item( i ) ) );
  }

  public List<InstalledFacet> getInstalledFacets()
  {
    return installed;
  }

  public void save( IProject project ) throws CoreException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty( OutputKeys.INDENT, "yes" ); //$NON-NLS-1$
      transformer.transform( new DOMSource( document ), new StreamResult( out ) );
    }
    catch ( Exception e )
    {
      throw new CoreException( new Status( IStatus.ERROR, "com.bea.workshop.common", 0, e.getMessage(), e ) ); //$NON-NLS-1$
    }
    project.getFile( FILE ).setContents( new ByteArrayInputStream( out.toByteArray() ), true, true, null );
  }
}

/*
 * Removes the XMLBeans builder facet. It deletes the default custom source folder only when it
 * exists and is empty, then has XMLBeansEnabler remove the builder. Any exception is rewrapped
 * with the "error-disabling-builder" message, logged and rethrown, and the monitor is always
 * finished.
 */
package com.bea.workshop.xmlbeans.core.builder;

import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.xmlbeans.core.XMLBeansBuilderFacetConfiguration;
import com.bea.workshop.xmlbeans.core.XMLBeansBuilderPlugin;
import com.bea.workshop.xmlbeans.core.XMLBeansEnabler;
import com.bea.workshop.xmlbeans.core.XMLBeansPrefs;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

public final class XMLBeansBuilderFacetUninstallDelegate
  implements IDelegate
{
  public void execute(IProject project, IProjectFacetVersion feature, Object config, IProgressMonitor monitor)
    throws CoreException
  {
    if (monitor != null) {
      monitor.beginTask(XMLBeansBuilderPlugin.getResourceString("feature-uninstall-task"), 2);
    }
    XMLBeansBuilderFacetConfiguration xbeansConfig = null;
    if (config != null) {
      xbeansConfig = (XMLBeansBuilderFacetConfiguration)config;
    } else {
      xbeansConfig = new XMLBeansBuilderFacetConfiguration();
    }
    try
    {
      // Inside the try so that a failure here is also wrapped and logged.
      xbeansConfig.setProject(project);
      
      XMLBeansPrefs prefs = xbeansConfig.getXMLBeansPrefs();
      IFolder folder = project.getFolder(prefs.getDefaultCustomSrcPath());
      // exists is checked first because members fails on a missing folder; a folder still holding
      // files is kept so its contents are not lost.
      if ((folder.exists()) && (folder.members().length == 0)) {
        // Neither forced nor kept in local history.
        folder.delete(false, false, monitor != null ? new SubProgressMonitor(monitor, 0) : null);
      }
      new XMLBeansEnabler().removeBuilder(project, prefs, monitor != null ? new SubProgressMonitor(monitor, 1) : null);
    }
    catch (Exception e)
    {
      CoreException ce = new CoreException(new Status(IStatus.ERROR, "com.bea.workshop.xmlbeans.core", 0, XMLBeansBuilderPlugin.getResourceString("error-disabling-builder"), e));
      
      LoggingService.logException(XMLBeansBuilderPlugin.getDefault(), ce);
      throw ce;
    }
    finally
    {
      if (monitor != null) {
        monitor.done();
      }
    }
  }
}

/*
 * Installs the XMLBeans builder facet on a Java project. It validates the configured generated
 * source and class roots, turns off use of the Java source paths, creates the default custom
 * source folder and adds it as a source path, saves the prefs, and then has XMLBeansEnabler add
 * the builder. Any exception, including the validation and non-Java ones, is rewrapped with the
 * "error-enabling-builder" message, logged and rethrown, and the monitor is finished in every
 * case.
 */
package com.bea.workshop.xmlbeans.core.builder;

import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.xmlbeans.core.GenRootValidator;
import com.bea.workshop.xmlbeans.core.XMLBeansBuilderFacetConfiguration;
import com.bea.workshop.xmlbeans.core.XMLBeansBuilderPlugin;
import com.bea.workshop.xmlbeans.core.XMLBeansEnabler;
import com.bea.workshop.xmlbeans.core.XMLBeansPrefs;

import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

public final class XMLBeansBuilderFacetInstallDelegate
  implements IDelegate
{
  public void execute(IProject project, IProjectFacetVersion feature, Object config, IProgressMonitor monitor)
    throws CoreException
  {
    if (monitor != null) {
      monitor.beginTask(XMLBeansBuilderPlugin.getResourceString("feature-install-task"), 3);
    }
    try
    {
      IJavaProject javaProject = null;
      // javaProject is assigned inside the condition and, by short-circuit, only when the Java
      // nature is present.
      if ((!project.hasNature("org.eclipse.jdt.core.javanature")) || ((javaProject = JavaCore.create(project)) == null)) {
        throw new CoreException(new Status(IStatus.ERROR, "com.bea.workshop.xmlbeans.core", 0, XMLBeansBuilderPlugin.getResourceString("not-java-project"), null));
      }
      XMLBeansBuilderFacetConfiguration xbeansConfig = null;
      // A null config falls back to a default configuration.
      if (config == null) {
        xbeansConfig = new XMLBeansBuilderFacetConfiguration();
      } else {
        xbeansConfig = (XMLBeansBuilderFacetConfiguration)config;
      }
      // These prefs are read before setProject and serve only for validation; each configured root
      // is made absolute by appending it to the project's full path, so a gen root of "x" in
      // project /p is validated as /p/x.
      XMLBeansPrefs preProjectPrefs = xbeansConfig.getXMLBeansPrefs();
      IPath projectRoot = project.getFullPath();
      // The gen root is validated first. The gen class root is checked only when that result is
      // not an error.
      IStatus status = GenRootValidator.validate(projectRoot.append(preProjectPrefs.getGenRoot()), true, javaProject, null);
      if (status.getSeverity() != IStatus.ERROR) {
        status = GenRootValidator.validate(projectRoot.append(preProjectPrefs.getGenClassRoot()), false, javaProject, null);
      }
      if (status.getSeverity() == IStatus.ERROR) {
        throw new CoreException(status);
      }
      xbeansConfig.setProject(project);
      // The prefs are fetched again after setProject binds the configuration to the project, and
      // these are the ones changed and saved.
      XMLBeansPrefs postProjectPrefs = xbeansConfig.getXMLBeansPrefs();
      postProjectPrefs.getPrefsNode().putBoolean("use_java_src_paths", false);
      IFolder folder = project.getFolder(postProjectPrefs.getDefaultCustomSrcPath());
      if (!folder.exists()) {
        // Created with force and local both true; the subtask takes no work units.
        folder.create(true, true, monitor != null ? new SubProgressMonitor(monitor, 0) : null);
      }
      List<IClasspathEntry> srcPaths = postProjectPrefs.getSourcePaths();
      // The entry goes into the list that getSourcePaths returns, before save is called.
      srcPaths.add(JavaCore.newSourceEntry(folder.getFullPath()));
      postProjectPrefs.save();
      if (monitor != null) {
        monitor.worked(1);
      }
      XMLBeansEnabler enabler = new XMLBeansEnabler();
      
      // Flagged before addBuilder so the enabler knows the call comes from a facet delegate.
      enabler.setCalledFromFacetDelegate();
      
      enabler.addBuilder(project, postProjectPrefs, monitor != null ? new SubProgressMonitor(monitor, 1) : null);
    }
    catch (Exception e)
    {
      // Also catches the CoreExceptions thrown above, so a validation status ends up as the cause
      // under the generic message.
      CoreException ce = new CoreException(new Status(IStatus.ERROR, "com.bea.workshop.xmlbeans.core", 0, XMLBeansBuilderPlugin.getResourceString("error-enabling-builder"), e));
      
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

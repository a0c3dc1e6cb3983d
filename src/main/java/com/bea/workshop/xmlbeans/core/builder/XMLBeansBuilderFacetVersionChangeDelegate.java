/*
 * Resets XMLBeans build data when the facet version changes. When a builder is registered for the
 * project, it clears the builder's helpers, forgets its last built state and flushes its state;
 * otherwise it loads the prefs and has XMLBeansEnabler clean the old data.
 */
package com.bea.workshop.xmlbeans.core.builder;

import com.bea.workshop.common.util.ProgressMonitorUtil;
import com.bea.workshop.xmlbeans.core.XMLBeansEnabler;
import com.bea.workshop.xmlbeans.core.XMLBeansPrefs;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

public final class XMLBeansBuilderFacetVersionChangeDelegate
  implements IDelegate
{
  public void execute(IProject project, IProjectFacetVersion fv, Object config, IProgressMonitor monitor)
    throws CoreException
  {
    ProgressMonitorUtil.beginTask(monitor, "", 1);
    try
    {
      // Non-null only once the builder's startupOnInitialize has registered it for this project.
      XMLBeansBuilder builder = XMLBeansBuilder.getBuilder(project);
      if (builder != null)
      {
        builder.clearHelpers();
        
        builder.forgetLastBuiltState();
        
        IXMLBeansState state = (IXMLBeansState)builder.getState();
        state.flush(false);
      }
      else
      {
        XMLBeansPrefs prefs = new XMLBeansPrefs(project);
        prefs.load();
        // Receives the caller's monitor directly, which may be null.
        new XMLBeansEnabler().cleanOldData(prefs, monitor);
      }
    }
    finally
    {
      ProgressMonitorUtil.done(monitor);
    }
  }
}

/*
 * Before each Java build, reads APT's generated-source directory setting and deletes build path
 * problem markers on the project resource whose message contains that directory string. The
 * setting is looked up in project, then instance, then default preferences. Marker errors are
 * logged, and every path returns READY_FOR_BUILD.
 */
package com.bea.workshop.xmlbeans.core.builder;

import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.xmlbeans.core.XMLBeansBuilderPlugin;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jdt.core.IJavaModelMarker;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.compiler.CompilationParticipant;

/*
 * Before a build, removes build path problem markers on the project
 * that mention the APT generated source directory.
 */
public final class XMLBeansCompilationParticipant extends CompilationParticipant
{
  /**
   * Enables removal of the APT build path markers.
   */
  private static final boolean fix166449 = true;

  /**
   * Active for every Java project, so `aboutToBuild` runs for each one.
   */
  @Override
  public boolean isActive(IJavaProject project)
  {
    return true;
  }

  @Override
  public int aboutToBuild(IJavaProject project)
  {
    if (project == null) return READY_FOR_BUILD;

    final IProject proj = project.getProject();

    final IPreferencesService service = Platform.getPreferencesService();
    // Project scope is consulted first, so a project setting overrides the instance and default
    // values.
    final IScopeContext[] contexts = {
        new ProjectScope(proj), new InstanceScope(), new DefaultScope() };
    final String aptGenSrcDir = service.getString("org.eclipse.jdt.apt.core",
        "org.eclipse.jdt.apt.genSrcDir", null, contexts);

    // A null or empty setting skips removal; an empty string would match every message through
    // `contains`.
    if (fix166449 && null != aptGenSrcDir && aptGenSrcDir.length() != 0)
    {
      // remove erroneous apt build path markers

      try
      {
        // Only markers on the project itself, of the exact type (false excludes subtypes).
        final IMarker[] markers = proj.findMarkers(
            IJavaModelMarker.BUILDPATH_PROBLEM_MARKER, false,
            IResource.DEPTH_ZERO);
        for (IMarker marker : markers)
        {
          final String message = marker.getAttribute(IMarker.MESSAGE, "");

          // With the setting "gen/apt", a message "Missing folder gen/apt" is deleted, while
          // "Missing library x.jar" is kept.
          if (message.contains(aptGenSrcDir))
          {
            marker.delete();
          }
        }
      }
      catch (CoreException e)
      {
        LoggingService.logException(XMLBeansBuilderPlugin.getDefault(), e);
      }

      return READY_FOR_BUILD;
    }

    return READY_FOR_BUILD;
  }
}

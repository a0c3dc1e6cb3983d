// Stand-in for the com.bea.workshop.common library, which can't be had: see README.md.
package com.bea.workshop.common.util.jdt;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.JavaCore;

/**
 * Java project queries.
 */
public final class JavaProjectUtil
{
  private JavaProjectUtil()
  {
  }

  /**
   * True for an open project with the Java nature.
   */
  public static boolean isJavaProject( IProject project )
  {
    try
    {
      return project != null && project.isAccessible() && project.hasNature( JavaCore.NATURE_ID );
    }
    catch ( CoreException ce )
    {
      return false;
    }
  }
}

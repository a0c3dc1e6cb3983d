// Stand-in for the com.bea.workshop.common library, which can't be had: see README.md.
package com.bea.workshop.common.util;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Progress monitor calls that accept a null monitor.
 */
public final class ProgressMonitorUtil
{
  private ProgressMonitorUtil()
  {
  }

  public static void beginTask( IProgressMonitor monitor, String name, int work )
  {
    if ( monitor != null )
      monitor.beginTask( name, work );
  }

  public static void worked( IProgressMonitor monitor, int work )
  {
    if ( monitor != null )
      monitor.worked( work );
  }

  public static void done( IProgressMonitor monitor )
  {
    if ( monitor != null )
      monitor.done();
  }
}

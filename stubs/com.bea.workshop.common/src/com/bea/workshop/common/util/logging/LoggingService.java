// Stand-in for the com.bea.workshop.common library, which can't be had: see README.md.
package com.bea.workshop.common.util.logging;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

/**
 * Writes to the platform log of the plug-in that reports.
 */
public final class LoggingService
{
  private LoggingService()
  {
  }

  public static void logException( Plugin plugin, Throwable t )
  {
    logException( plugin, t, t.getMessage() );
  }

  public static void logException( Plugin plugin, Throwable t, String message )
  {
    if ( plugin != null )
      log( plugin.getBundle(), IStatus.ERROR, message, t );
  }

  public static void logException( String pluginId, Throwable t )
  {
    log( Platform.getBundle( pluginId ), IStatus.ERROR, t.getMessage(), t );
  }

  /**
   * Logged only while the plug-in runs in debug mode.
   */
  public static void logDebug( Plugin plugin, String message )
  {
    if ( plugin != null && plugin.isDebugging() )
      log( plugin.getBundle(), IStatus.INFO, message, null );
  }

  private static void log( Bundle bundle, int severity, String message, Throwable t )
  {
    if ( bundle == null )
      return;
    String msg = message != null ? message : String.valueOf( t );
    Platform.getLog( bundle ).log( new Status( severity, bundle.getSymbolicName(), 0, msg, t ) );
  }
}

package com.bea.workshop.xmlbeans.core;

import com.bea.workshop.common.util.logging.LoggingService;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jdt.ui.jarpackager.IJarDescriptionReader;
import org.eclipse.jdt.ui.jarpackager.IJarDescriptionWriter;
import org.eclipse.jdt.ui.jarpackager.JarPackageData;

/**
 * Per-project jar settings. The generate flag lives in the preferences node; the JarPackageData
 * lives in a file at the project root. Flipping JAR_DATA_MODIFIED_PREF tells listening instances
 * to reload that file.
 */
public final class JarPrefs implements IEclipsePreferences.IPreferenceChangeListener
{
  public static final String GENERATE_JAR_PREF = "generate_jar";
  public static final boolean DEFAULT_GENERATE_JAR = false;
  public static final String DEFAULT_JAR_PATH = "xmlbeans.jar";
  private boolean fGenerateJar = DEFAULT_GENERATE_JAR;

  /**
   * Preference used to signify that the JarPackageData has changed, requiring
   * a rebuild.  The value of this preference is not used and simply toggles
   * between <code>TRUE</code> and <code>FALSE</code>.
   */
  public static final String JAR_DATA_MODIFIED_PREF = "jar_data_modified";
  
  /**
   * The file where the jar package data is persisted.
   */
  public static final String JAR_PACKAGE_DATA_FILE = ".xbeans-jar-package-data";

  private JarPackageData fJarPackageData = null;   
  private IEclipsePreferences fPrefsNode;
  private IProject fProject;

  public JarPrefs( IEclipsePreferences prefsNode, IProject project )
  {
    fPrefsNode = prefsNode;
    fProject = project;
  }

  /**
   * Keeps this instance in step with the node. A change to the modified flag means the data file
   * must be read again.
   */
  public void preferenceChange( IEclipsePreferences.PreferenceChangeEvent event )
  {
    String prefName = event.getKey();

    //If the preference that indicates whether to generate a jar has changed, simply update the
    //state
    if( prefName.equals( GENERATE_JAR_PREF ) )
    {
      // A removed key gives a null new value, which parseBoolean reads as false.
      setGenerateJar( Boolean.parseBoolean( (String)event.getNewValue() ) );
    }
    //If the preference that indicates whether the jar data has changed, then read the data
    //into memory
    else if( prefName.equals( JAR_DATA_MODIFIED_PREF ) )
    {
      loadJarPackageData();
    }
  }

  /**
   * Returns false if the data file cannot be created or written; each such failure is logged.
   */
  protected boolean save()
  {
    // The modified flag is flipped rather than set, so every save that writes the data file
    // changes its value and fires a change event. A node without the flag reads the default true
    // and stores false. With no jar data only the generate flag is saved.
    fPrefsNode.putBoolean( GENERATE_JAR_PREF, fGenerateJar );
    if( fJarPackageData == null )
      return true;

    IFile dataFile = getJarPackageDataFile();
    if( !dataFile.exists() )
    {
      try
      {
        // An empty file is created first so that the resource exists. Its content is then written
        // through its file-system location rather than through the workspace API.
        dataFile.create( new ByteArrayInputStream( new byte[0] ), true, null );
      }
      catch( CoreException ce )
      {
        LoggingService.logException( XMLBeansBuilderPlugin.getDefault(),
                                     ce,
                                     XMLBeansBuilderPlugin.getString( "error-creating-file",
                                                                      dataFile.getFullPath() ) );
        return false;
      }
    }

    IJarDescriptionWriter writer = null;
    try
    {
      writer = fJarPackageData.createJarDescriptionWriter( new FileOutputStream( dataFile.getLocation().toFile() ) );
      writer.write( fJarPackageData );
    }
    catch( FileNotFoundException fnfe )
    {
      LoggingService.logException( XMLBeansBuilderPlugin.getDefault(),
                                   fnfe,
                                   XMLBeansBuilderPlugin.getString( "error-writing-jar-package-data",
                                                                    dataFile.getName() ) );
      return false;
    }
    catch( CoreException ce )
    {
      LoggingService.logException( XMLBeansBuilderPlugin.getDefault(),
                                   ce,
                                   XMLBeansBuilderPlugin.getString( "error-writing-jar-package-data",
                                                                    dataFile.getName() ) );
      return false;
    }
    finally
    {
      // A failure on close is ignored, and the save still returns true.
      if( writer != null )
      {
        try
        {
          writer.close();  
        }
        catch( CoreException ce ){}
      }
    }

    // toggle JarPrefs#JAR_DATA_MODIFIED_PREF once the file is written, so that listeners read
    // the new data
    fPrefsNode.putBoolean( JAR_DATA_MODIFIED_PREF,
                           !fPrefsNode.getBoolean( JAR_DATA_MODIFIED_PREF, true ) );
    
    return true;
  }

  public void load()
  {
    // Retrieve the pref indicating whether a jar should be generated
    fGenerateJar = fPrefsNode.getBoolean( GENERATE_JAR_PREF, DEFAULT_GENERATE_JAR );
    
    // Load the JarPackageData file into memory (if it exists)
    loadJarPackageData();
  }

  /**
   * A missing file sets the data to null. A read failure is logged, and fJarPackageData keeps the
   * instance that was created before the read.
   */
  private void loadJarPackageData()
  {
    IFile dataFile = getJarPackageDataFile();
    if( !dataFile.exists() )
    {
      fJarPackageData = null;
      return;
    }
    
    IJarDescriptionReader reader = null;
    try
    {
      fJarPackageData = new JarPackageData();
      reader = fJarPackageData.createJarDescriptionReader( dataFile.getContents( true ) );
      reader.read( fJarPackageData );
    }
    catch( CoreException ce )
    {
      LoggingService.logException( XMLBeansBuilderPlugin.getDefault(),
                                   ce,
                                   XMLBeansBuilderPlugin.getString( "error-reading-jar-package-data",
                                                                    dataFile.getName() ) );
    }
    finally
    {
      if( reader != null )
      {
        try
        {
          reader.close();  
        }
        catch( CoreException ce ){}
      }
    }
  }

  /**
   * Returns a handle to "/P/.xbeans-jar-package-data" for project P; the file may not exist.
   */
  private IFile getJarPackageDataFile()
  {
    IPath jarPackageDataPath = fProject.getFullPath().append( JAR_PACKAGE_DATA_FILE );
    return ResourcesPlugin.getWorkspace().getRoot().getFile( jarPackageDataPath );
  }
  
  public boolean generateJar()
  {
    return fGenerateJar;
  }

  public void setGenerateJar( boolean generateJar )
  {
    fGenerateJar = generateJar;
  }

  /**
   * Returns null when no data file existed at the last load.
   */
  public JarPackageData getJarPackageData()
  {
    return fJarPackageData;
  }
  
  public void setJarPackageData( JarPackageData jarPackageData )
  {
    fJarPackageData = jarPackageData;
  }
}

/*
 * Runs the XMLBeans build for one Eclipse project on top of the shared AbstractBuilder framework.
 * Its state, incremental builder, full builder and filer all come from an
 * IXMLBeansBuilderDependencyFactory adapted from the project, and each is null when the project
 * adapts to no factory. Static members register each started builder by project and hold the
 * listeners told when a project's type system changes. Every build first checks that the
 * preferences node exists, and problems are reported as markers of the XMLBeans problem type.
 */
package com.bea.workshop.xmlbeans.core.builder;

import com.bea.workshop.common.builder.core.AbstractBuilder;
import com.bea.workshop.common.builder.core.IBuilderPrefs;
import com.bea.workshop.common.builder.core.IBuilderState;
import com.bea.workshop.common.builder.core.ICleaner;
import com.bea.workshop.common.builder.core.IFullBuilder;
import com.bea.workshop.common.builder.core.IIncrementalBuilder;
import com.bea.workshop.common.util.jdt.JavaProjectUtil;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.xmlbeans.core.ITypeSystemChangeListener;
import com.bea.workshop.xmlbeans.core.XMLBeansBuilderPlugin;
import com.bea.workshop.xmlbeans.core.XMLBeansEnabler;
import com.bea.workshop.xmlbeans.core.XMLBeansPrefs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.osgi.service.prefs.BackingStoreException;

public final class XMLBeansBuilder
  extends AbstractBuilder
  implements IXMLBeansBuilderConstants
{
  /**
   * Filled by startupOnInitialize; a synchronized map so getBuilder calls from other threads, such
   * as facet delegates, see a consistent view.
   */
  private static final Map<IProject, XMLBeansBuilder> builders = Collections.synchronizedMap(new HashMap());
  /**
   * A plain list; add, remove and notifyListeners each synchronize on the list itself.
   */
  private static final List<ITypeSystemChangeListener> listeners = new ArrayList();
  private static final ContentAdapterRegistry contentAdapterRegistry = new ContentAdapterRegistry();
  
  public static void addBuilder(IProject project, XMLBeansBuilder builder)
  {
    builders.put(project, builder);
  }
  
  public static void removeBuilder(IProject project)
  {
    builders.remove(project);
  }
  
  public static XMLBeansBuilder getBuilder(IProject project)
  {
    return builders.get(project);
  }
  
  public static void addTypeSystemChangeListener(ITypeSystemChangeListener listener)
  {
    synchronized (listeners)
    {
      listeners.add(listener);
    }
  }
  
  public static void removeTypeSystemChangeListener(ITypeSystemChangeListener listener)
  {
    synchronized (listeners)
    {
      listeners.remove(listener);
    }
  }
  
  public static ContentAdapterRegistry getContentAdapterRegistry()
  {
    return contentAdapterRegistry;
  }
  
  /**
   * Copies the listeners under the lock, then calls them outside it, so a listener may add or
   * remove listeners during its callback without a ConcurrentModificationException and without
   * blocking other threads on the lock.
   */
  public static void notifyListeners(final IProject project)
  {
    Collection<ITypeSystemChangeListener> listenersToProject;
    synchronized (listeners)
    {
      listenersToProject = new ArrayList(listeners);
    }
    // Each listener runs safely so one failing listener does not stop the others
    for (final ITypeSystemChangeListener listener : listenersToProject) {
      Platform.run(new ISafeRunnable()
      {
        public void run()
          throws Exception
        {
          listener.typeSystemChanged(project);
        }
        
        public void handleException(Throwable exception) {}
      });
    }
  }
  
  /**
   * Created eagerly at startup and lazily by getFiler, and reset to null by clearHelpers; it stays
   * null when the project adapts to no dependency factory, and getFiler then asks the factory
   * again on each call.
   */
  private Object filer;
  
  /**
   * Takes the project from the loaded prefs, not from getProject; returns null when the project
   * has no dependency factory adapter.
   */
  protected IBuilderState createBuilderState()
  {
    XMLBeansPrefs xbeanPrefs = (XMLBeansPrefs)getPrefs();
    IProject project = xbeanPrefs.getProject();
    IXMLBeansBuilderDependencyFactory factory = (IXMLBeansBuilderDependencyFactory)project.getAdapter(IXMLBeansBuilderDependencyFactory.class);
    if (factory != null) {
      return factory.createXMLBeansState(xbeanPrefs);
    }
    return null;
  }
  
  /**
   * Stored values are loaded before source path tracking starts, so tracking begins from the saved
   * settings.
   */
  protected IBuilderPrefs createBuilderPrefs()
  {
    XMLBeansPrefs prefs = new XMLBeansPrefs(getProject());
    prefs.load();
    prefs.trackSourcePathUpdates();
    return prefs;
  }
  
  protected ICleaner createCleaner()
  {
    return new XMLBeansCleaner(this);
  }
  
  /**
   * The cast relies on createCleaner returning an XMLBeansCleaner.
   */
  public XMLBeansCleaner getCleaner()
  {
    return (XMLBeansCleaner)super.getCleaner();
  }
  
  /**
   * Like createFullBuilder and createFiler, this yields null when the project adapts to no
   * dependency factory.
   */
  protected IIncrementalBuilder createIncrementalBuilder()
  {
    IProject project = getProject();
    IXMLBeansBuilderDependencyFactory factory = (IXMLBeansBuilderDependencyFactory)project.getAdapter(IXMLBeansBuilderDependencyFactory.class);
    if (factory != null) {
      return factory.createXMLBeansIncrementalBuilder(this);
    }
    return null;
  }
  
  protected IFullBuilder createFullBuilder()
  {
    IProject project = getProject();
    IXMLBeansBuilderDependencyFactory factory = (IXMLBeansBuilderDependencyFactory)project.getAdapter(IXMLBeansBuilderDependencyFactory.class);
    if (factory != null) {
      return factory.createXMLBeansFullBuilder(this);
    }
    return null;
  }
  
  /**
   * Returns false when the project has no Java nature, when its source paths cannot be read, or
   * when any source path no longer exists in the workspace. Each of the marker cases first
   * replaces all XMLBeans problem markers on the project itself, using depth 0, with one error
   * marker.
   */
  protected boolean isAccessible(IProject project)
  {
    if (!super.isAccessible(project)) {
      return false;
    }
    // Forgetting the built state makes the platform request a full build next time, once the Java
    // nature is back.
    if (!JavaProjectUtil.isJavaProject(project)) {
      try
      {
        project.deleteMarkers("com.bea.workshop.xmlbeans.core.problem", true, IResource.DEPTH_ZERO);
        createMarker(project, XMLBeansBuilderPlugin.getString("project-missing-java-nature", project.getName()), IMarker.SEVERITY_ERROR);
      }
      catch (CoreException ce) {}
      // A failure to write the marker is ignored; the state is still forgotten and false returned.
      forgetLastBuiltState();
      
      return false;
    }
    XMLBeansPrefs prefs = (XMLBeansPrefs)getPrefs();
    List<IClasspathEntry> srcPaths;
    try
    {
      srcPaths = prefs.getSourcePathsInUse();
    }
    catch (IllegalStateException ise)
    {
      // An unreadable source path setting is only logged, and the markers are left as they are.
      LoggingService.logException("com.bea.workshop.xmlbeans.core", ise);
      return false;
    }
    for (IClasspathEntry srcPath : srcPaths)
    {
      IPath path = srcPath.getPath();
      // findMember returns null when no workspace resource has the path. The first missing path
      // ends the check, so only one is reported: with paths /p/src and /p/schemas and /p/schemas
      // deleted, the marker names /p/schemas and false is returned.
      IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
      if (resource == null) {
        try
        {
          project.deleteMarkers("com.bea.workshop.xmlbeans.core.problem", true, IResource.DEPTH_ZERO);
          createMarker(project, XMLBeansBuilderPlugin.getString("src-folder-missing", path.toString()), IMarker.SEVERITY_ERROR);
        }
        catch (CoreException ce) {}
        return false;
      }
    }
    return true;
  }
  
  public Object getFiler()
  {
    if (this.filer == null) {
      this.filer = createFiler();
    }
    return this.filer;
  }
  
  /**
   * Dropping the filer makes the next getFiler build a fresh one from the factory.
   */
  public void clearHelpers()
  {
    super.clearHelpers();
    this.filer = null;
  }
  
  /**
   * A null monitor never cancels. On cancel, the state is flushed only when clearState is true,
   * and the OperationCanceledException unwinds the whole build.
   */
  public void checkCancel(IProgressMonitor monitor, boolean clearState)
  {
    if ((monitor != null) && (monitor.isCanceled()))
    {
      if (clearState) {
        ((IXMLBeansState)getState()).flush();
      }
      throw new OperationCanceledException();
    }
  }
  
  public void fullBuild(IProgressMonitor monitor)
    throws CoreException
  {
    if (!preBuildCheck()) {
      return;
    }
    // Markers on the whole project tree go before building, so only problems from this build
    // remain; the state is then flushed with false before the framework's full build runs.
    getProject().deleteMarkers("com.bea.workshop.xmlbeans.core.problem", true, IResource.DEPTH_INFINITE);
    ((IXMLBeansState)getState()).flush(false);
    super.fullBuild(monitor);
  }
  
  public void incrementalBuild(IResourceDelta delta, IProgressMonitor monitor)
    throws CoreException
  {
    if (!preBuildCheck()) {
      return;
    }
    IXMLBeansState xbeansState = (IXMLBeansState)getState();
    IXMLBeansIncrementalBuilder xbeansIncrBuilder = (IXMLBeansIncrementalBuilder)getIncrementalBuilder();
    // A delta with no relevant change leaves markers and state untouched and builds nothing.
    if (xbeansIncrBuilder.hasRelevantChanges(delta))
    {
      getProject().deleteMarkers("com.bea.workshop.xmlbeans.core.problem", true, IResource.DEPTH_INFINITE);
      // Builds incrementally only when the state has been built and still holds a schema type
      // system. Otherwise it clears the type system and calls super.fullBuild directly, so this
      // class's fullBuild, with its second prefs check, marker deletion and state flush, is
      // skipped.
      if ((xbeansState.hasBeenBuilt()) && (xbeansState.getSchemaTypeSystem() != null)) {
        super.incrementalBuild(delta, monitor);
      } else {
        xbeansState.setSchemaTypeSystem(null);
        LoggingService.logDebug(XMLBeansBuilderPlugin.getDefault(), "Project has not been built, executing full XMLBeans build");
        super.fullBuild(monitor);
      }
    }
  }
  
  private boolean preBuildCheck()
    throws CoreException
  {
    boolean nodeExists = false;
    XMLBeansPrefs xbeansPrefs = (XMLBeansPrefs)getPrefs();
    try
    {
      // nodeExists("") asks whether the node itself still exists; a BackingStoreException below
      // counts as missing.
      nodeExists = xbeansPrefs.getPrefsNode().nodeExists("");
    }
    catch (BackingStoreException bse)
    {
      nodeExists = false;
    }
    // The marker replaces the XMLBeans markers on the project itself, and the false result makes
    // the calling build return without building.
    if (!nodeExists) {
      getProject().deleteMarkers("com.bea.workshop.xmlbeans.core.problem", true, IResource.DEPTH_ZERO);
      createMarker(getProject(), XMLBeansBuilderPlugin.getResourceString("prefs-node-missing"), IMarker.SEVERITY_ERROR);
    }
    return nodeExists;
  }
  
  protected void startupOnInitialize()
  {
    super.startupOnInitialize();
    this.filer = createFiler();
    IProject project = getProject();
    // Registering here is what lets getBuilder(project) find this instance later.
    addBuilder(project, this);
    // Without a loadable schema type system the last built state is forgotten, so the next build
    // is a full one.
    if (XMLBeansBuilderPlugin.getDefault().getSchemaTypeSystem(project) == null)
    {
      LoggingService.logDebug(XMLBeansBuilderPlugin.getDefault(), "Unable to load SchemaTypeSystem for project " + project + ", clearing build state");
      forgetLastBuiltState();
    }
    try
    {
      // A failure to create the directories is logged and startup continues.
      new XMLBeansEnabler().createDirs(getProject(), getPrefs());
    }
    catch (CoreException ce)
    {
      LoggingService.logException(XMLBeansBuilderPlugin.getDefault(), ce);
    }
  }
  
  private Object createFiler()
  {
    IProject project = getProject();
    IXMLBeansBuilderDependencyFactory factory = (IXMLBeansBuilderDependencyFactory)project.getAdapter(IXMLBeansBuilderDependencyFactory.class);
    if (factory != null) {
      return factory.createXMLBeansFiler(this);
    }
    return null;
  }
  
  /**
   * Both public convenience forms only reorder arguments for the last overload; this one passes -1
   * as the line number.
   */
  public static IMarker createMarker(IResource resource, String msg, int severity)
    throws CoreException
  {
    return createMarker(resource, severity, msg, -1);
  }
  
  public static IMarker createMarker(IResource resource, String msg, int lineNo, int severity)
    throws CoreException
  {
    return createMarker(resource, severity, msg, lineNo);
  }
  
  public static IMarker createMarker(IResource resource, int severity, String msg, int lineNo)
    throws CoreException
  {
    IMarker marker = resource.createMarker("com.bea.workshop.xmlbeans.core.problem");
    
    marker.setAttribute("severity", severity);
    marker.setAttribute("message", msg);
    // A negative line number leaves lineNumber unset: createMarker(res, "msg",
    // IMarker.SEVERITY_ERROR) passes -1, so only severity and message are set. The keys are the
    // values of IMarker.SEVERITY, MESSAGE and LINE_NUMBER.
    if (lineNo >= 0) {
      marker.setAttribute("lineNumber", lineNo);
    }
    return marker;
  }
}

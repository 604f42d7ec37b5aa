/*
 * Re-exports a plugin project as a jar into a configured directory whenever the project changes.
 * build reads the export directory and echo flag from the plugin preferences and decides from the
 * resource delta, or from a full build, whether an export is needed. It then removes the plugin's
 * earlier jars and Ivy files, delivers an Ivy descriptor if the project has ivy.xml, and schedules
 * a PDE export job. All export jobs share one static scheduling rule, so they run one at a time.
 * Progress lines go to a named console that is found or created on demand.
 */
package org.valsavio.eclipse.builder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Map;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.deliver.DeliverOptions;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.settings.IvySettings;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.pde.core.plugin.PluginRegistry;
import org.eclipse.pde.internal.core.exports.FeatureExportInfo;
import org.eclipse.pde.internal.core.exports.PluginExportOperation;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

@SuppressWarnings("restriction")
public class PluginExportBuilder extends IncrementalProjectBuilder {

  /**
   * Created lazily by getMutexRule and shared by every builder instance.
   */
  private static ISchedulingRule mutexRule = null;

  private static class PluginFileFilter implements FileFilter {
    private String pluginId;

    public PluginFileFilter(String pluginId) {
      // The underscore makes id a.b match a.b_1.0.0.jar but not a.bc_1.0.0.jar.
      this.pluginId = pluginId + "_";
    }

    @Override
    public boolean accept(File pathname) {
      return pathname.getName().startsWith(pluginId);
    }
  }

  @SuppressWarnings("rawtypes")
  @Override
  protected IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException {

    final MessageConsoleStream con = getConsole(CONSOLE_NAME, null);
    final String exportDir = Activator.getStringValue(PrefMain.EXPORT_DIR);
    // Without an export directory the builder does nothing on any kind of build.
    if (exportDir == null || exportDir.isEmpty())
      return null;

    final boolean echo = Activator.getBooleanValue(PrefMain.EXPORT_MSG);

    try {
      IProject project = getProject();
      final IPluginModelBase model = PluginRegistry.findModel(project);
      final String pluginId = model.getBundleDescription().getSymbolicName();

      boolean needRebuild = false;
      // A null delta means no change information is available; that case falls through to the
      // full-build check below.
      IResourceDelta delta = getDelta(project);
      if (delta != null) {
        // Only the project's direct children are inspected; derived resources and .svn folders
        // never trigger an export.
        for (IResourceDelta child : delta.getAffectedChildren()) {
          if (child.getResource().isDerived())
            continue;
          if (child.getResource().getName().equals(".svn"))
            continue;
          // On the first relevant child with echo on, a timestamped header is written and each
          // changed name is listed after it. With echo off the loop stops at once, since one
          // change is enough to export.
          if (!needRebuild) {
            needRebuild = true;
            if (echo) {
              String timeStamp =
                  String.format("%1$tH:%1$tM:%1$tS,%1$tL", Calendar.getInstance());
              con.write(timeStamp
                  + " Plugin Export Builder "
                  + pluginId
                  + "\n");
            } else
              break;
          }
          con.write("  " + child.getResource().getName() + "\n");
        }
      }

      // A full build exports even when no relevant child changed.
      if (!needRebuild && kind == FULL_BUILD) {
        needRebuild = true;
        if (echo) {
          String timeStamp =
              String.format("%1$tH:%1$tM:%1$tS,%1$tL", Calendar.getInstance());
          con.write(timeStamp
              + " Plugin Export Builder "
              + pluginId
              + "\n");
        }
      }

      if (needRebuild) {
        PluginFileFilter ff = new PluginFileFilter(pluginId);

        // listFiles returns null when the plugins directory is missing, and that case is skipped.
        File pluginsDir = new File(exportDir, "plugins");
        File[] deleteFiles = pluginsDir.listFiles(ff);
        if (deleteFiles != null)
          for (File file : deleteFiles)
            file.delete();

        File ivyDir = new File(exportDir, "ivy");
        // mkdir creates only one level, so this succeeds only when the export directory already
        // exists.
        if (!ivyDir.exists())
          ivyDir.mkdir();
        deleteFiles = ivyDir.listFiles(ff);
        if (deleteFiles != null)
          for (File file : deleteFiles)
            file.delete();

        String qualifier = "0";
        File ivySrc = project.getFile("ivy.xml").getLocation().toFile();
        if (ivySrc.exists()) {
          String version =
              model.getBundleDescription().getVersion().toString()
                  .replace("qualifier", qualifier);
          deliver(ivySrc, ivyDir, pluginId, version);
        }

        Job job =
            getExportJob(model, exportDir, "Export plugin " + pluginId,
                qualifier);

        // The shared rule keeps exports from different projects from running at the same time.
        job.setRule(getMutexRule());

        job.schedule();
      }
    } catch (IOException e) {
      // Console writes can throw IOException; it surfaces here unchecked.
      throw new RuntimeException(e);
    }

    // Returning null asks for no other projects' deltas on the next build.
    return null;
  }

  private void deliver(File ivySrc, File ivyDir, String pluginId, String version) {
    Ivy ivy = Ivy.newInstance();
    try {
      ivy.configure(new File(Activator.getStringValue(PrefMain.IVY_SETTINGS)));
      IvySettings st = ivy.getSettings();
      st.addAllVariables(System.getProperties());
      File buildProperties = new File(ivySrc.getParentFile(), "ivy-build.properties");
      if (buildProperties.exists()) {
        st.loadProperties(buildProperties);
      }
      ResolveReport reportIvy = ivy.resolve(ivySrc);

      // Dynamic revisions stay as written in the delivered file instead of being replaced by
      // resolved ones.
      ivy.deliver(reportIvy.getModuleDescriptor().getModuleRevisionId(), version,
          new File(ivyDir, pluginId + "_[revision].xml").getPath(),
          DeliverOptions.newInstance(st)
              .setStatus("integration")
              .setValidate(false)
              .setResolveDynamicRevisions(false));

    } catch (ParseException e) {
      throw new RuntimeException(e);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Exports a single plugin as a jar into the directory, without sources and with binary cycles
   * allowed. The returned operation is a Job that the caller schedules.
   */
  protected Job getExportJob(IPluginModelBase model, String exportDir,
      String jobName, String qualifier) {
    FeatureExportInfo info = new FeatureExportInfo();
    info.toDirectory = true;
    info.useJarFormat = true;
    info.exportSource = false;
    info.allowBinaryCycles = true;

    info.destinationDirectory = exportDir;
    info.qualifier = qualifier;
    info.items = new IPluginModelBase[] { model };

    return new PluginExportOperation(info, jobName);
  }

  /**
   * The rule conflicts with and contains only itself, so jobs holding it wait for each other but
   * not for other rules.
   */
  private static ISchedulingRule getMutexRule() {
    if (mutexRule == null) {
      mutexRule = new ISchedulingRule() {
        @Override
        public boolean isConflicting(ISchedulingRule rule) {
          if (rule == this) {
            return true;
          } else {
            return false;
          }
        }

        @Override
        public boolean contains(ISchedulingRule rule) {
          if (rule == this) {
            return true;
          } else {
            return false;
          }
        }
      };
    }
    return mutexRule;
  }

  /**
   * Reuses a registered console with the given name, or else adds a new one. Each call returns a
   * new stream that brings the console forward when written to.
   */
  public static MessageConsoleStream getConsole(String consoleName, ImageDescriptor imageDescriptor) {
    MessageConsole console = null;
    IConsoleManager conMan = ConsolePlugin.getDefault().getConsoleManager();
    for (IConsole cons : conMan.getConsoles()) {
      if (cons.getName().equals(consoleName)) {
        console = (MessageConsole) cons;
        break;
      }
    }
    if (console == null) {
      console = new MessageConsole(consoleName, imageDescriptor);
      conMan.addConsoles(new IConsole[] { console });
    }
    MessageConsoleStream log = console.newMessageStream();
    log.setActivateOnWrite(true);
    return log;
  }

  /**
   * Streams are closed even if reading or writing throws.
   */
  public static void copy(File src, File dst) throws IOException {
    // Copies src to dst in 8 KB chunks, overwriting any existing dst content.
    try (InputStream in = new BufferedInputStream(new FileInputStream(src));
        OutputStream out = new BufferedOutputStream(new FileOutputStream(dst))) {

      // Transfer bytes from in to out
      byte[] buf = new byte[8 * 1024]; // 8Кб
      int len;
      // read returns -1 at end of stream, which ends the loop.
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
      }
    }
  }

  private static final String CONSOLE_NAME = "BuTu Export Plugin console";
}

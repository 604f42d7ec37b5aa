/*
 * Integration tests that run inside a workbench. The main test creates a PDE plugin project that
 * uses the export builder and points the builder's configuration preferences at a temporary Ivy
 * settings file and export folder. It then builds and checks the exported jar, the delivered Ivy
 * file and the console log. After each build the test pumps the UI event loop until the job named
 * for the export is gone, and console checks poll the console document for up to ten seconds.
 * ivySettings and ivyModule produce the Ivy XML that MainIT also uses.
 */
package org.valsavio.eclipse.builder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Random;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.junit.Test;

public class PluginExportBuilderIT {

  private static final String ID = "test.plugin";

  @Test
  public void buildExportsPluginAndDeliversIvyFile() throws Exception {
    // The host's Ant Home, as a user sets it: Maven Central has no Ant bundle with Ant's jars.
    InstanceScope.INSTANCE.getNode("org.eclipse.ant.core")
        .put("ant_home_entries", System.getProperty("ant.home.entries"));
    // Auto-build is off so that builds run only when the test asks for them, and each one can be
    // awaited.
    IWorkspaceDescription workspace = ResourcesPlugin.getWorkspace().getDescription();
    workspace.setAutoBuilding(false);
    ResourcesPlugin.getWorkspace().setDescription(workspace);

    File tmp = Files.createTempDirectory("builder").toFile();
    File settings = new File(tmp, "ivysettings.xml");
    Files.writeString(settings.toPath(), ivySettings(new File(tmp, "repo")));
    File export = new File(tmp, "export");
    File plugins = new File(export, "plugins");
    plugins.mkdirs();
    // One jar is an older version of the same plugin and the other has a name that only starts
    // with the ID; the export is expected to delete the first and keep the second.
    File stale = new File(plugins, ID + "_0.9.0.jar");
    File other = new File(plugins, ID + ".other_1.0.0.jar");
    stale.createNewFile();
    other.createNewFile();
    // The builder's settings are stored in configuration scope; EXPORT_MSG is switched on for the
    // console checks below.
    IEclipsePreferences prefs = ConfigurationScope.INSTANCE.getNode(Activator.PLUGIN_ID);
    prefs.put(PrefMain.IVY_SETTINGS, settings.getPath());
    prefs.put(PrefMain.EXPORT_DIR, export.getPath());
    prefs.putBoolean(PrefMain.EXPORT_MSG, true);

    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(ID);
    project.create(null);
    project.open(null);
    IProjectDescription description = project.getDescription();
    description.setNatureIds(new String[] { "org.eclipse.pde.PluginNature" });
    ICommand command = description.newCommand();
    // The builder ID is the bundle ID plus ".PluginExportBuilder"; listing it in the build spec is
    // what makes project.build run it.
    command.setBuilderName(Activator.PLUGIN_ID + ".PluginExportBuilder");
    description.setBuildSpec(new ICommand[] { command });
    project.setDescription(description, null);
    project.getFolder("META-INF").create(true, true, null);
    write(project, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
        + "Bundle-SymbolicName: " + ID + "\nBundle-Version: 1.0.0.qualifier\n");
    write(project, "build.properties", "bin.includes = META-INF/\n");
    write(project, "ivy.xml", ivyModule("test", ID, "${dep.rev}"));
    write(project, "ivy-build.properties", "dep.rev=1.2\n");

    // A full build with the export folder set schedules the export job, and build waits until that
    // job ends.
    build(project, IncrementalProjectBuilder.FULL_BUILD);
    File jar = new File(plugins, ID + "_1.0.0.0.jar");
    assertTrue(jar.isFile() && !stale.exists() && other.exists());
    String ivy = Files.readString(new File(export, "ivy/" + ID + "_1.0.0.0.xml").toPath());
    assertTrue(ivy, ivy.contains("revision=\"1.0.0.0\"") && ivy.contains("status=\"integration\"")
        && ivy.contains("name=\"dep\" rev=\"1.2\""));
    // The first message is a timestamp such as 09:15:02,347, then the builder name and the project
    // ID, on one line.
    assertTrue(consoleText("\n").matches("\\d\\d:\\d\\d:\\d\\d,\\d\\d\\d Plugin Export Builder "
        + ID + "\n"));

    // Changing a file and building incrementally logs each changed path, indented by two spaces,
    // under the project line.
    write(project, "build.properties", "bin.includes = META-INF/,build.properties\n");
    build(project, IncrementalProjectBuilder.INCREMENTAL_BUILD);
    assertTrue(consoleText("  build.properties\n").endsWith(ID + "\n  build.properties\n"));

    // Derived and .svn changes alone, or no export folder: nothing is exported.
    project.getFolder("bin").create(true, true, null);
    project.getFolder("bin").setDerived(true, null);
    project.getFolder(".svn").create(true, true, null);
    // project.build is called directly rather than through build, because build would wait on a
    // job that should not exist.
    project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
    assertFalse(exportScheduled());
    // Clearing removes all three keys, the export folder among them, and the jar exported earlier
    // must be left in place.
    prefs.clear();
    project.build(IncrementalProjectBuilder.FULL_BUILD, null);
    assertFalse(exportScheduled());
    assertTrue(jar.isFile());
  }

  @Test
  public void addingNatureConfiguresIt() throws Exception {
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("nature.test");
    project.create(null);
    project.open(null);
    IProjectDescription description = project.getDescription();
    description.setNatureIds(new String[] { Activator.PLUGIN_ID + ".PluginExportNature" });
    // The nature's configure step writes to System.out, so output is captured while the
    // description is set, and System.out is restored in finally even if that call throws.
    PrintStream out = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setOut(new PrintStream(log, true));
    try {
      project.setDescription(description, null);
    } finally {
      System.setOut(out);
    }
    assertTrue(log.toString().contains("Plugin Export Nature - Configure"));
  }

  @Test
  public void copyCopiesFileLargerThanBuffer() throws Exception {
    // Seed 1 gives the same 20000 bytes on each run; the whole array must come back byte for byte.
    byte[] data = new byte[20000];
    new Random(1).nextBytes(data);
    File src = File.createTempFile("src", ".bin");
    File dst = File.createTempFile("dst", ".bin");
    Files.write(src.toPath(), data);
    PluginExportBuilder.copy(src, dst);
    assertArrayEquals(data, Files.readAllBytes(dst.toPath()));
  }

  /** Settings with one filesystem repository, written here, that holds org.dep#dep;1.2. */
  static String ivySettings(File repo) throws Exception {
    // The repository uses the organisation/module/revision layout, e.g.
    // repo/org.dep/dep/1.2/ivy-1.2.xml next to dep-1.2.jar, which the two patterns below resolve.
    File module = new File(repo, "org.dep/dep/1.2");
    module.mkdirs();
    Files.writeString(new File(module, "ivy-1.2.xml").toPath(), ivyModule("org.dep", "dep", null));
    new File(module, "dep-1.2.jar").createNewFile();
    // The cache sits beside the repository, in the parent folder's cache directory.
    String pattern = repo.getPath() + "/[organisation]/[module]/[revision]/";
    return "<ivysettings><settings defaultResolver=\"repo\"/><caches defaultCacheDir=\""
        + repo.getPath() + "/../cache\"/><resolvers><filesystem name=\"repo\"><ivy pattern=\""
        + pattern + "ivy-[revision].xml\"/><artifact pattern=\"" + pattern
        + "[artifact]-[revision].[ext]\"/></filesystem></resolvers></ivysettings>";
  }

  /** A module of revision 1.2 that, given a revision, depends on org.dep#dep at it. */
  static String ivyModule(String org, String name, String depRevision) {
    // With depRevision null no dependencies element is written, which is how the dep module itself
    // is produced.
    return "<ivy-module version=\"2.0\"><info organisation=\"" + org + "\" module=\"" + name
        + "\" revision=\"1.2\"/>" + (depRevision == null ? "" : "<dependencies><dependency "
            + "org=\"org.dep\" name=\"dep\" rev=\"" + depRevision + "\"/></dependencies>")
        + "</ivy-module>";
  }

  private static void write(IProject project, String path, String text) throws Exception {
    // Writes through the filesystem, then refreshes the file at depth zero so the workspace sees
    // the change before the next build.
    Files.writeString(project.getFile(path).getLocation().toFile().toPath(), text);
    project.getFile(path).refreshLocal(0, null);
  }

  private static void build(IProject project, int kind) throws Exception {
    // project.build returns before the export job ends, so events are dispatched until no job with
    // the export name remains and the assertions see finished output.
    project.build(kind, null);
    while (exportScheduled())
      dispatch();
  }

  private static boolean exportScheduled() {
    // find(null) returns every job the manager knows of; the match is by exact name, including the
    // test's ID.
    for (Job job : Job.getJobManager().find(null))
      if (job.getName().equals("Export plugin " + ID))
        return true;
    return false;
  }

  /** The console's text, once it ends with the suffix or after ten seconds. */
  private static String consoleText(String suffix) throws Exception {
    for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles())
      if (console.getName().equals("BuTu Export Plugin console")) {
        // The bundle does not require org.eclipse.text, which holds the document's type.
        Object document = ((MessageConsole) console).getDocument();
        // Polls for up to ten seconds; on timeout the current text is returned anyway, so the
        // failing assertion shows it. Returns null if no console with that name exists.
        long end = System.currentTimeMillis() + 10000;
        String text;
        while (!(text = (String) document.getClass().getMethod("get").invoke(document))
            .endsWith(suffix) && System.currentTimeMillis() < end)
          dispatch();
        return text;
      }
    return null;
  }

  private static void dispatch() throws InterruptedException {
    // readAndDispatch returns false when no event was waiting, so the thread sleeps 20 ms instead
    // of spinning; Display.getCurrent only works because the tests run on the UI thread.
    if (!Display.getCurrent().readAndDispatch())
      Thread.sleep(20);
  }
}

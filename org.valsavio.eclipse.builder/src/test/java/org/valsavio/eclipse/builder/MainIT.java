/*
 * Runs Main.main end to end against a fixed directory layout. It writes an Ivy settings file under
 * /build/java/ivy and a module with ivy.xml and ivy-build.properties under
 * e:/projects/eclipse/glance.bluz.platform. It then checks the ivy.xml and pom.xml that appear
 * under e:. The finally block removes the e: tree and the part of /build the test made, so reruns
 * start from the same state.
 */
package org.valsavio.eclipse.builder;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Test;

public class MainIT {

  @Test
  public void deliversIvyFileAndWritesPom() throws Exception {
    File settingsDir = new File("/build/java/ivy");
    // If /build already exists, only the ivy folder is removed afterwards; otherwise the whole
    // /build tree is removed.
    File created = new File("/build").exists() ? settingsDir : new File("/build");
    File module = new File("e:/projects/eclipse/glance.bluz.platform");
    settingsDir.mkdirs();
    module.mkdirs();
    try {
      Files.writeString(new File(settingsDir, "ivysettings-glance.xml").toPath(),
          PluginExportBuilderIT.ivySettings(new File(new File("e:").getAbsoluteFile(), "repo")));
      Files.writeString(new File(module, "ivy.xml").toPath(),
          PluginExportBuilderIT.ivyModule("glance", "glance.bluz.platform", "${dep.rev}"));
      Files.writeString(new File(module, "ivy-build.properties").toPath(), "dep.rev=1.2\n");

      Main.main(new String[0]);

      String ivy = Files.readString(Path.of("e:/ivy.xml"));
      // Expected: revision 1.0.0 with status integration, and ${dep.rev} replaced by 1.2 from
      // ivy-build.properties.
      assertTrue(ivy, ivy.contains("revision=\"1.0.0\"") && ivy.contains("status=\"integration\"")
          && ivy.contains("name=\"dep\" rev=\"1.2\""));
      String pom = Files.readString(Path.of("e:/pom.xml"));
      assertTrue(pom, pom.contains("<artifactId>glance.bluz.platform</artifactId>")
          && pom.contains("<artifactId>dep</artifactId>") && pom.contains("<version>1.2</version>"));
    } finally {
      delete(new File("e:"));
      delete(created);
    }
  }

  private static void delete(File dir) throws Exception {
    // Sorting in reverse puts each child before its parent, so each directory is empty when it is
    // deleted; Files.walk throws if dir does not exist.
    try (Stream<Path> paths = Files.walk(dir.toPath())) {
      paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }
  }
}

/*
 * Runs the builder's Ivy steps as a standalone program. It configures Ivy from a settings file,
 * adds JVM system properties and a per-module properties file as variables, and resolves the
 * module's ivy.xml. From the resolved module descriptor it then delivers an Ivy file and writes a
 * Maven POM.
 */
package org.valsavio.eclipse.builder;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.deliver.DeliverOptions;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.settings.IvySettings;
import org.apache.ivy.plugins.parser.m2.PomModuleDescriptorWriter;

public class Main {

  public static void main(String[] args) {

    final String moduleName = "glance.bluz.platform";
    Ivy ivy = Ivy.newInstance();
    try {
      ivy.configure(new File("//build/java/ivy/ivysettings-glance.xml"));
      IvySettings st = ivy.getSettings();
      st.addAllVariables(System.getProperties());
      st.loadProperties(new File("e:/projects/eclipse/" + moduleName + "/ivy-build.properties"));
      File ivyxml = new File("e:/projects/eclipse/" + moduleName + "/ivy.xml");
      ResolveReport reportIvy = ivy.resolve(ivyxml);

      // Delivery runs with status integration and without validation.
      DeliverOptions options = DeliverOptions.newInstance(st);
      options.setStatus("integration");
      options.setValidate(false);
      // The destination pattern has no tokens, so each run overwrites the same file with revision
      // 1.0.0.
      ivy.deliver(reportIvy.getModuleDescriptor().getModuleRevisionId(), "1.0.0", "e:/ivy.xml",
          options);

      // The POM is built from the resolved descriptor, not from the delivered file.
      PomModuleDescriptorWriter.write(reportIvy.getModuleDescriptor(),
          PomModuleDescriptorWriter.DEFAULT_MAPPING, new File("e:/pom.xml"));

    } catch (ParseException e) {
      // Checked Ivy and file errors are rethrown unchecked, so a bad descriptor or missing file
      // ends the program with a stack trace.
      throw new RuntimeException(e);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

}

/*
 * Project nature whose lifecycle callbacks only print a trace line to standard output. It keeps no
 * project reference, so getProject returns null whatever setProject was given.
 */
package org.valsavio.eclipse.builder;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

public class PluginExportNature implements IProjectNature {

  @Override
  public void configure() throws CoreException {
    System.out.println("Plugin Export Nature - Configure");
  }

  @Override
  public void deconfigure() throws CoreException {
    System.out.println("Plugin Export Nature - DeConfigure");
  }

  @Override
  public IProject getProject() {
    System.out.println("Plugin Export Nature - Get Project");
    return null;
  }

  @Override
  public void setProject(IProject project) {
    System.out.println("Plugin Export Nature - Set Project");
  }

}

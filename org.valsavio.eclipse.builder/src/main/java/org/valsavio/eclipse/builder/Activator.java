/*
 * Keeps the plugin's configuration-scope preference node open while the bundle runs. Static
 * lookups read string and boolean settings from it under the same plugin id the preference page
 * writes to.
 */
package org.valsavio.eclipse.builder;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.service.prefs.Preferences;

public class Activator extends AbstractUIPlugin {

  @Override
  public void start(BundleContext context) throws Exception {
    super.start(context);
    pref = new ConfigurationScope().getNode(PLUGIN_ID);
  }

  @Override
  public void stop(BundleContext context) throws Exception {
    super.stop(context);
    pref = null;
  }

  public static String getStringValue(String property) {
    // Returns null when the key was never set, which the builder treats as not configured.
    return pref.get(property, null);
  }

  public static boolean getBooleanValue(String property) {
    // An unset flag reads as false.
    return pref.getBoolean(property, false);
  }

  private static Preferences pref;
  public static final String PLUGIN_ID = "org.valsavio.eclipse.builder";
}

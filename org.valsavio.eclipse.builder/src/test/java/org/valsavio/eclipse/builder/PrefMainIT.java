/*
 * Drives the builder's preference page through a real PreferenceDialog. It fills the two text
 * fields, ticks every check box and presses OK by sending a selection event. It then checks that
 * Activator returns the stored values and that a reopened page shows them. find walks the widget
 * tree, so controls are reached by type and order rather than by name.
 */
package org.valsavio.eclipse.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;

public class PrefMainIT {

  @Test
  public void okStoresValuesThatActivatorReads() throws Exception {
    // The test starts from empty preferences, with both strings null and the flag false, so it
    // needs a fresh configuration.
    assertNull(Activator.getStringValue(PrefMain.IVY_SETTINGS));
    assertNull(Activator.getStringValue(PrefMain.EXPORT_DIR));
    assertFalse(Activator.getBooleanValue(PrefMain.EXPORT_MSG));

    File dir = Files.createTempDirectory("pref").toFile();
    File settings = new File(dir, "ivysettings.xml");
    settings.createNewFile();

    PreferenceDialog dialog = openPage();
    Control page = ((IPreferencePage) dialog.getSelectedPage()).getControl();
    List<Text> texts = find(page, Text.class);
    // In tree order, the first Text holds the Ivy settings path and the second holds the export
    // folder.
    texts.get(0).setText(settings.getPath());
    texts.get(1).setText(dir.getPath());
    for (Button button : find(page, Button.class))
      if ((button.getStyle() & SWT.CHECK) != 0)
        button.setSelection(true);
    // The OK button is the one whose data is IDialogConstants.OK_ID; a Selection event on it runs
    // the dialog's OK path, which stores the page values and closes the dialog.
    for (Button button : find(dialog.getShell(), Button.class))
      if (Integer.valueOf(IDialogConstants.OK_ID).equals(button.getData()))
        button.notifyListeners(SWT.Selection, new Event());

    assertEquals(settings.getPath(), Activator.getStringValue(PrefMain.IVY_SETTINGS));
    assertEquals(dir.getPath(), Activator.getStringValue(PrefMain.EXPORT_DIR));
    assertTrue(Activator.getBooleanValue(PrefMain.EXPORT_MSG));

    dialog = openPage();
    texts = find(((IPreferencePage) dialog.getSelectedPage()).getControl(), Text.class);
    assertEquals(settings.getPath(), texts.get(0).getText());
    assertEquals(dir.getPath(), texts.get(1).getText());
    dialog.close();
  }

  private static PreferenceDialog openPage() {
    PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null,
        "org.valsavio.eclipse.builder.PrefMain", null, null);
    // The dialog is non-blocking, so open returns and the test can work on the dialog itself.
    dialog.setBlockOnOpen(false);
    dialog.open();
    return dialog;
  }

  /**
   * Depth-first with the parent before its children, so results follow the widget tree order; the
   * control itself is included if it matches.
   */
  static <T> List<T> find(Control control, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(control))
      found.add(type.cast(control));
    if (control instanceof Composite)
      for (Control child : ((Composite) control).getChildren())
        found.addAll(find(child, type));
    return found;
  }
}

/*
 * Preference page for the builder's three settings: the Ivy settings file, the plugin export
 * directory and the console echo flag. Its store is configuration-scoped under the plugin id, the
 * same node Activator reads, so values saved here reach the builder. The key constants are shared
 * with the builder.
 */
package org.valsavio.eclipse.builder;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class PrefMain extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

  // создаем менеджер хранения настроек плагина
  private ScopedPreferenceStore preferences;

  /**
   * Key for the Ivy settings file path that deliver configures Ivy from.
   */
  public static final String IVY_SETTINGS = "org.valsavio.eclipse.builder.IvySettings";
  /**
   * Key for the export directory; when it is empty the builder skips every export.
   */
  public static final String EXPORT_DIR = "org.valsavio.eclipse.builder.ExportDirectory";
  /**
   * Key for the flag that makes the builder list changed resources on its console.
   */
  public static final String EXPORT_MSG = "org.valsavio.eclipse.builder.ExportMessages";

  public PrefMain() {
    // GRID lays the editors out in a grid with each label beside its field.
    super(GRID);
    preferences = new ScopedPreferenceStore(new ConfigurationScope(), Activator.PLUGIN_ID);
    // The store must be set before the field editors are created, so they load and save through it
    // when the page is shown and applied.
    setPreferenceStore(preferences);
  }

  @Override
  public void init(IWorkbench workbench) {

  }

  @Override
  protected void createFieldEditors() {
    FileFieldEditor ffe =
        new FileFieldEditor(IVY_SETTINGS, "Файл настроек Ivy", getFieldEditorParent());
    DirectoryFieldEditor destEditor =
        new DirectoryFieldEditor(EXPORT_DIR, "Каталог для экспорта плагинов",
            getFieldEditorParent());
    BooleanFieldEditor flag =
        new BooleanFieldEditor(EXPORT_MSG,
            "Выводить сообщения при экспорте",
            getFieldEditorParent());
    // Fields appear on the page in the order they are added.
    addField(ffe);
    addField(destEditor);
    addField(flag);
  }
}

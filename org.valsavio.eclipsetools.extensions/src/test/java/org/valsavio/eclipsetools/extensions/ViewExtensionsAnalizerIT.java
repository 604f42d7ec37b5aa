/*
 * Opens the extensions analyzer view, searches the extension point org.eclipse.ui.views and checks
 * the tree it fills. The tree has one item per extension, labelled with a number, the extension ID
 * and the contributing bundle, and child items for configuration elements. An unknown point must
 * leave the tree empty.
 */
package org.valsavio.eclipsetools.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

public class ViewExtensionsAnalizerIT {

  private static final String BUNDLE = "org.valsavio.eclipsetools.extensions";

  @Test
  public void searchListsExtensionsAndTheirElements() throws Exception {
    IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
        .showView(BUNDLE + ".ViewExtensionsAnalizer");
    Composite top = null;
    // The controls are found as the parent of the label with that text; if several labels match,
    // the last one wins, and top stays null if none does.
    for (Label label : find(view.getSite().getShell(), Label.class))
      if (label.getText().equals("Extension point id:"))
        top = label.getParent();
    Text text = find(top, Text.class).get(0);
    Button search = find(top, Button.class).get(0);
    Tree tree = find(top, Tree.class).get(0);

    text.setText("org.eclipse.ui.views");
    search.notifyListeners(SWT.Selection, new Event());
    TreeItem ours = null;
    for (TreeItem item : tree.getItems()) {
      // Each top-level item reads like "3 some.id (some.bundle)": digits, then the ID, then the
      // bundle in parentheses.
      assertTrue(item.getText(), item.getText().matches("\\d+ \\S+ \\(\\S+\\)"));
      if (item.getText().endsWith("(" + BUNDLE + ")"))
        ours = item;
    }
    // This bundle's own extension has no ID, so its label shows null.
    assertTrue(ours.getText().matches("\\d+ null \\(" + BUNDLE + "\\)"));
    // An Expand event carrying the item imitates a user opening it; its first child is read right
    // after.
    Event expand = new Event();
    expand.item = ours;
    tree.notifyListeners(SWT.Expand, expand);
    TreeItem element = ours.getItem(0);
    // The element label is a number, the element name view, null, the view ID and null again; the
    // item's data keeps the IConfigurationElement itself.
    assertTrue(element.getText(), element.getText()
        .matches("\\d+ view null " + BUNDLE + ".ViewExtensionsAnalizer null"));
    assertTrue(element.getData() instanceof IConfigurationElement);

    text.setText("no.such.point");
    search.notifyListeners(SWT.Selection, new Event());
    // A point with no extensions leaves no items, so each new search replaces the earlier results.
    assertEquals(0, tree.getItemCount());
  }

  private static <T> List<T> find(Control control, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(control))
      found.add(type.cast(control));
    if (control instanceof Composite)
      for (Control child : ((Composite) control).getChildren())
        found.addAll(find(child, type));
    return found;
  }
}

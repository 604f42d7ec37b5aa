/*
 * Shows an extension point's contributions as a tree in an Eclipse view; the user types the
 * point's id. Pressing Search looks the id up in the platform extension registry and makes the
 * result the viewer's input. The content provider then expands that point into its extensions,
 * their configuration elements and those elements' children, and the label provider renders each
 * node. The text and viewer fields are set in createPartControl and read later by the button
 * listener.
 */
package org.valsavio.eclipsetools.extensions;

import org.eclipse.core.internal.registry.ConfigurationElementHandle;
import org.eclipse.core.internal.registry.Handle;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

public class ViewExtensionsAnalizer
	extends
		ViewPart {

	private TreeViewer viewer;
	private Text text;

	public void createPartControl(Composite parent) {
		Composite top = new Composite(parent, SWT.NONE);
		// Three columns put the label, text field and button on one row, and the tree spans all
		// three below them.
		top.setLayout(new GridLayout(3, false));
		GridDataFactory.fillDefaults().applyTo(top);
		new Label(top, SWT.NONE).setText("Extension point id:");
		text = new Text(top, SWT.BORDER);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false)
				.applyTo(text);
		Button button = new Button(top, SWT.PUSH);
		button.setText("Search");
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IExtensionPoint point = Platform.getExtensionRegistry()
						.getExtensionPoint(text.getText());
				// viewer is assigned only after this listener is registered, but the button cannot
				// fire until createPartControl has returned, so the field is set by then.
				viewer.setInput(point);
			}
		});
		viewer = new TreeViewer(top);
		GridDataFactory.fillDefaults().grab(true, true).span(3, 1)
				.applyTo(viewer.getTree());
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof IExtension) {
					IExtension extension = (IExtension) element;
					String id = "";
					// Only registry handles carry a numeric id; for a handle with id 42, unique id
					// a.b and contributor c, the label reads "42 a.b (c)".
					if (extension instanceof Handle) id = String.format("%d",
							((Handle) extension).getId()) + " ";
					return id + extension.getUniqueIdentifier() + " ("
							+ extension.getContributor().getName() + ")";
				}
				if (element instanceof IConfigurationElement) {
					IConfigurationElement conf = (IConfigurationElement) element;
					String id = "";
					if (conf instanceof Handle) id = String.format("%d",
							((Handle) conf).getId()) + " ";
					// Attributes the element lacks come back null, and string concatenation shows
					// them as the text "null".
					return id + conf.getName() + " "
							+ conf.getAttribute("locationURI") + " "
							+ conf.getAttribute("id") + " " + conf.getAttribute("commandId");
				}
				return super.getText(element);
			}
		});
		viewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}

			@Override
			public void dispose() {
			}

			@Override
			public Object[] getElements(Object inputElement) {
				// The input is whatever the Search listener passed to setInput, the point returned
				// by the registry lookup.
				IExtensionPoint point = (IExtensionPoint) inputElement;
				return point.getExtensions();
			}

			@Override
			public Object[] getChildren(Object parentElement) {
				if (parentElement instanceof IExtension) {
					IExtension extension = (IExtension) parentElement;
					return extension.getConfigurationElements();
				} else if (parentElement instanceof IConfigurationElement) {
					IConfigurationElement configElement = (IConfigurationElement) parentElement;
					return configElement.getChildren();
				}
				// Any other element type has no children to list.
				return null;
			}

			@Override
			public Object getParent(Object element) {
				// Parents are not tracked, so the tree is walked only downward from the input.
				return null;
			}

			@Override
			public boolean hasChildren(Object element) {
				if (element instanceof IExtension) {
					IExtension extension = (IExtension) element;
					if (extension.getConfigurationElements().length > 0) return true;
					return false;
				} else if (element instanceof ConfigurationElementHandle) {
					IConfigurationElement configElement = (IConfigurationElement) element;
					if (configElement.getChildren().length > 0) return true;
					return false;
				}
				return false;
			}
		});
	}

	@Override
	public void setFocus() {
	}

}

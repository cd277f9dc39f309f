/*
 * Shows a library item in two tabs, one for its details and one for its usages, and keeps the
 * item's data-type connection in step with a shared provider. On each update the item is rebuilt
 * from the element node's id, and its kind is taken from the node's class. init registers a
 * listener for the provider's "dbQualName" property and close removes it, so the two calls must
 * stay matched. Commit, rollback and edit-lock changes go only to the details tab.
 */
package oracle.dbtools.unit_test.editor;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

import oracle.dbtools.raptor.controls.CustomTabbedPane;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.UtAddinArb;
import oracle.dbtools.unit_test.navigator.nodes.UtDefaultElement;
import oracle.dbtools.unit_test.navigator.nodes.UtStartupElement;
import oracle.dbtools.unit_test.navigator.nodes.UtTeardownElement;
import oracle.dbtools.unit_test.navigator.nodes.UtValidationElement;
import oracle.dbtools.unit_test.testObjects.ObjectUpdateException;
import oracle.dbtools.unit_test.testObjects.UtLibraryItem;

public class UtLibraryEditor extends UtEditor {

	private CustomTabbedPane _tabbed = new CustomTabbedPane();

	private LibraryDetails _details;
	private LibraryUsages _usages;

	@Override
	protected void init() {
		JPanel editorPanel = getEditorPanel();
		_details = new LibraryDetails(this);
		_usages = new LibraryUsages(this);
		editorPanel.setLayout(new BorderLayout());
		_tabbed.addTab(null, UtAddinArb.getString("DETAILS"), _details); //$NON-NLS-1$
		_tabbed.addTab(null, UtAddinArb.getString("USAGES"), _usages); //$NON-NLS-1$
		editorPanel.add(_tabbed, BorderLayout.CENTER);

		// From here on, a change to the provider's qualified name is applied to this editor
		// through the listener below.
		UtAddin.getDataTypeConnectionProvider().addPropertyChangeListener("dbQualName", providerQualNameListener);
	}

	@Override
	public void close() {
		// Removed before the base close, so the shared provider stops calling into a closed editor
		// and no longer holds a reference to it.
		UtAddin.getDataTypeConnectionProvider().removePropertyChangeListener("dbQualName", providerQualNameListener);
		super.close();
	}

	private PropertyChangeListener providerQualNameListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			String newValue = (String) event.getNewValue();
			UtLibraryEditor.this.setDataConnectionQualName(newValue);
		}
	};

	@Override 
	public void setDataConnectionQualName(String qualName) {
		super.setDataConnectionQualName(qualName);
		// Besides the base class's own handling, the name is also stored on the shared provider.
		UtAddin.getDataTypeConnectionProvider().setDataTypeConnectionQualName(qualName);
	}

	@Override
	protected void commit() throws ObjectUpdateException {
		if (null != _details) {
			_details.commit();
		}
	}

	@Override
	protected void rollback() {
		if (null != _details) {
			_details.rollback();
		}
	}

	@Override
	public void updateContent(boolean refresh) {
		// The refresh flag is not read, so both tabs are always rebuilt.
		updateContent(true, true);
	}

	void updateContent(boolean updateDetails, boolean updateUsages) {
		UtDefaultElement elementNode = getElementNode();
		String id = elementNode.getId();
		// The kind is chosen by the first matching node type, and any other node, such as a plain
		// UtDefaultElement, becomes DYNAMIC_VALUE_QUERY. For example, a UtTeardownElement with id
		// X gives the item (TEARDOWN, X).
		UtLibraryItem.Kind kind = null;
		if (elementNode instanceof UtStartupElement) {
			kind = UtLibraryItem.Kind.STARTUP;
		}
		else if (elementNode instanceof UtTeardownElement) {
			kind = UtLibraryItem.Kind.TEARDOWN;
		}
		else if (elementNode instanceof UtValidationElement) {
			kind = UtLibraryItem.Kind.VALIDATION;
		}
		else {
			kind = UtLibraryItem.Kind.DYNAMIC_VALUE_QUERY;
		}
		final UtLibraryItem item = new UtLibraryItem(kind, id);
		if (updateDetails) {
			_details.updateUI(item);
		}
		if (updateUsages) {
			_usages.updateUI(item);
		}
	}

	@Override
	protected void setHaveEditLock(boolean editLock) {
		super.setHaveEditLock(editLock);
		if (null != _details) {
			_details.toggleButtons();
		}
	}

}

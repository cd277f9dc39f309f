/*
 * Edits a lookup in a single details panel built from the node's data. Its toolbar holds pin,
 * refresh, edit, commit and rollback actions, and is created on first request and then cached.
 * Content is reloaded from the category and datatype pairs of the context's lookup node, and
 * commit, rollback and edit-lock changes are passed to the details panel.
 */
package oracle.dbtools.unit_test.editor;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import oracle.dbtools.unit_test.navigator.nodes.UtLookupEditorNode;
import oracle.dbtools.unit_test.navigator.nodes.UtLookupNode;
import oracle.dbtools.unit_test.testObjects.ObjectUpdateException;
import oracle.dbtools.unit_test.utils.UiUtils;
import oracle.ide.controls.Toolbar;
import oracle.ide.view.View;

public class UtLookupEditor extends UtEditor {

	private LookupDetails _details;
	private Toolbar _toolbar;

	public LookupDetails getDetails() {
		return _details;
	}

	@Override
	protected void init() {
		JPanel editorPanel = getEditorPanel();
		editorPanel.setLayout(new BorderLayout());
		_details = new LookupDetails(this, (UtLookupNode) getElementNode().getData());
		editorPanel.add(_details, BorderLayout.CENTER);
	}

	@Override
	public void editorShown() {
		updateToolbarActions(_toolbar);
	}

	protected UtLookupNode getNode() {
		// Both casts throw ClassCastException if the context node is not a lookup editor node
		// wrapping a UtLookupNode.
		UtLookupEditorNode node = (UtLookupEditorNode) getContext().getNode();
		return (UtLookupNode) node.getElement();
	}

	@Override
	public void updateContent(boolean refresh) {
		_details.updateUI(getNode().getCategoryPair(), getNode().getDatatypePair());
	}

	public Toolbar getToolbar() {
		// The toolbar is built only once, so later calls return the same toolbar and the actions
		// are never added twice.
		if (null == _toolbar) {
			_toolbar = new Toolbar();
			_toolbar.addToggleButton(getPinToggleAction());
			_toolbar.add(getRefreshAction());
			_toolbar.addSeparator();
			_toolbar.add(getEditAction());
			_toolbar.add(getCommitAction());
			_toolbar.add(getRollbackAction());
			View.updateToolbarActions(_toolbar);
			UiUtils.nameButtonsForQA(_toolbar, "UtLookupEditor"); //$NON-NLS-1$
		}
		return _toolbar;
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
	protected void setHaveEditLock(boolean editLock) {
		super.setHaveEditLock(editLock);
		if (null != _details) {
			// Reads the lock back from the base class instead of using the argument.
			_details.setEditable(haveEditLock());
		}
	}

}

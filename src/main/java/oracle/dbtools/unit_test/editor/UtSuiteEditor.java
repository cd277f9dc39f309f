/*
 * Shows a test suite in a details tab and a results tab, and runs the suite on a chosen
 * connection. Each tab is an anonymous subclass that builds its own toolbar on first request from
 * actions the editor owns, so both tabs share the pin, refresh and run actions and the connection
 * combo. Every update and every run works on a fresh UtSuite made from the element id. After a run
 * the results tab is brought to the front, and edits go through the details tab only.
 */
package oracle.dbtools.unit_test.editor;

import java.awt.BorderLayout;
import java.sql.Connection;

import javax.swing.JPanel;

import oracle.dbtools.raptor.controls.CustomTabbedPane;
import oracle.dbtools.unit_test.UtAddinArb;
import oracle.dbtools.unit_test.runner.Runner;
import oracle.dbtools.unit_test.testObjects.ObjectUpdateException;
import oracle.dbtools.unit_test.testObjects.UtSuite;
import oracle.dbtools.unit_test.utils.UiUtils;
import oracle.ide.controls.Toolbar;
import oracle.ide.view.View;

public class UtSuiteEditor extends UtEditor {
	
	private CustomTabbedPane _tabbed = new CustomTabbedPane();
	
	private SuiteDetails _details;
	private ResultsTreePanel _results;

	@Override
	protected void init() {
		// This toolbar adds edit, commit and rollback to the shared actions, while the results
		// toolbar below leaves them out.
		_details = new SuiteDetails(this) {
			private static final long serialVersionUID = 1L;
			private Toolbar _toolbar;
			@Override
			public Toolbar getToolbar() {
				if (null == _toolbar) {
					_toolbar = new Toolbar();
					_toolbar.addToggleButton(UtSuiteEditor.this.getPinToggleAction());
					_toolbar.add(UtSuiteEditor.this.getRefreshAction());
					_toolbar.addSeparator();
					_toolbar.add(UtSuiteEditor.this.getRunAction(UtAddinArb.getString("RUN_SUITE"))); //$NON-NLS-1$
					_toolbar.addSeparator();
					_toolbar.add(UtSuiteEditor.this.getEditAction());
					_toolbar.add(UtSuiteEditor.this.getCommitAction());
					_toolbar.add(UtSuiteEditor.this.getRollbackAction());
					UtSuiteEditor.this.addConnectionCombo(_toolbar);
					View.updateToolbarActions(_toolbar);
					UiUtils.nameButtonsForQA(_toolbar, "SuiteDetails"); //$NON-NLS-1$
				}
				return _toolbar;
			}
		};
		_results = new ResultsTreePanel() {
			private static final long serialVersionUID = 1L;
			private Toolbar _toolbar;
			@Override
			protected Toolbar getToolbar() {
				if (null == _toolbar) {
					_toolbar = new Toolbar();
					_toolbar.addToggleButton(UtSuiteEditor.this.getPinToggleAction());
					_toolbar.add(UtSuiteEditor.this.getRefreshAction());
					_toolbar.addSeparator();
					_toolbar.add(UtSuiteEditor.this.getRunAction(UtAddinArb.getString("RUN_SUITE"))); //$NON-NLS-1$
					UtSuiteEditor.this.addConnectionCombo(_toolbar);
					View.updateToolbarActions(_toolbar);
					UiUtils.nameButtonsForQA(_toolbar, "SuiteResults"); //$NON-NLS-1$
				}
				return _toolbar;
			}
		};
		JPanel editorPanel = getEditorPanel();
		editorPanel.setLayout(new BorderLayout());
		_tabbed.addTab(null, UtAddinArb.getString("DETAILS"), _details); //$NON-NLS-1$
		_tabbed.addTab(null, UtAddinArb.getString("RESULTS"), _results); //$NON-NLS-1$
		editorPanel.add(_tabbed, BorderLayout.CENTER);
	}

	@Override
	public void editorShown() {
		// getToolbar builds a toolbar the first time it is called, so showing the editor also
		// creates both toolbars before their actions are updated.
		View.updateToolbarActions(_details.getToolbar());
		View.updateToolbarActions(_results.getToolbar());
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
		// The same suite object is given to both tabs, and the refresh flag is not read.
		UtSuite suite = new UtSuite(getElementId());
		_details.updateUI(suite);
		_results.updateUI(suite);
	}
	
	@Override
	protected void run(Connection connection) {
		// The results tab is selected only after executeSuite returns.
		new Runner(connection).executeSuite(new UtSuite(getElementId()), null, true, true);
		int panelIndex = _tabbed.getPanelIndex(_results);
		_tabbed.setSelectedIndex(panelIndex);
	}
	
	@Override
	protected void setHaveEditLock(boolean editLock) {
		super.setHaveEditLock(editLock);
		if (null != _details) {
			_details.setEditable(haveEditLock());
		}
	}

	@Override
	protected void stopEditing() {
		// The details panel finishes its own editing before the base class does.
		if (null != _details) {
			_details.stopEditing();
		}
		super.stopEditing();
	}

}

/*
 * Shows a unit test in a details tab and a results tab, and can either run the whole test or debug
 * one of its implementations on a chosen connection. The details tab tracks which implementation
 * is current, and the id and name getters read from it, so init must have run first. Reloading
 * releases the edit lock, rebuilds both tabs from a fresh UtTest made from the element id, takes
 * the lock again and then refreshes the toolbars. Commit, rollback and edit-lock changes go only
 * to the details tab.
 */
package oracle.dbtools.unit_test.editor;

import java.awt.BorderLayout;
import java.sql.Connection;

import javax.swing.JPanel;

import oracle.dbtools.raptor.controls.CustomTabbedPane;
import oracle.dbtools.unit_test.UtAddinArb;
import oracle.dbtools.unit_test.runner.Debugger;
import oracle.dbtools.unit_test.runner.Runner;
import oracle.dbtools.unit_test.testObjects.ObjectUpdateException;
import oracle.dbtools.unit_test.testObjects.UtTest;
import oracle.dbtools.unit_test.testObjects.UtTestImpl;
import oracle.dbtools.unit_test.utils.UiUtils;
import oracle.ide.controls.Toolbar;
import oracle.ide.view.View;

public class UtTestEditor extends UtEditor {

	private CustomTabbedPane _tabbed = new CustomTabbedPane();

	private TestDetails _details;
	private ResultsTreePanel _results;

	/**
	 * Throws NullPointerException if called before init has created the details panel.
	 */
	public String getUtId() {
		return _details.getTestImpl().getUtId();
	}

	public String getUtiId() {
		return _details.getTestImpl().getUtiId();
	}

	@Override
	protected void init() {
		_details = new TestDetails(this) {
			private static final long serialVersionUID = 1L;
			private Toolbar _toolbar;

			@Override
			public Toolbar getToolbar() {
				if (null == _toolbar) {
					_toolbar = new Toolbar();
					_toolbar.addToggleButton(UtTestEditor.this.getPinToggleAction());
					_toolbar.add(UtTestEditor.this.getRefreshAction());
					_toolbar.addSeparator();
					// Only this toolbar offers debug; the results toolbar has run but no debug or
					// edit actions.
					_toolbar.add(UtTestEditor.this.getDebugAction());
					_toolbar.add(UtTestEditor.this.getRunAction(UtAddinArb.getString("RUN_TEST"))); //$NON-NLS-1$
					_toolbar.addSeparator();
					_toolbar.add(UtTestEditor.this.getEditAction());
					_toolbar.add(UtTestEditor.this.getCommitAction());
					_toolbar.add(UtTestEditor.this.getRollbackAction());
					UtTestEditor.this.addConnectionCombo(_toolbar);
					View.updateToolbarActions(_toolbar);
					UiUtils.nameButtonsForQA(_toolbar, "TestDetails"); //$NON-NLS-1$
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
					_toolbar.addToggleButton(UtTestEditor.this.getPinToggleAction());
					_toolbar.add(UtTestEditor.this.getRefreshAction());
					_toolbar.addSeparator();
					_toolbar.add(UtTestEditor.this.getRunAction(UtAddinArb.getString("RUN_TEST"))); //$NON-NLS-1$
					UtTestEditor.this.addConnectionCombo(_toolbar);
					View.updateToolbarActions(_toolbar);
					UiUtils.nameButtonsForQA(_toolbar, "TestResults"); //$NON-NLS-1$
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
		// Reloads with the implementation that is current now, so a refresh keeps it selected, and
		// the refresh flag decides whether the edit lock is cycled.
		updateContent(getImplName(), refresh);
	}

	public String getImplName() {
		return _details.getTestImpl().getName();
	}
	
	public void updateContent(String implName, boolean useEditLock) {
		if (useEditLock) {
			// When useEditLock is true, the lock is released before the tabs are rebuilt and
			// obtained again afterwards.
			releaseEditLock();
		}
		UtTest test = new UtTest(getElementId());
		_details.updateUI(test, implName);
		_results.updateUI(test);
		if (useEditLock) {
			obtainEditLock();
		}
		// Refreshes the action states of both toolbars, building them first if they do not exist
		// yet.
		editorShown();
	}

	@Override
	protected void run(Connection connection) {
		new Runner(connection).executeTest(new UtTest(getElementId()), null, true, true);
		// Switches to the results tab once executeTest returns.
		int panelIndex = _tabbed.getPanelIndex(_results);
		_tabbed.setSelectedIndex(panelIndex);
	}

	@Override
	protected void debug(Connection connection) {
		// Debugs only the implementation shown in the details tab, not the whole test as run does.
		UtTestImpl testImpl = _details.getTestImpl();
		new Debugger(connection).debugImpl(testImpl);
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
		if (null != _details) {
			_details.stopEditing();
		}
		super.stopEditing();
	}

}

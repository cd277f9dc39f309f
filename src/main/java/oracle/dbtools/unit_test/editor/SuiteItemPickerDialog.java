/*
 * Shows a modal picker for adding tests and nested suites to a suite. runDialog(id, tabs) builds a
 * UtSuite for the id, loads test names and suite names from the repository, builds one tab per
 * requested kind and shows the dialog. On OK, each selected name is mapped back to its id and
 * becomes a SuiteItem carrying that tab's startup and teardown checkbox values. getSuiteItems then
 * returns the tests followed by the nested suites.
 */
package oracle.dbtools.unit_test.editor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.ResultSetWrapper;
import oracle.dbtools.raptor.controls.CustomTabbedPane;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.UtAddinArb;
import oracle.dbtools.unit_test.testObjects.UtSuite;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.ide.dialogs.OnePageWizardDialogFactory;
import oracle.ide.help.HelpSystem;

public class SuiteItemPickerDialog {

	
    /**
     * Chooses which tabs are built and, on OK, which tabs' selections are read.
     */
    public enum Tabs { BOTH,
    	               TESTS_ONLY,
                       SUITES_ONLY };	
	

	private UtSuite _suite;

	// only returns true if 'OK' pressed
	public boolean runDialog(String suiteId, Tabs tabs) {
		if (null == suiteId)
			throw new NullPointerException("Programmer Error: suiteId must not be null.");

		_suite = new UtSuite(suiteId);
		initModel();
		return runDialog(getPanel(tabs), tabs);
	}

	/**
	 * Returns a new list on every call, with tests first and nested suites after them.
	 */
	public List<UtSuite.SuiteItem> getSuiteItems() {
		List<UtSuite.SuiteItem> retValue = new ArrayList<UtSuite.SuiteItem>();
		retValue.addAll(_suiteTests);
		retValue.addAll(_nestedSuites);		
		return retValue;
	}



	/**
	 * State for the test tab: the chosen items, the names shown in the list, and the id for each
	 * shown name.
	 */
	private List<UtSuite.SuiteItem> _suiteTests = new ArrayList<UtSuite.SuiteItem>();
	private DefaultListModel _testNameList = new DefaultListModel();
	/**
	 * Keyed by display name, so when two rows share a name the id of the later row is kept.
	 */
	private Map<String,String> _testNameToIdMap = new HashMap<String,String>();

	private JCheckBox _testRunStart;
	private JCheckBox _testRunTear;
	private JList _testList;

	private List<UtSuite.SuiteItem> _nestedSuites = new ArrayList<UtSuite.SuiteItem>();
	private DefaultListModel _nestedSuiteNameList = new DefaultListModel();
	private Map<String,String> _nestedSuiteNameToIdMap = new HashMap<String,String>();

	private JCheckBox _nestedSuiteRunStart;
	private JCheckBox _nestedSuiteRunTear;
	private JList _nestedSuiteList;


	/**
	 * SUITES_ONLY leaves out the test tab, TESTS_ONLY leaves out the suite tab, and BOTH shows
	 * both.
	 */
	private JPanel getPanel(Tabs tabs) {
		CustomTabbedPane tabbedPane = new CustomTabbedPane();
		if (tabs != Tabs.SUITES_ONLY)
			tabbedPane.addTab(null, UtAddinArb.getString("ADD_TEST_ITEM_TAB_NAME"), getTestPanel());

		if (tabs != Tabs.TESTS_ONLY)
			tabbedPane.addTab(null, UtAddinArb.getString("ADD_NESTED_SUITE_ITEM_TAB_NAME"), getNestedSuitePanel());

		return tabbedPane;
	}

	/**
	 * Both flags start selected. The checkboxes stack in column 0, while the list spans columns
	 * 1–2 and rows 0–2.
	 */
	private JPanel getTestPanel() {
		_testRunStart = new JCheckBox(UtAddinArb.getString("RUN_STARTUP_LABEL"));
		_testRunStart.setSelected(true);
		_testRunTear = new JCheckBox(UtAddinArb.getString("RUN_TEARDOWN_LABEL"));
		_testRunTear.setSelected(true);
		_testList = new JList(_testNameList);
		JScrollPane scrollPane = new JScrollPane(_testList);

        JPanel panel = new JPanel(new GridBagLayout());
        HelpSystem.getHelpSystem().registerTopic(panel, "f1_add_suite_tests_dialog_html"); 		
        panel.add(_testRunStart, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 0, 0), 0, 0));
        panel.add(_testRunTear, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 0, 0), 0, 0));
        panel.add(scrollPane, new GridBagConstraints(1, 0, 2, 3, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 0, 0), 0, 0));	
		return panel;
	}

	private JPanel getNestedSuitePanel() {
		_nestedSuiteRunStart = new JCheckBox(UtAddinArb.getString("RUN_STARTUP_LABEL"));
		_nestedSuiteRunStart.setSelected(true);
		_nestedSuiteRunTear = new JCheckBox(UtAddinArb.getString("RUN_TEARDOWN_LABEL"));
		_nestedSuiteRunTear.setSelected(true);
		_nestedSuiteList = new JList(_nestedSuiteNameList);
		JScrollPane scrollPane = new JScrollPane(_nestedSuiteList);

        JPanel panel = new JPanel(new GridBagLayout());
        HelpSystem.getHelpSystem().registerTopic(panel, "f1_add_suite_tests_dialog_html"); 		
        panel.add(_nestedSuiteRunStart, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 0, 0), 0, 0));
        panel.add(_nestedSuiteRunTear, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 0, 0), 0, 0));
        panel.add(scrollPane, new GridBagConstraints(1, 0, 2, 3, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 0, 0), 0, 0));	
		return panel;
	}

	private void initModel() {
		initTestsModel();
		initNestedSuitesModel();
	}

	/**
	 * Runs the "listTests" query with the suite id bound as ID and fills the name list and
	 * name-to-UT_ID map. If the connection can't be locked, the query is skipped and the lists
	 * stay empty.
	 */
	private void initTestsModel() {
		_suiteTests.clear();
		_testNameList.clear();
		_testNameToIdMap.clear();
		Connection conn = UtAddin.getRepositoryManager().getConnection();
		// The result set is closed and the connection unlocked in finally, and only on the branch
		// where the lock was taken.
		if(Connections.getInstance().lock(conn)) { 
			ResultSetWrapper rsw = null;
			try {
				DBUtil dbUtil = DBUtil.getInstance(conn);
				dbUtil.setRaiseError(true);
				String sql = UtUtils.getQuery("listTests");
				Map queryArgs = new HashMap();
				queryArgs.put("ID", _suite.getSid());
				rsw = dbUtil.executeOracleQuery(sql, queryArgs);
				if (rsw != null) {
					ResultSet rs = rsw.getResultSet();
					while (rs.next()) {
						_testNameList.addElement(rs.getString("NAME"));
						_testNameToIdMap.put(rs.getString("NAME"), rs.getString("UT_ID"));
					}
				}
			} catch (SQLException e) {
			} finally {
				if(rsw != null) {
					rsw.close();
				}
				Connections.getInstance().unlock(conn);
			}
		}
	}

	/**
	 * Same flow as initTestsModel, but uses the "listSuites" query and maps each name to UT_SID.
	 */
	private void initNestedSuitesModel() {
		_nestedSuites.clear();
		_nestedSuiteNameList.clear();
		_nestedSuiteNameToIdMap.clear();		
		Connection conn = UtAddin.getRepositoryManager().getConnection();
		if(Connections.getInstance().lock(conn)) { 
			ResultSetWrapper rsw = null;
			try {
				DBUtil dbUtil = DBUtil.getInstance(conn);
				dbUtil.setRaiseError(true);
				String sql = UtUtils.getQuery("listSuites");
				Map queryArgs = new HashMap();
				queryArgs.put("ID", _suite.getSid());
				rsw = dbUtil.executeOracleQuery(sql, queryArgs);
				if (rsw != null) {
					ResultSet rs = rsw.getResultSet();
					while (rs.next()) {
						_nestedSuiteNameList.addElement(rs.getString("NAME"));
						_nestedSuiteNameToIdMap.put(rs.getString("NAME"), rs.getString("UT_SID"));
					}
				}
			} catch (SQLException e) {
			} finally {
				if(rsw != null) {
					rsw.close();
				}
				Connections.getInstance().unlock(conn);
			}
		}
	}	

	/**
	 * Registers the help topic and runs the one-page wizard dialog; selections are turned into
	 * items only when it returns true.
	 */
	private boolean runDialog(JPanel panel, Tabs tabs) {
		String title = UtAddinArb.getString("ADD_SUITE_ITEM_TITLE");
        HelpSystem.getHelpSystem().registerTopic(panel, "f1_add_suite_tests_dialog_html");       
       
        boolean retValue = OnePageWizardDialogFactory.runDialog(panel, panel,title);
		if (retValue) {
			// suite tests
			if (tabs != Tabs.SUITES_ONLY) {
				boolean runStartupFlag = _testRunStart.isSelected();
				boolean runTeardownFlag = _testRunTear.isSelected();
				Object[] testSelectedValues = _testList.getSelectedValues();
				for (int i = 0, n = testSelectedValues.length; i < n; i++) {
					String name = (String)testSelectedValues[i];
					String id = _testNameToIdMap.get(name);
					// Test items carry the test id with a null suite id. Every selected test
					// shares the same two flag values.
					_suiteTests.add(_suite.new SuiteItem(id, null, runStartupFlag, runTeardownFlag));
				}
			}

			// nested suites
			if (tabs != Tabs.TESTS_ONLY) {			
				boolean runStartupFlag = _nestedSuiteRunStart.isSelected();
				boolean runTeardownFlag = _nestedSuiteRunTear.isSelected();
				Object[] suiteSelectedValues = _nestedSuiteList.getSelectedValues();
				for (int i = 0, n = suiteSelectedValues.length; i < n; i++) {
					String name = (String)suiteSelectedValues[i];
					String id = _nestedSuiteNameToIdMap.get(name);				
					// Nested-suite items carry a null test id with the suite id, which is why they
					// show the suite icon.
					_nestedSuites.add(_suite.new SuiteItem(null, id, runStartupFlag, runTeardownFlag));
				}
			}
		}

		return retValue;
	}

}

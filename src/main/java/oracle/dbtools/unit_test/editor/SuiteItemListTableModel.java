/*
 * Table model that shows each suite item as a row of five columns: a type icon, its name, the
 * run-startup and run-teardown flags, and a test-case count. Only the two flag columns can be
 * edited, and their new Boolean values are written straight back to the item.
 */
package oracle.dbtools.unit_test.editor;

import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.testObjects.UtSuite;

public class SuiteItemListTableModel extends ListTableModel<UtSuite.SuiteItem>  {
	
	/**
	 * These indexes must follow the order of COL_NAMES and COL_TIPS; SuiteDetails also uses them
	 * to size columns.
	 */
	public final static int TYPE = 0;
	public final static int NAME = 1;
	public final static int STARTUP = 2;
	public final static int TEARDOWN = 3;
	public final static int CASE_COUNT = 4;
	
	/**
	 * The first header is empty because that column shows only an icon.
	 */
	private static final String[] COL_NAMES  = {"", 
			                                    UiArb.getString("SUITE_ITEM_LBL"),
			                                    UiArb.getString("SUITE_DO_STARTUP_LBL"),
			                                    UiArb.getString("SUITE_DO_TEARDOWN_LBL"),
			                                    UiArb.getString("SUITE_NUM_IMPLS_LBL")};
	
	private static final String[] COL_TIPS  = {"",
											   UiArb.getString("SUITE_ITEM_TIP"),
                                               UiArb.getString("SUITE_DO_STARTUP_TIP"),
                                               UiArb.getString("SUITE_DO_TEARDOWN_TIP"),
                                               UiArb.getString("SUITE_NUM_IMPLS_TIP")};	
	

	public SuiteItemListTableModel() {
		super(COL_NAMES, COL_TIPS);
	}
	
	@Override
	protected Object getValueAt(UtSuite.SuiteItem item, int column) {
		switch (column) {
		case TYPE:
			// An item with a test id gets the test icon and any other item gets the suite icon;
			// the picker builds test items with an id and suite items with a null one.
			return null != item.getUtId() ? UtAddin.testNodeIcon : UtAddin.suiteNodeIcon;
		case NAME:
			return item.getName();
		case STARTUP:
			return item.runStartup();
		case TEARDOWN:
			return item.runTeardown();
		case CASE_COUNT:
			return item.getTestCaseCount();
		}
		return null;
	}

	@Override
	protected boolean isCellEditable(UtSuite.SuiteItem row, int column) {
		boolean retValue = false;
		switch (column) {
		case TYPE:
			retValue = false;
			break;
		case NAME:
			retValue = false;
			break;
		case STARTUP:
			retValue = true;
			break;
		case TEARDOWN:
			retValue = true;
			break;
		case CASE_COUNT:
			retValue = false;
			break;
		}
		return retValue;
	}
	
	@Override
	protected void setValueAt(Object value, UtSuite.SuiteItem row, int column) {
		switch (column) {
		case STARTUP:
			row.setRunStartup((Boolean)value);
			break;
		case TEARDOWN:
			row.setRunTeardown((Boolean)value);
			break;
		}
	}

}

/*
 * Wizard page for the test's startup code hooks. Whenever the test or seeding flag has changed on
 * entry, init rebuilds the page with an empty list table. The table's add action yields a single
 * hook of the kind registered under the "NONE" label. With seeding on the table is read-only.
 * Otherwise the hooks on the test and in the context are cleared, and a table listener copies the
 * row list into both on every change. The table is editable only when there is a test.
 */
package oracle.dbtools.unit_test.create_wizard;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import oracle.dbtools.unit_test.editor.ListTablePanel;
import oracle.dbtools.unit_test.editor.StartupListTableModel;
import oracle.dbtools.unit_test.startup.IStartup;
import oracle.dbtools.unit_test.startup.StartupArb;
import oracle.dbtools.unit_test.startup.StartupRegistry;
import oracle.dbtools.unit_test.testObjects.UtTest;

/**
 * The wizard panel for the startup code of the test.
 * 
 */
public class CreateWizStartup extends CreateWizPanel {

  private static final long serialVersionUID = 1L;

  private ListTablePanel<IStartup> _startupPanel;

  /**
   * Constructor
   */
  public CreateWizStartup() {
    setLayout(new GridBagLayout());
  }

  private void init() {
    removeAll();
    Insets insets = new Insets(10, 10, 10, 10);

    JTextArea area = new JTextArea(CreateWizArb.getString("STARTUP_LABEL"));

    area.setLineWrap(true);
    area.setWrapStyleWord(true);
    area.setEditable(false);
    area.setBorder(null);

    this.add(area, new GridBagConstraints(1, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.CENTER,
      GridBagConstraints.HORIZONTAL, insets, 0, 0));

    // Each rebuild starts with no rows, discarding hooks entered before the test or seeding
    // changed.
    List<IStartup> list = new ArrayList<IStartup>();  // create an empty list
    final StartupListTableModel startupListTableModel = new StartupListTableModel(getCreateWizContext().getCodeHookLookup()) {
        @Override
        protected List<IStartup> add() {
          // The new row is loaded from null XML, so it starts with default content.
          IStartup startup = StartupRegistry.getInstanceFor(StartupArb.getString("NONE"));
          startup.loadFromXml(null);
          List<IStartup> newList = new ArrayList<IStartup>();
          newList.add(startup);
          return newList;
        }
      };
    startupListTableModel.setRowList(list);
    _startupPanel = new ListTablePanel<IStartup>(startupListTableModel);
    this.add(_startupPanel, new GridBagConstraints(1, 1, 1, 1, 1.0d, 1.0d, GridBagConstraints.CENTER,
      GridBagConstraints.BOTH, insets, 0, 0));
    if (getCreateWizContext().getUseSeeding()) {
      _startupPanel.setEditable(false);
    } else {
      UtTest test = getCreateWizContext().getTest();
      if (test != null) {
        // Clearing the hooks keeps the test and context consistent with the empty table.
        test.setStartupCodeHooks(null);
        getCreateWizContext().setStartupHooks(null);
        startupListTableModel.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent tme) {
              List<IStartup> rows = startupListTableModel.getRowList();
              CreateWizContext createWizContext = getCreateWizContext();
              createWizContext.setStartupHooks(rows);
              // The same row list goes to the context and the test, so both always match the
              // table.
              createWizContext.getTest().setStartupCodeHooks(rows);
            }
          });
      }
      // Without a test there is nowhere to store hooks, so the table stays read-only.
      _startupPanel.setEditable(test != null);
    }
  }

  @Override
  protected void onEntryTestChanged() {
    init();
  }

  @Override
  protected void onEntrySeedingChanged() {
    init();
  }

  public Object getExitTransition() {
    // Leads to the parameters page.
    return "PARAMETERS_TRANS";
  }
}

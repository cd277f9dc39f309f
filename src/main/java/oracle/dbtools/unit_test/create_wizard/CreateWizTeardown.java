/*
 * Wizard page for the test's teardown code hooks, built the same way as the startup page. Whenever
 * the test or seeding flag has changed on entry, init rebuilds the page with an empty list table.
 * The table's add action yields one teardown of the kind registered under the "NONE" label. With
 * seeding on the table is read-only. Otherwise teardown hooks on the test and in the context are
 * cleared, and a table listener copies the row list into both after each change.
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
import oracle.dbtools.unit_test.editor.TeardownListTableModel;
import oracle.dbtools.unit_test.teardown.ITeardown;
import oracle.dbtools.unit_test.teardown.TearDownRegistry;
import oracle.dbtools.unit_test.teardown.TeardownArb;
import oracle.dbtools.unit_test.testObjects.UtTest;

/**
 * The wizard panel for the teardown code of the test.
 * 
 */
public class CreateWizTeardown extends CreateWizPanel {

  private static final long serialVersionUID = 1L;

  private ListTablePanel<ITeardown> _teardownPanel;

  /**
   * Constructor
   */
  public CreateWizTeardown() {
    this.setLayout(new GridBagLayout());
  }

  private void init() {
    removeAll();
    Insets insets = new Insets(10, 10, 10, 10);

    JTextArea area = new JTextArea(CreateWizArb.getString("TEARDOWN_LABEL"));

    area.setLineWrap(true);
    area.setWrapStyleWord(true);
    area.setEditable(false);
    area.setBorder(null);

    this.add(area, new GridBagConstraints(1, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.CENTER,
      GridBagConstraints.HORIZONTAL, insets, 0, 0));

    // Each rebuild starts with no rows, so teardowns entered before a test or seeding change are
    // dropped.
    List<ITeardown> list = new ArrayList<ITeardown>();  // create an empty list
    // The model resolves hooks through the context's code hook lookup.
    final TeardownListTableModel tearDownListTableModel = new TeardownListTableModel(getCreateWizContext().getCodeHookLookup()) {
        @Override
        protected List<ITeardown> add() {
          ITeardown teardown = TearDownRegistry.getInstanceFor(TeardownArb.getString("NONE"));
          // Loading from null XML gives the new teardown its default content.
          teardown.loadFromXml(null);
          List<ITeardown> newList = new ArrayList<ITeardown>();
          newList.add(teardown);
          return newList;
        }
      };
    tearDownListTableModel.setRowList(list);
    _teardownPanel = new ListTablePanel<ITeardown>(tearDownListTableModel);

    this.add(_teardownPanel, new GridBagConstraints(1, 1, 1, 1, 1.0d, 1.0d, GridBagConstraints.CENTER,
      GridBagConstraints.BOTH, insets, 0, 0));
    if (getCreateWizContext().getUseSeeding()) {
      _teardownPanel.setEditable(false);
    } else {
      UtTest test = getCreateWizContext().getTest();
      if (test != null) {
        // The test and context are cleared so they agree with the empty table from the start.
        test.setTeardownCodeHooks(null);
        getCreateWizContext().setTeardownHooks(null);
        tearDownListTableModel.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent tme) {
              List<ITeardown> rows = tearDownListTableModel.getRowList();
              CreateWizContext createWizContext = getCreateWizContext();
              createWizContext.setTeardownHooks(rows);
              // Both receive the same row list, so test and context stay in step with every edit.
              createWizContext.getTest().setTeardownCodeHooks(rows);
            }
          });
      }
      // Editing is allowed only when a test exists to receive the hooks.
      _teardownPanel.setEditable(test != null);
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
    // Leads to the summary page.
    return "SUMMARY_TRANS";
  }

}

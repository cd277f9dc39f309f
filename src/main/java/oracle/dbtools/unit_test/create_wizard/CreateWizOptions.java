/*
 * Wizard page where the user names the new test and chooses whether it is seeded. On entry it
 * reloads the set of existing test names from the repository connection, then lets the base class
 * run its change hooks. When the subject under test has changed, the page proposes a name built
 * from the object name and call, adding a numeric suffix until the name is unique. Each key
 * release writes the typed name into the shared test, or null when the name is empty or already
 * taken. On exit the seeding choice is copied into the shared wizard context.
 */
package oracle.dbtools.unit_test.create_wizard;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.ResultSetWrapper;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.testObjects.UtLibraryItem;
import oracle.dbtools.unit_test.testObjects.UtTest;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.ide.panels.TraversableContext;
import oracle.ide.panels.TraversalException;

public class CreateWizOptions extends CreateWizPanel {

  private static final long serialVersionUID = 1L;

  /**
   * Whether the current name is usable; the key handler compares against it so the wizard buttons
   * are refreshed only when validity flips.
   */
  private boolean _nameSet = false;
  private JTextField _testNameField = new JTextField("");
  private JRadioButton _jbSeed = new JRadioButton();
  private JRadioButton _jbNoSeed = new JRadioButton();
  /**
   * Names already in the repository, filled by loadTestNames and used both to reject duplicates
   * and to pick a free suffix.
   */
  private HashSet<String> _testNames = new HashSet<String>();

  /**
   * Constructor
   */
  public CreateWizOptions() {
    init();
  }

  private void init() {
    this.setLayout(new GridBagLayout());
    Insets insets = new Insets(10, 10, 10, 10);

    JLabel nameLabel = new JLabel(CreateWizArb.getString("TEST_NAME_LABEL"));
    this.add(nameLabel, new GridBagConstraints(0, 0, 2, 1, 1.0d, 0.0d, GridBagConstraints.CENTER,
      GridBagConstraints.HORIZONTAL, new Insets(10, 10, 2, 10), 0, 0));

    this.add(_testNameField, new GridBagConstraints(0, 1, 2, 1, 0.0d, 0.0d, GridBagConstraints.CENTER,
      GridBagConstraints.HORIZONTAL, new Insets(2, 10, 10, 10), 0, 0));
    _testNameField.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
        String testName = _testNameField.getText();
        // an empty or already used name does not count as a valid name
        if ((testName != null && testName.equals("")) || _testNames.contains(testName)) {
          testName = null;
        }
        boolean nameSet = testName != null;
        // The test receives null while the field holds an invalid name, so it never keeps a stale
        // valid name.
        CreateWizOptions.this.getCreateWizContext().getTest().setTestName(testName);
        // Calling enableButtons only on a change avoids a wizard callback on every keystroke.
        if (nameSet != _nameSet) {
          _nameSet = nameSet;
          CreateWizOptions.this.enableButtons(true, _nameSet);
        }
      }
    });

    ButtonGroup group = new ButtonGroup();

    // No-seed is the default; the ButtonGroup keeps the two choices mutually exclusive.
    _jbNoSeed.setSelected(true);
    group.add(_jbNoSeed);

    _jbSeed.setSelected(false);
    group.add(_jbSeed);

    // Read-only, borderless, word-wrapping text areas act as multi-line labels beside the radio
    // buttons.
    JTextArea seedArea = new JTextArea(CreateWizArb.getString("SEED_BUTTON_LABEL"));
    seedArea.setLineWrap(true);
    seedArea.setWrapStyleWord(true);
    seedArea.setEditable(false);
    seedArea.setBorder(null);

    JTextArea noSeedArea = new JTextArea(CreateWizArb.getString("NO_SEED_BUTTON_LABEL"));
    noSeedArea.setLineWrap(true);
    noSeedArea.setWrapStyleWord(true);
    noSeedArea.setEditable(false);
    noSeedArea.setBorder(null);

    // Rows 0 and 1 hold the name label and field across both columns; rows 2 and 3 pair each radio
    // button with its description.
    this.add(_jbNoSeed, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
      insets, 0, 0));
    this.add(noSeedArea, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
      GridBagConstraints.HORIZONTAL, insets, 0, 0));

    this.add(_jbSeed, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        insets, 0, 0));
    this.add(seedArea, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
      GridBagConstraints.HORIZONTAL, insets, 0, 0));
  }

  private void loadTestNames() {
    Connection conn = UtAddin.getRepositoryManager().getConnection();
    // The query runs only if the repository connection can be locked; otherwise _testNames keeps
    // whatever it held before.
    if (Connections.getInstance().lock(conn)) {
      ResultSetWrapper wrapper = null;
      try {
        DBUtil dbUtil = DBUtil.getInstance(conn);
        dbUtil.setRaiseError(false);
        wrapper = dbUtil.executeOracleQuery(UtUtils.getQuery("testNames"), null);
        // The set is cleared only after the query has run, and a null wrapper leaves it empty.
        _testNames.clear();
        if (wrapper != null) {
          ResultSet rset = wrapper.getResultSet();
          while (rset.next()) {
            _testNames.add(rset.getString("NAME"));
          }
        }
      } catch (SQLException e) {
        // A read failure is logged as a warning using the first stack frame as its message, and
        // the set may be only partly filled.
        Logger.getLogger(UtLibraryItem.class.getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
      } finally {
        if (wrapper != null) {
          wrapper.close();
        }
        // Unlocking in finally releases the connection even when reading fails.
        Connections.getInstance().unlock(conn);
      }
    }
  }

  @Override
  public void onEntry(TraversableContext tc) {
    // Names must be loaded before super.onEntry, because the onEntryTestChanged hook it may fire
    // calls setTestName, which checks this set.
    loadTestNames();
    super.onEntry(tc);
    String testName = getCreateWizContext().getTest().getTestName();
    // A name proposed earlier that is now taken is re-suffixed; for example, if "PKG.PROC" exists,
    // setTestName turns it into "PKG.PROC_1".
    if (_testNames.contains(testName)) {
      setTestName(testName);
    }
    enableButtons(true, _nameSet);
  }

  @Override
  protected void onEntryTestChanged() {
    UtTest test = getCreateWizContext().getTest();
    // The default name is the object name, or the object name plus "." plus the call; for example,
    // "EMP_PKG" and "HIRE" give "EMP_PKG.HIRE".
    String testName = test.getObjectName();
    String methodName = test.getObjectCall();

    if (methodName != null) {
      testName = testName + '.' + methodName;
    }
    setTestName(testName);
  }

  /**
   * Sets the test name, appending a numeric suffix until the name is not already used.
   */
  private void setTestName(String testName) {
    String origTestName = testName;
    int count = 1;
    while (_testNames.contains(testName)) {
      // The suffix is always added to the original name, not to the previous try; if "X" and "X_1"
      // are taken, the loop yields "X_2".
      testName = origTestName + '_' + count++;
    }

    _testNameField.setText(testName);
    _nameSet = true;
    getCreateWizContext().getTest().setTestName(testName);

    enableButtons(true, _nameSet);
  }

  @Override
  public void onExit(TraversableContext tc) throws TraversalException {
    super.onExit(tc);
    // The seeding choice is read when the page is left, so later pages see it through the context
    // on their next entry.
    getCreateWizContext().setUseSeeding(_jbSeed.isSelected());
  }

  public Object getExitTransition() {
    // Leads to the startup page.
    return "STARTUP_TRANS";
  }

}

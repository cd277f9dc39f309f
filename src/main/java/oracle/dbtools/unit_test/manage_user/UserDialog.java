/*
 * Opens the manage-users dialog for a database connection. loadDialog first asks
 * UserUtils.ensureRolesSetup about the connection and name, and builds the UI only when that
 * returns true. The UI is two tabs, one UserPanel for the user role and one for the admin role,
 * shown as a one-page dialog.
 */
package oracle.dbtools.unit_test.manage_user;

import java.awt.BorderLayout;
import java.sql.Connection;

import javax.swing.JPanel;

import oracle.bali.ewt.help.HelpUtils;
import oracle.dbtools.raptor.controls.CustomTabbedPane;
import oracle.ide.dialogs.OnePageWizardDialogFactory;

public class UserDialog {

  /**
   * Panel for the user tab, built in buildUI with admin false.
   */
  UserPanel up = new UserPanel();
  /**
   * Panel for the admin tab, built with admin true.
   */
  UserPanel ap = new UserPanel();
  private JPanel              _panel  = new JPanel();
  private CustomTabbedPane _tabbed = new CustomTabbedPane();
  Connection _conn;
  String _name;
  public UserDialog(Connection conn, String name) {

    _conn = conn;
    _name = name;
  }

  private void buildUI()
  {
    _panel.setLayout(new BorderLayout());
    String title = UserStrings.getString("DIALOG_TITLE");
    JPanel ujp = up.getPanel(_conn, false);
    JPanel ajp = ap.getPanel(_conn, true);
    _tabbed.addTab(null, UserStrings.getString("USER_TAB"), ujp);
    _tabbed.addTab(null, UserStrings.getString("ADMIN_TAB"), ajp);
    _panel.add(_tabbed, BorderLayout.CENTER);
    HelpUtils.setHelpID(_panel, "f1_manageruser_help");
    OnePageWizardDialogFactory.runDialog(_panel, null, title, 20);
  }

  public void loadDialog() {
    // When role setup returns false, no UI is built and the method returns without any message.
    boolean ok = UserUtils.ensureRolesSetup(_conn, _name);
    if (ok) {
      buildUI();
    }
  }

}

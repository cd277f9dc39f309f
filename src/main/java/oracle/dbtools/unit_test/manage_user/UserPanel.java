/*
 * Lets a user move database accounts between two lists and grants or revokes a role for each
 * account moved. The left list holds accounts without the role and the right list holds accounts
 * that have it. getPanel must run first: it checks permission, stores the connection and the flag
 * that picks the admin or the user role, fills both list models from UserUtils, and wires the
 * arrow buttons. actionPerformed then acts on those buttons' commands. Each move calls grantRole
 * or revokeRole, which change the role in the database and reinitialize the repository connection
 * before the name moves between the models.
 */
package oracle.dbtools.unit_test.manage_user;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import oracle.dbtools.raptor.images.RaptorImage;
import oracle.dbtools.unit_test.UtAddin;

public class UserPanel extends JPanel implements ActionListener {
  private static final long serialVersionUID = 1L;
  private JScrollPane jScrollPane = new JScrollPane();
  private JScrollPane jScrollPane1 = new JScrollPane();
  private JButton addOne = new JButton();
  private JButton remOne = new JButton();
  private JButton addAll = new JButton();
  private JButton remAll = new JButton();
  private JCheckBox withAdmin = new JCheckBox();
  private JList _activeList;
  private JList _inactiveList;
  private DefaultListModel _inactiveModel;
  private DefaultListModel _activeModel;
  private Connection _conn;
  /**
   * True when the panel manages the admin role, false for the user role; set in getPanel and read
   * by grantRole and revokeRole.
   */
  private boolean _admin;

  public UserPanel() {
    super();
  }

  /**
   * Refills the left list with accounts lacking the role: non-admins when admin is true, otherwise
   * non-users. A name returned twice is added only once.
   */
  private void loadInactiveUsers(boolean admin) {
    ((DefaultListModel)_inactiveList.getModel()).clear();
    List<String> users;
    if (admin)
      users = UserUtils.getNonAdmins(_conn);
    else
      users = UserUtils.getNonUsers(_conn);

    for (String name : users) {
      if (((DefaultListModel)_inactiveList.getModel()).indexOf(name) == -1) {
        ((DefaultListModel)_inactiveList.getModel()).addElement(name);
      }
    }
  }

  /**
   * Refills the right list with accounts holding the role, adding a duplicate name only once.
   */
  private void loadActiveUsers(boolean admin) {
    ((DefaultListModel)_activeList.getModel()).clear();
    List<String> users;
    if (admin)
      users = UserUtils.getAdmins(_conn);
    else
      users = UserUtils.getUsers(_conn);

    for (String name : users) {
      // UT_REPO_ADMINISTRATOR is never listed, so it cannot be selected for revoking.
      if (name.equals("UT_REPO_ADMINISTRATOR"))
        continue;
      if (((DefaultListModel)_activeList.getModel()).indexOf(name) == -1) {
        ((DefaultListModel)_activeList.getModel()).addElement(name);
      }
    }
  }

  /**
   * Returns this panel. When isAdminUser fails for the requested role, the panel holds only a
   * message label and has no lists, buttons or listeners, so actionPerformed is never reached and
   * _conn stays unset.
   */
  public JPanel getPanel(java.sql.Connection conn, boolean admin)
  {
    if (!UserUtils.isAdminUser(conn, null, admin)) {
      if (admin)
        add(new JLabel(UserStrings.getString("NO_ADMIN_PERM")));
      else
        add(new JLabel(UserStrings.getString("NO_USER_PERM")));
      return this;
    }

    _conn = conn;
    _admin = admin;
    _activeModel = new DefaultListModel();
    // Each list must exist before its load call, because the load methods reach the model through
    // the list.
    _activeList = new JList(_activeModel);
    loadActiveUsers(admin);
    _activeList.setDragEnabled(false);
    _inactiveModel = new DefaultListModel();
    _inactiveList = new JList(_inactiveModel);
    loadInactiveUsers(admin);
    _inactiveList.setDragEnabled(false);

    // These action commands are the strings actionPerformed compares against, so renaming one
    // needs the matching branch changed too.
    addAll.setActionCommand(">>");
    addAll.setIcon(RaptorImage.getIcon("last_ena.png"));
    addAll.addActionListener(this);

    addOne.setActionCommand(">");
    addOne.setIcon(RaptorImage.getIcon("next_ena.png"));
    addOne.addActionListener(this);

    remAll.setActionCommand("<<");
    remAll.setIcon(RaptorImage.getIcon("first_ena.png"));
    remAll.addActionListener(this);

    remOne.setActionCommand("<");
    remOne.setIcon(RaptorImage.getIcon("prev_ena.png"));
    remOne.addActionListener(this);

    withAdmin.setText(UserStrings.getString("WITH_ADMIN"));

    jScrollPane.setViewportView(_inactiveList);
    jScrollPane.setPreferredSize(new Dimension(150,200));
    jScrollPane1.setViewportView(_activeList);
    jScrollPane1.setPreferredSize(new Dimension(150,200));
    setLayout(new GridBagLayout());

    // The left list sits at column 1 spanning rows 0 to 5 and shares the extra space with the
    // right list at column 3; the buttons and checkbox stack in column 2, rows 1 to 5.
    add(jScrollPane,
        new GridBagConstraints(1, 0, 1, 6, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                               new Insets(0, 0, 0, 0), 0, 0));
    add(addOne,
        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                               new Insets(0, 5, 0, 5), 0, 0));
    add(addAll,
        new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                               new Insets(5, 5, 0, 5), 0, 0));
    add(remOne,
        new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                               new Insets(5, 5, 0, 5), 0, 0));
    add(remAll,
        new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                               new Insets(5, 5, 0, 5), 0, 0));
    add(withAdmin,
        new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                               new Insets(5, 5, 0, 5), 0, 0));
    add(jScrollPane1,
        new GridBagConstraints(3, 0, 1, 6, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                               new Insets(0, 0, 0, 0), 0, 0));


    return this;
  }

  /**
   * Grants the admin or the user role according to _admin, passing the checkbox state as the
   * with-admin option, then reinitializes the repository connection. It always returns true, so
   * callers always move the name.
   */
  private boolean grantRole(String name) {
    if (_admin) {
      UserUtils.grantAdmin(_conn, name, withAdmin.isSelected());
    }
    else {
      UserUtils.grantUser(_conn, name, withAdmin.isSelected());
    }

    UtAddin.getRepositoryManager().initializeConnection();

    return true;
  }

  /**
   * Revokes the role chosen by _admin; the checkbox is not used here. It always returns true.
   */
  private boolean revokeRole(String name) {
    if (_admin) {
      UserUtils.revokeAdmin(_conn, name);
    }
    else {
      UserUtils.revokeUser(_conn, name);
    }

    UtAddin.getRepositoryManager().initializeConnection();

    return true;
  }

  /**
   * ">" and "<" move only the selected names, while ">>" and "<<" move every name in the source
   * list.
   */
  public void actionPerformed(ActionEvent e) {
    if (e.getActionCommand().equals(">")) {
      Object[] selected = _inactiveList.getSelectedValues();
      for (Object usr : selected) {
        if (grantRole((String)usr)) {
          ((DefaultListModel)_activeList.getModel()).addElement(usr);
          ((DefaultListModel)_inactiveList.getModel()).removeElement(usr);
        }
      }
    } else if (e.getActionCommand().equals("<")) {
      Object[] selected = _activeList.getSelectedValues();
      // The connection's own user is skipped, so the role cannot be revoked from oneself here.
      String self = UserUtils.getUser(_conn);
      for (Object usr : selected) {
        if (usr.equals(self))
          continue;
        if (revokeRole((String)usr)) {
          ((DefaultListModel)_inactiveList.getModel()).addElement(usr);
          ((DefaultListModel)_activeList.getModel()).removeElement(usr);
        }
      }
    } else if (e.getActionCommand().equals(">>")) {
      DefaultListModel model = ((DefaultListModel)_inactiveList.getModel());
      // The loop removes from the model, so it walks a snapshot instead. The array has one slot
      // more than the model, and that last slot stays null and is skipped; for example, 3 names
      // give an array of 4, where indices 0 to 2 are granted and index 3 is skipped.
      Object[] selected = new Object[model.size() + 1];
      model.copyInto(selected);
      for (int ii = 0; ii < selected.length; ii++ )
      {
        String usr = (String)selected[ii];
        if (usr == null)
          continue;
        // A name already in the right list is not granted again.
        if (((DefaultListModel)_activeList.getModel()).indexOf(usr) == -1) {
          if (grantRole(usr)) {
            ((DefaultListModel)_activeList.getModel()).addElement(usr);
            ((DefaultListModel)_inactiveList.getModel()).removeElement(usr);
          }
        }
      }
    } else if (e.getActionCommand().equals("<<")) {
      DefaultListModel model = ((DefaultListModel)_activeList.getModel());
      Object[] selected = new Object[model.size() + 1];
      model.copyInto(selected);
      for (int ii = 0; ii < selected.length; ii++ )
      {
        String usr = (String)selected[ii];
        String self = UserUtils.getUser(_conn);
        if (usr == null)
          continue;
        // Names already on the left and the current user are skipped, so the current user stays on
        // the right.
        if (((DefaultListModel)_inactiveList.getModel()).indexOf(usr) == -1 && !usr.equals(self)) {
          if (revokeRole(usr)) {
            ((DefaultListModel)_inactiveList.getModel()).addElement(usr);
            ((DefaultListModel)_activeList.getModel()).removeElement(usr);
          }
        }
      }
    }
  }
}

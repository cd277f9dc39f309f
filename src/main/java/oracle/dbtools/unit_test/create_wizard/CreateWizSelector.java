/*
 * First wizard page, where the user picks a connection and then a PL/SQL operation to test.
 * Selector callbacks keep the shared context in step: changing the connection clears the chosen
 * operation and disables Next, and an operation counts only if the context accepts it. On entry
 * with no connection chosen, the page prefers the last used connection if it is open. Failing
 * that, it takes the first open connection that is not the repository's own. Back is always
 * disabled here.
 */
package oracle.dbtools.unit_test.create_wizard;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTextArea;

import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.manage_objects.PLSQLOperation;
import oracle.dbtools.unit_test.manage_objects.PLSQLOperationSelector;
import oracle.ide.panels.TraversableContext;

/**
 * The wizard panel that allows the user choose what operation to test.
 * 
 */
public class CreateWizSelector extends CreateWizPanel {

  private static final long serialVersionUID = 1L;

  private PLSQLOperationSelector _opSelector;
  private JTextArea _operationField;
  /**
   * Whether the context has accepted an operation; it drives the Next button.
   */
  private boolean _selectedOperation = false;

  /**
   * Constructor
   */
  public CreateWizSelector() {
    _opSelector = new PLSQLOperationSelector(this, null, new PLSQLOperationSelector.SelectionListener() {
      public void onSelectConnection(String name) {
        String connectionName = _opSelector.getCurrentConnectionName();
        getCreateWizContext().setConnectionName(connectionName);
        // Any operation chosen under the old connection no longer applies, so it is cleared and
        // Next is disabled.
        getCreateWizContext().setTestOperation(CreateWizSelector.this, null);
        _operationField.setText(CreateWizArb.getString("OPERATION_FIELD_INITIAL_VALUE"));
        _selectedOperation = false;
        enableButtons(false, _selectedOperation);
      }
      public boolean onSelectOperation(PLSQLOperation operation) {
        // The context decides whether the operation is usable; the result is returned so the
        // selector knows whether it was accepted.
        boolean selected = getCreateWizContext().setTestOperation(CreateWizSelector.this, operation);
        if (selected) {
          _operationField.setText(operation.getQualifiedSignature());
          // Buttons are refreshed only on the first accepted operation, since later ones leave
          // Next enabled.
          if (!_selectedOperation) {
            _selectedOperation = true;
            enableButtons(false, _selectedOperation);
          }
        }
        return selected;
      }
    });

    this.setLayout(new GridBagLayout());
    _operationField = new JTextArea(CreateWizArb.getString("OPERATION_FIELD_INITIAL_VALUE"));
    _operationField.setLineWrap(true);
    _operationField.setWrapStyleWord(true);
    _operationField.setEditable(false);
    // The operation text sits top-left with the connection chooser beside it, and the operation
    // tree spans both columns below.
    this.add(_operationField, new GridBagConstraints(0, 0, 1, 1, 1.0d, 0.0d, GridBagConstraints.NORTHWEST,
      GridBagConstraints.HORIZONTAL, new Insets(10, 0, 10, 10), 0, 0));
    this.add(_opSelector.getConnectionSelector(), new GridBagConstraints(1, 0, 1, 1, 0.0d, 0.0d,
      GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(10, 0, 10, 0), 0, 0));
    this.add(_opSelector.getOperationTree(), new GridBagConstraints(0, 1, 2, 1, 1.0d, 1.0d, GridBagConstraints.NORTHWEST,
      GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  }

  @Override
  public void onEntry(TraversableContext tc) {
    super.onEntry(tc);
    String connectionName = _opSelector.getCurrentConnectionName();
    // Only when the selector has no connection yet is a default chosen; otherwise the current one
    // is pushed into the context.
    if (connectionName == null) {
      String connection = null;
      String lastUsed = getCreateWizContext().getLastUsedConnectionName();
      if (lastUsed == null || !Connections.getInstance().isConnectionOpen(lastUsed)) {
        String configuredSchema = UtAddin.getRepositoryManager().getName();
        for (String name : _opSelector.getConnectionNames()) {
          // Closed connections are also skipped; if none qualifies, connection stays null and
          // nothing is selected.
          if (name.equals(configuredSchema) || !Connections.getInstance().isConnectionOpen(name)) {  // skip configured schema
            continue;
          }
          connection = name;
          break;
        }
      } else {
        connection = lastUsed;
      }

      if (connection != null) {
        _opSelector.setCurrentConnectionName(connection);
      }
    } else {
      getCreateWizContext().setConnectionName(connectionName);
    }
    // Back is off because this is the first page.
    enableButtons(false, _selectedOperation);
  }

  public Object getExitTransition() {
    // Leads to the options page.
    return "OPTIONS_TRANS";
  }

}

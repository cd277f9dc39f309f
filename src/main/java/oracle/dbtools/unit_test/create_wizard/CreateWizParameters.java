/*
 * Wizard page showing the test's parameter table. The page is rebuilt from scratch whenever the
 * test or the seeding flag has changed on entry. With seeding on the table is read-only; otherwise
 * a property listener copies the expected error code and expected status from the panel into the
 * test. The _initializing flag keeps that listener from writing back while the page is being
 * built.
 */
package oracle.dbtools.unit_test.create_wizard;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTextArea;

import oracle.dbtools.unit_test.editor.ParamPanel;
import oracle.dbtools.unit_test.testObjects.UtTestImpl;

/**
 * The wizard panel for editing the parameters of a test.
 * 
 */
public class CreateWizParameters extends CreateWizPanel {

  private static final long serialVersionUID = 1L;

  private ParamPanel _paramPanel;
  /**
   * True only while init runs, so changes fired during setup are not copied into the test.
   */
  private boolean _initializing;

  /**
   * Constructor
   */
  public CreateWizParameters() {
    this.setLayout(new GridBagLayout());
  }

  private void init() {
    _initializing = true;
    // Clearing first stops repeated rebuilds from stacking duplicate components.
    removeAll();
    Insets insets = new Insets(10, 10, 10, 10);

    JTextArea parametersArea = new JTextArea(CreateWizArb.getString("PARAMETERS_LABEL"));

    parametersArea.setLineWrap(true);
    parametersArea.setWrapStyleWord(true);
    parametersArea.setEditable(false);
    parametersArea.setBorder(null);

    this.add(parametersArea, new GridBagConstraints(1, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, insets, 0, 0));

    _paramPanel = new ParamPanel(true);
    // Full weights let the parameter table take all spare space.
    this.add(_paramPanel, new GridBagConstraints(1, 1, 1, 1, 1.0d, 1.0d, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, insets, 0, 0));
    UtTestImpl test = getCreateWizContext().getTestImpl();
    _paramPanel.updateUI(test);
    // Seeded tests get their values elsewhere, so no listener is added and editing is off.
    if (getCreateWizContext().getUseSeeding()) {
      _paramPanel.setEditable(false);
    } else {
      _paramPanel.addPropertyChangeListener(new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
          if (!_initializing) {
            UtTestImpl test = getCreateWizContext().getTestImpl();
            test.setExpectedErrorCode(_paramPanel.getExpectedErrorCode());
            test.setExpectedStatus(_paramPanel.getExpectedStatus());
          }
        }
      });
      _paramPanel.setEditable(true);
    }
    _initializing = false;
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
    // Leads to the validations page.
    return "VALIDATIONS_TRANS";
  }

}

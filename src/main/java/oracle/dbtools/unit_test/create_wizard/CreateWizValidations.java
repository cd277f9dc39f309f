/*
 * A wizard page that rebuilds its content each time it is entered after the test or the seeding
 * choice changes: a wrapped instruction text above a table of validations. With seeding the table
 * is read-only. Otherwise the validation hooks on the context and on the test implementation are
 * cleared, and a table listener pushes the current row list into both on every change. Leaving the
 * page goes to the teardown transition.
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
import oracle.dbtools.unit_test.editor.ValidationListTableModel;
import oracle.dbtools.unit_test.process_validation.IValidation;
import oracle.dbtools.unit_test.process_validation.ValidationArb;
import oracle.dbtools.unit_test.process_validation.ValidationRegistry;
import oracle.dbtools.unit_test.testObjects.UtTestImpl;

public class CreateWizValidations extends CreateWizPanel
{
  private static final long serialVersionUID = 1L;
  
  private ListTablePanel<IValidation> _validationPanel;
  
  public CreateWizValidations()
  {
    this.setLayout(new GridBagLayout());
  }

  /**
   * Initialize.
   * - called on entry when the test or the seeding changed
   */
  private void init()
  {
    // init runs on every entry, so the old components must be removed or each entry would stack
    // another copy of the text and table.
    removeAll();
    Insets insets = new Insets(10,10,10,10);

    // A read-only, borderless, word-wrapped text area serves as a multi-line label in grid row 0,
    // with zero weight so it keeps its natural height.
    JTextArea content = new JTextArea(CreateWizArb.getString("VALIDATIONS_LABEL"));
    content.setLineWrap(true);
    content.setWrapStyleWord(true);
    content.setEditable(false);
    content.setBorder(null);
    add(content, new GridBagConstraints(
      1, 0, 1, 1, 0.0, 0.0, 
      GridBagConstraints.CENTER, 
      GridBagConstraints.HORIZONTAL, insets, 0, 0));

    ArrayList<IValidation> validations = new ArrayList<IValidation>();

    // A new model is built on each entry. Its add() override makes an "add row" action produce
    // exactly one validation, taken from the registry for the "NONE" key and initialised through
    // loadFromXml(null).
    final ValidationListTableModel validationListTableModel = new ValidationListTableModel(getCreateWizContext().getCodeHookLookup()) {
      protected List<IValidation> add()
      {
        IValidation newVal = ValidationRegistry.getInstanceFor(ValidationArb.getString("NONE"));
        newVal.loadFromXml(null);
        List<IValidation> newValidations = new ArrayList<IValidation>();
        newValidations.add(newVal);
        return newValidations;
      }
    };
    // start with an empty validation list
    validationListTableModel.setRowList(validations);
    // load the table validationPane
    _validationPanel = new ListTablePanel<IValidation>(validationListTableModel);

    // Row 1 has weight 1.0 in both directions, so the table takes all the space the label leaves.
    add(_validationPanel, new GridBagConstraints(
      1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, 
      GridBagConstraints.BOTH, insets, 0, 0));
    
    // When seeding is used, no listener is attached, so nothing typed here could reach the test.
    // The table is therefore locked.
    if (getCreateWizContext().getUseSeeding()) {
      _validationPanel.setEditable(false);
    } else {
      UtTestImpl testImpl = getCreateWizContext().getTestImpl();
      if (testImpl != null) {
        // model gets reused on entry / exit transitions, so reset to clean
        testImpl.setValidationCodeHooks(null);
        getCreateWizContext().setValidationHooks(null);
        // reattach listener to reset impl with new code hook list
        validationListTableModel.addTableModelListener(new TableModelListener(){
          public void tableChanged(TableModelEvent e)
          {
            List<IValidation> validations = validationListTableModel.getRowList();
            CreateWizContext context = getCreateWizContext();
            context.setValidationHooks(validations);
            UtTestImpl testImpl = context.getTestImpl();
            testImpl.setValidationCodeHooks(validations);
          }
        });
      }
      // Without a test impl there is nowhere to store edits, so the table is editable only when
      // testImpl is non-null.
      _validationPanel.setEditable(testImpl != null);
    }
  }
  
  protected void onEntryTestChanged()
  {
    init();
  }
  protected void onEntrySeedingChanged()
  {
    init();
  }
  
  public Object getExitTransition()
  {
    // This key is returned no matter what was entered on the page.
    return "TEARDOWN_TRANS";
  }
}

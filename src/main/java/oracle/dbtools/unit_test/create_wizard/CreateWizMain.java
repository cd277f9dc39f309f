/*
 * Builds and runs the create-test wizard as a state machine of steps that share one
 * CreateWizContext through the wizard namespace. getFSM chains the steps in a fixed order:
 * selector (only when no object is given), options, startup, parameters, validations, teardown and
 * a final summary. launch checks any preselected object first. It opens the dialog only if that
 * object is a testable operation and its test could be set up.
 */
package oracle.dbtools.unit_test.create_wizard;

import oracle.dbtools.raptor.utils.DBObject;
import oracle.dbtools.unit_test.UtAddinArb;
import oracle.dbtools.unit_test.manage_objects.PLSQLOperation;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.ide.Ide;
import oracle.ide.dialogs.WizardLauncher;
import oracle.ide.util.Namespace;
import oracle.ide.wizard.FSM;
import oracle.ide.wizard.FSMBuilder;
import oracle.ide.wizard.FSMInvalidException;
import oracle.ide.wizard.FSMWizard;
import oracle.ide.wizard.Step;
import oracle.javatools.dialogs.MessageDialog;

public class CreateWizMain {
  // Without a preselected object the wizard starts with the selector step
  private static FSM getFSM(DBObject dbObj) {
    // Each step is added as a state and followed by a named transition to the next state's name.
    FSMBuilder fsm = new FSMBuilder();
    if (dbObj != null) {
      // With a preselected object, the options step is the start state and the selector is
      // skipped.
      fsm.newStartState(new Step(CreateWizArb.getString(CreateWizArb.OPTIONS_STEP),
          CreateWizOptions.class, "f1_help_id_for_selector_step"), null);
      fsm.addStateTrans("STARTUP_TRANS", "STARTUP");
    }
    else {
      fsm.newStartState(new Step(CreateWizArb.getString(CreateWizArb.SELECTOR_STEP),
      CreateWizSelector.class, "f1_help_id_for_selector_step"), null);
      fsm.addStateTrans("OPTIONS_TRANS", "OPTIONS");
      fsm.newState("OPTIONS",
        new Step(CreateWizArb.getString(CreateWizArb.OPTIONS_STEP),
        CreateWizOptions.class, "f1_help_id_for_selector_step"), null);
      fsm.addStateTrans("STARTUP_TRANS", "STARTUP");
    }
  
    fsm.newState("STARTUP",
      new Step(CreateWizArb.getString(CreateWizArb.STARTUP_STEP),
      CreateWizStartup.class, "f1_help_id_for_startup_step"), null);
    fsm.addStateTrans("PARAMETERS_TRANS", "PARAMETERS");
  
    fsm.newState("PARAMETERS",
      new Step(CreateWizArb.getString(CreateWizArb.PARAMETERS_STEP),
      CreateWizParameters.class, "f1_help_id_for_parameters_step"), null);
    fsm.addStateTrans("VALIDATIONS_TRANS", "VALIDATIONS");
  
    fsm.newState("VALIDATIONS",
      new Step(CreateWizArb.getString(CreateWizArb.VALIDATIONS_STEP),
      CreateWizValidations.class, "f1_help_id_for_validations_step"), null);
    fsm.addStateTrans("TEARDOWN_TRANS", "TEARDOWN");
  
    fsm.newState("TEARDOWN",
      new Step(CreateWizArb.getString(CreateWizArb.TEARDOWN_STEP),
      CreateWizTeardown.class, "f1_help_id_for_teardown_step"), null);
    
    fsm.addStateTrans("SUMMARY_TRANS", "SUMMARY");
    
    fsm.newFinalState("SUMMARY",
      new Step(CreateWizArb.getString(CreateWizArb.SUMMARY_STEP),
      CreateWizSummary.class, "f1_help_id_for_summary_step"));

    try {
        return fsm.getFSM();
    }
    catch (FSMInvalidException exc) {
        // An invalid machine yields null instead of an exception.
        return null;
    }
  }

    public static void launch(DBObject dbObj) {

    FSM fsm = getFSM(dbObj);
    Namespace namespace = new Namespace();

    // Create the create wizard context object
    boolean proceed = dbObj == null ? true : false;
    CreateWizContext context = new CreateWizContext();

    // With no object, proceed starts true and the selector step lets the user choose. With one,
    // the connection is set before the operation because setTestOperation checks parameter types
    // against that connection.
    if (dbObj != null) {
      // First set the connection name
      context.setConnectionName(dbObj.getConnectionName());
      // Then set the test operation
      PLSQLOperation plsOp = new PLSQLOperation(dbObj);
      // An operation that is not testable shows an error and stops the launch. A testable one can
      // still be refused by setTestOperation, which is given the main window as parent for its
      // messages.
      proceed = UtUtils.isTestableOperation(dbObj.getConnection(), plsOp.getSchema(), plsOp.getOperation(),
        plsOp.getPackage());
      if (!proceed) {
        MessageDialog.error(Ide.getMainWindow(), UtAddinArb.get("INVALID_TEST_OP"),
          UtAddinArb.get("ERROR"), null);
      }
      else {
        proceed = context.setTestOperation(Ide.getMainWindow(), plsOp);
      }
    }
    if (proceed) {
      namespace.put("CREATE_WIZ_CONTEXT", context);

      // The wizard gets the namespace that holds the context under "CREATE_WIZ_CONTEXT", the key
      // through which the steps can reach it.
      FSMWizard wizard = new FSMWizard(fsm, namespace);
      wizard.setWizardTitle(CreateWizArb.getString(CreateWizArb.MAIN_TITLE));

      wizard.setShowStepNumber(true);
      wizard.updateImage(CreateWizArb.getImage(CreateWizArb.WIZ_IMAGE));
      wizard.setRoadmapVisible(true);
      wizard.setSize(800, 800);

      WizardLauncher.runDialog(wizard.getDialog(Ide.getMainWindow()));
    }
  }
}

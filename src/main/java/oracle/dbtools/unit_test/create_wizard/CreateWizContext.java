/*
 * Carries the state shared by the create-test wizard pages: the chosen connection, the PL/SQL
 * operation, the UtTest built for it, the seeding choice and the startup, validation and teardown
 * hook lists. setTestOperation must follow setConnectionName, because it builds the test against
 * the current connection. setUseSeeding needs a test that is already set. getSummary renders the
 * collected choices as text for the last page. commit saves the test once and remembers its
 * connection for the next wizard run.
 */
package oracle.dbtools.unit_test.create_wizard;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.codehook.CodeHookLookup;
import oracle.dbtools.unit_test.codehook.ICodeHook;
import oracle.dbtools.unit_test.manage_objects.PLSQLOperation;
import oracle.dbtools.unit_test.process_validation.IValidation;
import oracle.dbtools.unit_test.startup.IStartup;
import oracle.dbtools.unit_test.teardown.ITeardown;
import oracle.dbtools.unit_test.testObjects.ObjectUpdateException;
import oracle.dbtools.unit_test.testObjects.UtTest;
import oracle.dbtools.unit_test.testObjects.UtTestImpl;
import oracle.dbtools.unit_test.utils.UtUtils;

public class CreateWizContext {
  private boolean _committed = false;
  private String _connName;
  private UtTest _test;
  private PLSQLOperation _plsOp;
  private Boolean _useSeeding;
  /**
   * Exposes the hook lists and the test name to code-hook consumers; fields are read at call time,
   * so later setter calls are seen.
   */
  private CodeHookLookup _codeHookLookup = new CodeHookLookup() {
    public String getOwnerName() {
      return _test.getTestName();
    }

    public java.util.List<IValidation> getValidations() {
      return _validationHooks;
    }

    public java.util.List<IStartup> getStartups() {
      return _startupHooks;
    }
    
    public java.util.List<ITeardown> getTeardowns() {
      return _teardownHooks;
    }      
  };
  private java.util.List<IStartup> _startupHooks;
  private java.util.List<ITeardown> _teardownHooks;
  private java.util.List<IValidation> _validationHooks;

  /**
   * Static, so the connection of the last saved test is shared across all wizard runs in the same
   * JVM.
   */
  private static String _lastUsedConnName;
  
  // Summary panel constant
  private static final String _paraSep = "-----------------------------------------------------------------\n";
  
  public CreateWizContext() {
    super();
  }
  
  public void setConnectionName(String connName) {
    _connName = connName;
  }
  
  /**
   * Returns false and leaves the context unchanged when the operation has parameter or return
   * types that cannot be tested. Passing the current operation again does nothing and returns
   * true.
   */
  public boolean setTestOperation(Component msgBoxParent, PLSQLOperation plsOp) {
    if (plsOp != _plsOp) {
      if (plsOp == null) {
        _test = null;
      }
      else {
        String type = plsOp.isFunction() ? "FUNCTION" : "PROCEDURE";
        String name = null, subname = null;
        String schema = null;
        String packageName = plsOp.getPackage();
        // For a packaged operation the package is the name and the operation the subname
        if (packageName != null) {
          name = packageName;
          subname = plsOp.getOperation();
        }
        else {
          name = plsOp.getOperation();
        }
        schema = plsOp.getSchema();
        UtTest test = new UtTest(null, name, subname, type, schema, plsOp.getOverload(), _connName);
        test.setTestName(null); // Make sure there is no test name
        // Check whether the test contains parameters or return type of a not
        // tested data
        if (!UtUtils.checkForUnsupportedParamTypes(msgBoxParent, _connName, test)) {
          return false;
        }
        _test = test;
      }

      _plsOp = plsOp;

      // Force it to be recomputed
      _useSeeding = null;
    }
    return true;
  }
  
  /**
   * Rebuilds the test's implementations only when the choice changes or was reset by a new
   * operation. Seeding creates seed implementations; otherwise one empty implementation is
   * created. For example, calling with true twice builds the seeds once.
   */
  public void setUseSeeding(boolean useSeeding) {
    if (_useSeeding == null || useSeeding != _useSeeding) {
      _test.removeAllImpls();
      if (useSeeding) {
        _test.createSeedImpls();
      }
      else {
        _test.createTestImpl(null, null, null);
      }
      
      _useSeeding = useSeeding;
    }
  }
  
  public String getConnectionName() {
    return _connName;
  }

  public String getDisplayConnectionName() {
    // Maps the internal connection name to the display name held under "ConnName" in the
    // connection info.
    return (String)Connections.getInstance().getConnectionInfo(_connName).get("ConnName");
  }

  public String getLastUsedConnectionName() {
    return _lastUsedConnName;
  }

  public UtTest getTest() {
    return _test;
  }

  public UtTestImpl getTestImpl() {
    ArrayList<UtTestImpl> testImpls = _test.getImpls();
    // Returns null unless exactly one implementation exists, as setUseSeeding(false) sets up.
    return testImpls.size() == 1 ? testImpls.get(0) : null;
  }

  public boolean getUseSeeding() {
    // An unset choice counts as no seeding.
    return _useSeeding != null ? _useSeeding : false;
  }

  public CodeHookLookup getCodeHookLookup() {
    return _codeHookLookup;
  }

  public void setStartupHooks(List<IStartup> startupHooks) {
    _startupHooks = startupHooks;
  }

  public void setTeardownHooks(List<ITeardown> teardownHooks) {
    _teardownHooks = teardownHooks;
  }

  public void setValidationHooks(List<IValidation> validationHooks) {
    _validationHooks = validationHooks;
  }

  /**
   * Sections are separated by the dashed line, and a hook section is written only when its list is
   * non-empty. The expected status and validation hooks are taken from the single implementation,
   * and only when seeding is off.
   */
  public String getSummary() {
    StringBuffer summary = new StringBuffer();
    summary.append(CreateWizArb.getString(CreateWizArb.CREATE_TEST_SUMMARY_NOTICE));
    summary.append('\n');

    summary.append(_paraSep);
    summary.append(CreateWizArb.getString(CreateWizArb.CONNECTION_NOTICE));
    summary.append(": ");
    summary.append(getDisplayConnectionName());
    summary.append('\n');
    summary.append(CreateWizArb.getString(CreateWizArb.OPERATION_NOTICE));
    summary.append(": ");
    summary.append(_plsOp.getQualifiedSignature());
    summary.append('\n');

    summary.append(_paraSep);
    summary.append(CreateWizArb.getString(CreateWizArb.TEST_NAME_NOTICE));
    summary.append(": ");
    summary.append(_test.getTestName());
    summary.append('\n');
    summary.append(CreateWizArb.getString(CreateWizArb.OPTION_NOTICE));
    summary.append(": ");
    if (getUseSeeding()) {
      summary.append(CreateWizArb.getString(CreateWizArb.SEED_BUTTON_LABEL));
    }
    else {
      summary.append(CreateWizArb.getString(CreateWizArb.NO_SEED_BUTTON_LABEL));
    }
    summary.append('\n');

    summary.append(_paraSep);

    // Add startup code hooks
    List lis;
    lis = _test.getStartupCodeHooks();
    if (lis != null && lis.size() > 0) {
      for (Object obj : lis) {
        appendCodeHookSummary(summary, (ICodeHook)obj);
        summary.append('\n');
      }
      summary.append(_paraSep);
    }


   
    
    if (!getUseSeeding()) {
        UtTestImpl testImpl = getTestImpl();
      String expectedStatus = testImpl.getExpectedStatus();
      summary.append(CreateWizArb.getString(CreateWizArb.EXPECTED_STATUS_NOTICE));
      summary.append(": ");
      // A null expected status is shown as SUCCESS.
      summary.append(expectedStatus != null ? expectedStatus : "SUCCESS");
      summary.append('\n');

      summary.append(_paraSep);
      // Add validation code hooks
      lis = testImpl.getValidationCodeHooks();
      if (lis != null && lis.size() > 0) {
        for (Object obj : lis) {
          appendCodeHookSummary(summary, (ICodeHook)obj);
          summary.append('\n');
        }
        summary.append(_paraSep);
      }
    }
    // Add teardown code hooks
    lis = _test.getTeardownCodeHooks();
    if (lis != null && lis.size() > 0) {
      for (Object obj : lis) {
        appendCodeHookSummary(summary, (ICodeHook)obj);
        summary.append('\n');
      }
      summary.append(_paraSep);
    }

    return summary.toString();
  }
  
  private void appendCodeHookSummary(StringBuffer buffer, ICodeHook codeHook) {
    buffer.append(codeHook.getTitle());
    buffer.append(": ");
    buffer.append(codeHook.getHookName());
  }
  
  /**
   * A test name must have been entered, since setTestOperation clears it.
   */
  public boolean canCommit() {
    return _connName != null && _test != null && _test.getTestName() != null;
  }

  public void commit() {
    // The flag makes repeated commits save at most once. A failed save leaves it false, so a later
    // commit tries again, and the error is only logged.
    if (!_committed) {
      try {
        _test.save(true);
        _committed = true;
        _lastUsedConnName = _connName;
      }
      catch (ObjectUpdateException exc) {
        Logger.getLogger(CreateWizContext.class.getName()).log(Level.SEVERE, exc.getMessage(), exc);
      }
    }
  }
}

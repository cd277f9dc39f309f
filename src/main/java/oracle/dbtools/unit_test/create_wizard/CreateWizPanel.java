/*
 * Abstract base for the create-wizard pages. On each entry it finds the CreateWizContext stored
 * under "CREATE_WIZ_CONTEXT" in the traversable context, or creates and stores one, so every page
 * shares one context. It then compares the test object and the seeding flag with what this page
 * saw last time, and runs the matching hook only when a value has changed. As a commit listener it
 * refuses a test name that is already in use and hands commit to the context.
 */
package oracle.dbtools.unit_test.create_wizard;

import oracle.dbtools.unit_test.UtAddinArb;
import oracle.dbtools.unit_test.testObjects.UtTest;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.ide.panels.ApplyEvent;
import oracle.ide.panels.CommitListener;
import oracle.ide.panels.DefaultTraversablePanel;
import oracle.ide.panels.TraversableContext;
import oracle.ide.panels.TraversalException;

@SuppressWarnings("serial")
public abstract class CreateWizPanel extends DefaultTraversablePanel implements CommitListener {

  private CreateWizContext _createWizContext;
  private TraversableContext _dataContext;
  /**
   * Compared by reference and null at first, so the first entry with a test always fires
   * onEntryTestChanged.
   */
  private UtTest _lastSeenTest;
  /**
   * Starts false, so on first entry the seeding hook fires only if seeding is on.
   */
  private boolean _lastSeenUseSeeding;

  public CreateWizContext getCreateWizContext() {
    return _createWizContext;
  }

  /**
   * Finish follows the context's canCommit; this needs onEntry to have set _dataContext and
   * _createWizContext first.
   */
  public void enableButtons(boolean back, boolean next) {
    boolean commit = _createWizContext.canCommit();
    _dataContext.getWizardCallbacks().wizardEnableButtons(back, next, commit);
  }

  /**
   * Subclasses may override to handle a change in the subject under test from the previous
   * time this panel was entered into.
   */
  protected void onEntryTestChanged() {
  }

  /**
   * Subclasses may override to handle a change in the seeding flag
   */
  protected void onEntrySeedingChanged() {
  }

  @Override
  public void onEntry(TraversableContext tc) {
    _dataContext = tc;
    _createWizContext = (CreateWizContext) _dataContext.get("CREATE_WIZ_CONTEXT");
    // Whichever page is entered first creates the context; the others reuse it.
    if (_createWizContext == null) {
      _createWizContext = new CreateWizContext();
      _dataContext.put("CREATE_WIZ_CONTEXT", _createWizContext);
    }

    UtTest test = _createWizContext.getTest();
    // A different test instance counts as a change even if its content matches.
    boolean testChanged = test != _lastSeenTest;
    if (testChanged) {
      _lastSeenTest = test;
      onEntryTestChanged();
    }

    boolean useSeeding = _createWizContext.getUseSeeding();
    boolean seedingChanged = useSeeding != _lastSeenUseSeeding;
    if (seedingChanged) {
      _lastSeenUseSeeding = useSeeding;
      onEntrySeedingChanged();
    }
  }

  @Override
  public void onExit(TraversableContext tc) throws TraversalException {
  }

  // ---------- CommitListener methods ----------

  @Override
  public void checkCommit(ApplyEvent event) throws TraversalException {
    // A commit event that arrives before any entry has no context and is ignored.
    if (_createWizContext != null) {
      String testName = _createWizContext.getTest().getTestName();
      // Checking again at commit catches a name taken after this wizard loaded its name list.
      if (UtUtils.isTestNameUsed(testName)) {
        throw new TraversalException(UtAddinArb.getString("DUPLICATE_TEST"));
      }
    }
  }

  @Override
  public void commit(ApplyEvent event) {
    if (_createWizContext != null) {
      _createWizContext.commit();
    }
  }

  @Override
  public void rollback(ApplyEvent event) {
  }

  @Override
  public void cancel(ApplyEvent event) {
  }
}

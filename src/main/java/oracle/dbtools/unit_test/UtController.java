/*
 * Handles the unit-test repository menu commands in the IDE: creating, dropping and purging the
 * repository, choosing or clearing the current repository, reporting shared access, creating and
 * dropping synonyms, managing users, importing test objects and installing a demo schema.
 * handleEvent turns a command id into a command name and calls one private method for it, while
 * update enables or disables the same commands from two things: whether the repository manager
 * reports a running task and whether a repository is open. Most commands queue a status-bar task
 * that checks preconditions on the repository manager's connection and shows an error dialog when
 * one fails. When the checks pass, that task usually builds a second, modal-optional task for the
 * real database work and hands it to the repository manager through runTask. Failures are logged,
 * set as the task message and rethrown as TaskException.
 */
package oracle.dbtools.unit_test;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Reader;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.raptor.backgroundTask.IRaptorTaskRunMode;
import oracle.dbtools.raptor.backgroundTask.RaptorTask;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskManager;
import oracle.dbtools.raptor.backgroundTask.TaskException;
import oracle.dbtools.raptor.controls.ConnectionSelectorUI;
import oracle.dbtools.raptor.data.DataImportArb;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.impexp.ImportListener;
import oracle.dbtools.unit_test.impexp.ImportManager;
import oracle.dbtools.unit_test.manage_objects.PurgeResultsDialog;
import oracle.dbtools.unit_test.manage_user.UserDialog;
import oracle.dbtools.unit_test.manage_user.UserStrings;
import oracle.dbtools.unit_test.manage_user.UserUtils;
import oracle.dbtools.unit_test.navigator.nodes.RootFolder;
import oracle.dbtools.unit_test.repository.RepositoryManager;
import oracle.dbtools.unit_test.testObjects.UtLibraryItem;
import oracle.dbtools.unit_test.testObjects.UtSuite;
import oracle.dbtools.unit_test.testObjects.UtTest;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.model.UpdateMessage;
import oracle.javatools.dialogs.MessageDialog;
import oracle.jdeveloper.db.ConnectionException;

/**
 * As a Controller, the class receives handleEvent when the user invokes one of its commands and
 * update when the IDE refreshes that command's enabled state; it holds no per-instance state, so
 * every decision is read from UtAddin and the repository manager at call time.
 */
public class UtController
  implements Controller {
  /**
   * Command names that only need the absence of a running task; update tests membership with
   * List.contains, so each entry must match the name returned by Ide.findCmdName exactly.
   */
  private static List _noTaskInProgressRequiredActions = new ArrayList();
  /**
   * Command names that need an open repository as well as no running task; a name placed in both
   * lists would only ever be judged by the first, because update checks this list second.
   */
  private static List _isOpenAndNoTaskRequiredActions = new ArrayList();

  // Build the list of ready to enable
  static {
    // Manage users picks its own connection in a dialog, so it does not depend on a repository
    // being open.
    _noTaskInProgressRequiredActions.add("ManageUsers");
    _isOpenAndNoTaskRequiredActions.add("UnsetUTRepository");
    _isOpenAndNoTaskRequiredActions.add("CreateUTRepository");
    _isOpenAndNoTaskRequiredActions.add("DropUTRepository");
    _isOpenAndNoTaskRequiredActions.add("PurgeUTResults");
    _isOpenAndNoTaskRequiredActions.add("PurgeUTRepository");
    _isOpenAndNoTaskRequiredActions.add("ShowShared");
    _isOpenAndNoTaskRequiredActions.add("CreateSynonyms");
    _isOpenAndNoTaskRequiredActions.add("DropSynonyms");
    _isOpenAndNoTaskRequiredActions.add("ImportFile");
  }

  /**
   * Queues a status-bar task that refuses to install over a repository already at the current
   * version, makes sure the roles exist, then runs the install as a second task. A repository that
   * exists at an older version passes the first check, so the same path also serves as an upgrade,
   * which setCurrentRepo relies on when the user accepts the upgrade offer.
   */
  private void createRepo() {
    RaptorTask task = new RaptorTask<Void>(UtAddinArb.getString("CREATE_REPO_TASK"), true,
                                           IRaptorTaskRunMode.IDE_STATUSBAR) {
      @Override
      protected Void doWork() throws TaskException {

        try {
          Connection connection = UtAddin.getRepositoryManager().getConnection();
          // Because of the && below, the version query is only made when a repository exists; for
          // example, on an empty schema exists is false and isCurrentVersion is never called.
          boolean exists = RepositoryManager.doesRepositoryExist(connection);
          boolean isCurrentVersion = exists && RepositoryManager.isCurrentVersion(connection);

          // Fail if we know the repository exists
          if (exists && isCurrentVersion) {
            MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("REPO_MUST_NOT_EXIST"),
                                UtAddinArb.getString("ERROR"), null);
            return null;
          }

          // Ensure roles are setup
          boolean setupOk = UserUtils.ensureRolesSetup(connection, UtAddin.getRepositoryManager().getName());

          // Proceed if we know all looks ok
          if (setupOk) {

            // Only reached when ensureRolesSetup returned true; when it returns false the outer
            // task ends quietly with no dialog and no message set here.
            RaptorTask installTask =
              new RaptorTask<Void>(UtAddinArb.getString("CREATE_REPO_TASK"), true, IRaptorTaskRunMode.MODAL_OPTIONAL) {
                @Override
                protected Void doWork() throws TaskException {
                  try {
                    // After installing, the repository is reopened under the connection name
                    // UtAddin already holds, so the open state reflects the new tables.
                    new RepositoryManager().installRepository(UtAddin.getRepositoryManager().getConnection());
                    UtAddin.openRepository(UtAddin.getRepositoryConnectionName());
                    setMessage(UtAddinArb.getString("CREATE_REPO_TASK_SUCCEEDED"));
                  } catch (Exception e) {
                    // The first stack frame is used as the log message text, while the full
                    // exception is passed along for the trace.
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
                    setMessage(UtAddinArb.format("RUN_FAILED", e.getLocalizedMessage()));
                    // Wrapping in TaskException marks the background task as failed after the
                    // readable message has been set.
                    throw new TaskException(e);
                  }
                  return null;
                }
              };

            // runTask sends the work to the repository manager, the same object update asks about
            // running tasks, so the menu commands are disabled while the install runs.
            runTask(installTask);
          }

        } catch (Exception e) {
          Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
          setMessage(UtAddinArb.format("RUN_FAILED", e.getLocalizedMessage()));
          throw new TaskException(e);
        }

        return null;
      }
    };

    // Only queues the task; createRepo returns at once and all checks and dialogs happen later,
    // inside doWork.
    RaptorTaskManager.getInstance().addTask(task);

  }

  /**
   * Drops the repository only when it exists, is local and the user is an administrator, and then
   * only after the user confirms; the checks run in the status-bar task and the drop itself in a
   * modal-optional task.
   */
  private void dropRepo() {

    RaptorTask task = new RaptorTask<Void>(UtAddinArb.getString("CREATE_REPO_TASK"), true,
                                           IRaptorTaskRunMode.IDE_STATUSBAR) {
      @Override
      protected Void doWork() throws TaskException {
        try {

          boolean exists = RepositoryManager.doesRepositoryExist(UtAddin.getRepositoryManager().getConnection());
          // All three facts are gathered before any test, so isAdmin is queried even when the
          // existence test below fails.
          boolean admin = UtUtils.isAdmin();
          boolean local = UtUtils.isLocalRepos();

          // Fail if the repository does not exist or is not local
          if (!(exists && local)) {
            MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("LOCAL_REPO_MUST_EXIST"),
                                UtAddinArb.getString("ERROR"), null);
            return null;
          }

          // Fail if user is not an administrator
          if (!admin) {
            MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("MUST_BE_ADMIN"),
                                UtAddinArb.getString("ERROR"), null);
            return null;
          }

          // Confirm with the user before dropping

          boolean confirm =
            MessageDialog.confirm(Ide.getMainWindow(), UtAddinArb.getString("CONFIRM_DROP_REPOS"), UtAddinArb.getString("CONFIRM_DROP_REPOS_TITLE"),
                                  null, true);

          // Declining the confirmation ends the task with no message and no change.
          if (confirm) {

            RaptorTask dropTask =
              new RaptorTask<Void>(UtAddinArb.getString("DROP_REPO_TASK"), true, IRaptorTaskRunMode.MODAL_OPTIONAL) {
                @Override
                protected Void doWork() throws TaskException {

                  try {
                    // The drop runs on the repository manager's current connection, so it removes
                    // the repository that is open now.
                    new RepositoryManager().dropRepository(UtAddin.getRepositoryManager().getConnection());
                    // The name is read before clearCurrentRepo closes the repository, so the same
                    // connection can be reopened afterwards.
                    String name = UtAddin.getRepositoryManager().getName();
                    clearCurrentRepo();
                    UtAddin.openRepository(name);

                    // Reopens local shared repos so give different message

                    if (RepositoryManager.doesRepositoryExist(UtAddin.getRepositoryManager().getConnection())) {
                      // A repository that is still found after the drop and reopen is one reached
                      // through shared access rather than the local one just removed.
                      setMessage(UtAddinArb.getString("DROP_REPO_TASK_SUCCEEDED_SHARED_REPO"));
                    } else {
                      setMessage(UtAddinArb.getString("DROP_REPO_TASK_SUCCEEDED"));
                    }

                  } catch (Exception e) {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
                    setMessage(UtAddinArb.format("RUN_FAILED", e.getLocalizedMessage()));
                    throw new TaskException(e);
                  }

                  return null;
                }
              };

            // Only this inner task goes through runTask; a failure inside it is reported by that
            // task, not by the outer one.
            runTask(dropTask);
          }
        } catch (Exception e) {
          Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
          setMessage(UtAddinArb.format("RUN_FAILED", e.getLocalizedMessage()));
          throw new TaskException(e);
        }

        return null;
      }
    };

    RaptorTaskManager.getInstance().addTask(task);
  }

  /**
   * Checks that the repository exists and that the user is an administrator, then calls
   * PurgeResultsDialog.purgeAll from the status-bar task itself; unlike the other commands it asks
   * for no confirmation here, builds no inner task and sets no success message.
   */
  private void purgeResults() {

    RaptorTask task = new RaptorTask<Void>(UtAddinArb.getString("CREATE_REPO_TASK"), true,
                                           IRaptorTaskRunMode.IDE_STATUSBAR) {
      @Override
      protected Void doWork() throws TaskException {
        try {

          boolean exists = RepositoryManager.doesRepositoryExist(UtAddin.getRepositoryManager().getConnection());
          boolean admin = UtUtils.isAdmin();

          // Fail if the repository does not exist
          if (!exists) {
            MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("REPO_MUST_EXIST"), UtAddinArb.getString("ERROR"),
                                null);
            return null;
          }

          // Fail if user is not an administrator
          if (!admin) {
            MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("MUST_BE_ADMIN"), UtAddinArb.getString("ERROR"),
                                null);
            return null;
          }

          PurgeResultsDialog.purgeAll();

        } catch (Exception e) {
          Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
          setMessage(UtAddinArb.format("RUN_FAILED", e.getLocalizedMessage()));
          throw new TaskException(e);
        }

        return null;
      }
    };

    RaptorTaskManager.getInstance().addTask(task);
  }

  /**
   * Purges the repository after four gates pass in order: it exists, the user is an administrator,
   * its version can be read and the user confirms; the purge, editor closing and reopen run in a
   * modal-optional task.
   */
  private void purgeRepo() {

    RaptorTask task = new RaptorTask<Void>(UtAddinArb.getString("CREATE_REPO_TASK"), true,
                                           IRaptorTaskRunMode.IDE_STATUSBAR) {
      @Override
      protected Void doWork() throws TaskException {
        try {

          boolean exists = RepositoryManager.doesRepositoryExist(UtAddin.getRepositoryManager().getConnection());
          boolean admin = UtUtils.isAdmin();

          // Fail if the repository does not exist
          if (!exists) {
            MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("REPO_MUST_EXIST"), UtAddinArb.getString("ERROR"),
                                null);
            return null;
          }

          // Fail if user is not an administrator
          if (!admin) {
            MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("MUST_BE_ADMIN"), UtAddinArb.getString("ERROR"),
                                null);
            return null;
          }

          // Fail if we can't get version number for some reason
          int version = RepositoryManager.getCurentRepoVersion(UtAddin.getRepositoryManager().getConnection());
          // A negative version is treated as an unreadable repository; zero or any positive value
          // passes this check.
          if (version < 0) {
            MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("BAD_REPO"), UtAddinArb.getString("ERROR"), null);
            return null;
          }

          // Confirm with the user before purging
          boolean confirm =
            MessageDialog.confirm(Ide.getMainWindow(), UtAddinArb.getString("CONFIRM_PURGE_REPOS"),
                                  UtAddinArb.getString("CONFIRM_PURGE_REPOS_TITLE"), null, true);


          if (confirm) {

            RaptorTask purgeTask =
              new RaptorTask<Void>(UtAddinArb.getString("PURGE_REPO_TASK"), true, IRaptorTaskRunMode.MODAL_OPTIONAL) {
                @Override
                protected Void doWork() throws TaskException {
                  try {
                    new RepositoryManager().purgeRepository(UtAddin.getRepositoryManager().getConnection());
                    // Closing editors after the purge keeps views from showing objects that were
                    // just removed.
                    UtAddin.closeAllEditorsDefer();

                    // If we happen to have a repository open then
                    // we need to re-mark as open
                    String connName = UtAddin.getRepositoryConnectionName();
                    // A null connection name means no repository was open, so nothing is reopened
                    // and only the success message is set.
                    if (connName != null) {
                      // Closing before reopening makes UtAddin build fresh open state for the
                      // purged repository instead of keeping the old one.
                      UtAddin.closeRepository();
                      UtAddin.closeAllEditorsDefer();

                      UtAddin.openRepository(connName);
                    }

                    setMessage(UtAddinArb.getString("PURGE_REPO_TASK_SUCCEEDED"));

                  } catch (Exception e) {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
                    setMessage(UtAddinArb.format("RUN_FAILED", e.getLocalizedMessage()));
                    throw new TaskException(e);
                  }

                  return null;
                }
              };

            runTask(purgeTask);
          }
        } catch (Exception e) {
          Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
          setMessage(UtAddinArb.format("RUN_FAILED", e.getLocalizedMessage()));
          throw new TaskException(e);
        }

        return null;
      }
    };

    RaptorTaskManager.getInstance().addTask(task);
  }


  /**
   * Asks the user for a connection, opens it as the repository, then inspects what the schema
   * holds. No repository leads to an offer to create one; an out-of-date one leads to an offer to
   * upgrade, with a local or shared wording; an unreadable version leads to a BAD_REPO error; a
   * current one needs nothing more. Accepting either offer calls createRepo, which queues a
   * further status-bar task.
   */
  private void setCurrentRepo() {

    RaptorTask task = new RaptorTask<Void>(UtAddinArb.getString("CREATE_REPO_TASK"), true,
                                           IRaptorTaskRunMode.IDE_STATUSBAR) {
      @Override
      protected Void doWork() throws TaskException {
        try {
          String connName =
            ConnectionSelectorUI.getConnection(UtAddinArb.getString("UT_REPOSITORY_CONNECTION_CHOICE_TITLE"),
                                               UtAddinArb.getString("UT_REPOSITORY_CONNECTION_CHOICE_LABEL"),

                                               null, true, false);

          // Quit if there's no connection specified
          if (connName == null) {
            // A null name comes back when the user closes the connection chooser without a choice,
            // so the task ends with no message.
            return null;
          }

          // The repository is opened before its contents are checked, so it stays open even when
          // no repository exists in that schema or the user declines the offers below.
          UtAddin.openRepository(connName);
          Connection connection = UtAddin.getRepositoryManager().getConnection();

          // Fail if connection looks to have gone bad
          if (connection == null) {
            MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("BAD_CONNECTION"),
                                UtAddinArb.getString("ERROR"), null);
            return null;
          }

          // Stays false for a current repository and for an unreadable one, so createRepo is only
          // called after the user says yes to a create or upgrade question.
          boolean create = false;
          if (!RepositoryManager.doesRepositoryExist(connection)) {
            // Give user opportunity to create a repository
            create =
              MessageDialog.confirm(Ide.getMainWindow(), UtAddinArb.getString("NO_REPO_QUERY"),
                                    UserStrings.getString("INFO_TITLE"), null);
          } else {
            // If we are not at current repository level yet then we may offer the opportunity to upgrade
            if (!RepositoryManager.isCurrentVersion(connection)) {
              // Worked case: isCurrentVersion is false and the installed version reads as some
              // value at or above zero, so the user sees the upgrade question; a reading below
              // zero shows BAD_REPO and leaves create false.
              int installedVersion = RepositoryManager.getCurentRepoVersion(connection);

              // Report a bad repository if we can't even get to a version value
              if (installedVersion < 0) {
                MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("BAD_REPO"),
                                    UtAddinArb.getString("ERROR"), null);
              }
              // We have an installed version but it's out-of-date. The user can upgrade
              else {
                // The local and shared cases differ only in the question text; accepting either
                // one sets create to true.
                if (UtUtils.isLocalRepos()) {
                  create =
                    MessageDialog.confirm(Ide.getMainWindow(), UtAddinArb.getString("BAD_VERSION_QUERY"),
                                          UtAddinArb.getString("ERROR"), null);
                } else {
                  create =
                    MessageDialog.confirm(Ide.getMainWindow(), UtAddinArb.getString("BAD_SHARED_VERSION_QUERY"),
                                          UtAddinArb.getString("ERROR"), null);
                }
              }
            }
          }

          if (create) {
            // createRepo only queues another task, so this task ends before the install checks
            // have run.
            createRepo();
          }

        } catch (Exception e) {
          Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
          setMessage(UtAddinArb.format("RUN_FAILED", e.getLocalizedMessage()));
          throw new TaskException(e);
        }

        return null;
      }
    };

    RaptorTaskManager.getInstance().addTask(task);

  }

  /**
   * Runs on the calling thread with no task and does nothing when no repository is open;
   * dropRepo's inner task calls it too before reopening by name.
   */
  private void clearCurrentRepo() {
    if (UtAddin.isRepositoryOpen()) {
      UtAddin.closeRepository();
      // Editors are closed after the repository so none keeps showing objects from it.
      UtAddin.closeAllEditorsDefer();
    }
  }

  /**
   * Reports in an information dialog whether the current connection reaches a shared repository
   * and, if so, who owns it. A shared repository is taken to exist only when an owner name is
   * returned, the repository exists and the grants check passes; any other combination gives the
   * NO_SHARED_REPO text.
   */
  private void showSharedRepo() {

    RaptorTask task = new RaptorTask<Void>(UtAddinArb.getString("CREATE_REPO_TASK"), true,
                                           IRaptorTaskRunMode.IDE_STATUSBAR) {
      @Override
      protected Void doWork() throws TaskException {
        try {

          boolean exists = RepositoryManager.doesRepositoryExist(UtAddin.getRepositoryManager().getConnection());
          boolean local = UtUtils.isLocalRepos();
          boolean grantsValid = UtUtils.isGrantsValid();
          String connectionUsername = UtUtils.getUserName(UtAddin.getRepositoryManager().getConnection());
          String repoOwner = UtUtils.getSharedRepositoryOwner();

          // We have a shared repository if we can get a valid owner
          // and an assertion that grants look to be ok

          if ((repoOwner != null) && exists && grantsValid) {

            // If we're local, then give different information than if
            // we're using a shared repository
            if (local && !(connectionUsername.equals(repoOwner))) {
              // For a local repository owned by another user, both the owner and the connection's
              // user name go into the message; any other case with a shared repository shows only
              // the owner.
              String connUserId = UtUtils.getUserName(UtAddin.getRepositoryManager().getConnection());

              MessageDialog.information(Ide.getMainWindow(),
                                        UtAddinArb.format("SHARED_REPO_ACCESS_LOCAL", repoOwner, connUserId),
                                        UtAddinArb.getString("SHARED_REPO_TITLE"), null);
            } else {
              MessageDialog.information(Ide.getMainWindow(),
                                        UtAddinArb.format("SHARED_REPO_ACCESS_SHARED", repoOwner),
                                        UtAddinArb.getString("SHARED_REPO_TITLE"), null);
            }
          } else {
            MessageDialog.information(Ide.getMainWindow(), UtAddinArb.getString("NO_SHARED_REPO"),
                                      UtAddinArb.getString("SHARED_REPO_TITLE"), null);
          }

        } catch (Exception e) {
          Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
          setMessage(UtAddinArb.format("RUN_FAILED", e.getLocalizedMessage()));
          throw new TaskException(e);
        }

        return null;
      }
    };

    RaptorTaskManager.getInstance().addTask(task);
  }

  /**
   * Sets up shared access to the local repository by creating synonyms, after checks in this
   * order: the repository exists and is local, the user is an administrator, shared access is not
   * already complete and the version can be read. No confirmation is asked before the creation
   * task runs.
   */
  private void createSynonyms() {

    RaptorTask task = new RaptorTask<Void>(UtAddinArb.getString("CREATE_REPO_TASK"), true,
                                           IRaptorTaskRunMode.IDE_STATUSBAR) {
      @Override
      protected Void doWork() throws TaskException {
        try {

          boolean exists = RepositoryManager.doesRepositoryExist(UtAddin.getRepositoryManager().getConnection());
          boolean admin = UtUtils.isAdmin();
          boolean local = UtUtils.isLocalRepos();
          boolean synonymsValid = UtUtils.isSynonymsValid();
          boolean grantsValid = UtUtils.isGrantsValid();

          // Fail if the repository does not exist or is not local
          if (!exists || !local) {
            MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("LOCAL_REPO_MUST_EXIST"),
                                UtAddinArb.getString("ERROR"), null);
            return null;
          }

          // Fail if user is not an administrator
          if (!admin) {
            MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("MUST_BE_ADMIN"),
                                UtAddinArb.getString("ERROR"), null);
            return null;
          }

          // Fail if synonyms already exist
          if ((synonymsValid && grantsValid)) {
            MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("SHARED_REPOS_MUST_NOT_EXIST"),
                                UtAddinArb.getString("ERROR"), null);
            return null;
          }

          // Fail if we can't get version number for some reason
          int version = RepositoryManager.getCurentRepoVersion(UtAddin.getRepositoryManager().getConnection());
          // A negative version stops the command before any synonym is created.
          if (version < 0) {
            MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("BAD_REPO"), UtAddinArb.getString("ERROR"), null);
            return null;
          }

          RaptorTask synonymsTask =
            new RaptorTask<Void>(UtAddinArb.getString("CREATE_SYNS_TASK"), true, IRaptorTaskRunMode.MODAL_OPTIONAL) {
              @Override
              protected Void doWork() throws TaskException {

                try {
                  new RepositoryManager().createSynonyms(UtAddin.getRepositoryManager().getConnection());
                  setMessage(UtAddinArb.getString("CREATE_SYNS_TASK_SUCCEEDED"));
                } catch (Exception e) {
                  Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
                  setMessage(UtAddinArb.format("RUN_FAILED", e.getLocalizedMessage()));
                  throw new TaskException(e);
                }

                return null;
              }
            };

          // The creation runs as a modal-optional task through the repository manager, so update
          // disables the commands until it ends.
          runTask(synonymsTask);

        } catch (Exception e) {
          Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
          setMessage(UtAddinArb.format("RUN_FAILED", e.getLocalizedMessage()));
          throw new TaskException(e);
        }

        return null;
      }
    };

    RaptorTaskManager.getInstance().addTask(task);

  }

  /**
   * Removes shared access by dropping synonyms when the user is an administrator, both grants and
   * synonyms are valid and the version can be read. Unlike createSynonyms it does not check that
   * the repository exists or is local before these tests.
   */
  private void dropSynonyms() {

    RaptorTask task = new RaptorTask<Void>(UtAddinArb.getString("CREATE_REPO_TASK"), true,
                                           IRaptorTaskRunMode.IDE_STATUSBAR) {
      @Override
      protected Void doWork() throws TaskException {
        try {

          boolean admin = UtUtils.isAdmin();
          boolean grantsValid = UtUtils.isGrantsValid();
          boolean synonymsValid = UtUtils.isSynonymsValid();

          // Fail if user is not an administrator
          if (!admin) {
            MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("MUST_BE_ADMIN"),
                                UtAddinArb.getString("ERROR"), null);
            return null;
          }

          // Fail if grants or synonyms don't exist
          if (!(grantsValid && synonymsValid)) {
            MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("SHARED_REPO_MUST_EXIST"),
                                UtAddinArb.getString("ERROR"), null);
            return null;
          }

          // Fail if we can't get version number for some reason
          int version = RepositoryManager.getCurentRepoVersion(UtAddin.getRepositoryManager().getConnection());
          if (version < 0) {
            MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("BAD_REPO"), UtAddinArb.getString("ERROR"), null);
            return null;
          }

          // The drop runs without a confirmation step, as soon as the checks above pass.
          RaptorTask dropSynsTask =
            new RaptorTask<Void>(UtAddinArb.getString("DROP_SYNS_TASK"), true, IRaptorTaskRunMode.MODAL_OPTIONAL) {
              @Override
              protected Void doWork() throws TaskException {

                try {
                  new RepositoryManager().dropSynonyms(UtAddin.getRepositoryManager().getConnection());
                  setMessage(UtAddinArb.getString("DROP_SYNS_TASK_SUCCEEDED"));
                } catch (Exception e) {
                  Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
                  setMessage(UtAddinArb.format("RUN_FAILED", e.getLocalizedMessage()));
                  throw new TaskException(e);
                }

                return null;
              }
            };

          runTask(dropSynsTask);

        } catch (Exception e) {
          Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
          setMessage(UtAddinArb.format("RUN_FAILED", e.getLocalizedMessage()));
          throw new TaskException(e);
        }

        return null;
      }
    };

    RaptorTaskManager.getInstance().addTask(task);

  }

  /**
   * Opens the user administration dialog on a connection chosen by the user, separate from the
   * repository manager's connection, so no open repository is needed.
   */
  private void manageUsers() {

    RaptorTask task = new RaptorTask<Void>(UtAddinArb.getString("CREATE_REPO_TASK"), true,
                                           IRaptorTaskRunMode.IDE_STATUSBAR) {
      @Override
      protected Void doWork() throws TaskException {
        try {
          String connName =
            ConnectionSelectorUI.getConnection(UtAddinArb.getString("UT_USER_ADMIN_CONNECTION_CHOICE_TITLE"),
                                               UtAddinArb.getString("UT_USER_ADMIN_CONNECTION_CHOICE_LABEL"),

                                               null, true, false);

          // A null name means the chooser was closed without a choice, so nothing else happens.
          if (connName == null) {
            return null;
          }

          try {
            // A unique connection is requested for the dialog, and this method owns it: the
            // finally block below closes it once loadDialog returns or throws.
            Connection conn = Connections.getInstance().getUniqueConnection(connName);
            try {
              new UserDialog(conn, connName).loadDialog();
            } finally {
              try {
                // A failure while closing is only logged, so it cannot hide an exception thrown by
                // the dialog.
                conn.close();
              } catch (SQLException e) {
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
              }
            }
          } catch (ConnectionException ex) {
            // A connection that cannot be obtained gives the BAD_CONNECTION dialog and the task
            // still ends normally, with no TaskException.
            MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("BAD_CONNECTION"), UtAddinArb.getString("ERROR"),
                                null);
          }

        } catch (Exception e) {
          Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
          setMessage(UtAddinArb.format("RUN_FAILED", e.getLocalizedMessage()));
          throw new TaskException(e);
        }

        return null;
      }
    };

    RaptorTaskManager.getInstance().addTask(task);
  }

  /**
   * Reads test objects from a file the user picks and imports them into the repository in a
   * modal-optional task, then reports the sorted names of what was imported. Both a thrown
   * exception and an error message recorded by ImportManager count as failure; success triggers a
   * navigator structure refresh.
   */
  private void importFile() {

    RaptorTask task = new RaptorTask<Void>(UtAddinArb.getString("CREATE_REPO_TASK"), true,
                                           IRaptorTaskRunMode.IDE_STATUSBAR) {
      @Override
      protected Void doWork() throws TaskException {
        try {

          // Importing needs an existing repository on the current connection; without one the user
          // sees REPO_MUST_EXIST and no file is asked for.
          boolean exists = RepositoryManager.doesRepositoryExist(UtAddin.getRepositoryManager().getConnection());

          // Fail if the repository does not exist
          if (!exists) {
            MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("REPO_MUST_EXIST"), UtAddinArb.getString("ERROR"),
                                null);
            return null;
          }

          // The reader is final so the inner task can capture it; null means the user did not
          // supply a file.
          final Reader reader = UtUtils.getImportFileReader(null);

          if (reader != null) {

            RaptorTask importTask =
              new RaptorTask<Void>(DataImportArb.getString("DATA_FILE_IMPORT_LABEL"), true, IRaptorTaskRunMode.MODAL_OPTIONAL) {
                @Override
                protected Void doWork() throws TaskException {

                  // man is declared outside the try so the managed-error check after the catch can
                  // read it; if the constructor throws, the catch rethrows, so that check never
                  // sees null.
                  ImportManager man = null;
                  String importSummary = null;

                  try {
                    man = new ImportManager(reader);

                    // Prebuild the import objects summary

                    final TreeSet<String> objects = new TreeSet<String>();

                    try {
                      // The listener records the name of each imported test, suite and library
                      // item as it arrives; the TreeSet keeps the names sorted and drops
                      // duplicates, so a test and a suite both named A appear once.
                      man.importObjects(new ImportListener() {
                                          public void onImportTest(UtTest test) {
                                            objects.add(test.getTestName());
                                          }

                                          public void onImportSuite(UtSuite suite) {
                                            objects.add(suite.getSuiteName());
                                          }

                                          public void onImportLibraryItem(UtLibraryItem libItem) {
                                            objects.add(libItem.getRef().getName());
                                          }
                                        }
                                       );
                    } finally {
                      // The manager is closed in finally, so the import source is released even
                      // when importObjects throws.
                      man.close();
                    }

                    // With an empty set no summary is built and importSummary stays null, so a
                    // successful import with no objects sets a null message.
                    if (objects.size() > 0) {
                      StringBuffer buff = new StringBuffer();

                      // Worked case: objects {A, B} give the text newline, two spaces, A, newline,
                      // two spaces, B, which is passed to the IMPORT_SUCCEEDED format.
                      for (String objectName : objects) {
                        buff.append("\n  ");
                        buff.append(objectName);
                      }

                      importSummary = UtAddinArb.format("IMPORT_SUCCEEDED", buff.toString());
                    }

                    // Set success if we get here and there is no managed error message
                    if (man.getErrorMessage() == null) {
                      setMessage(importSummary);
                    }

                  } catch (Exception e) {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);

                    // importSummary is only set after importObjects returns, so an exception
                    // thrown inside the import reports the error alone, while a later one also
                    // includes the summary.
                    String message = UtAddinArb.getString("IMPORT_FAILED") + "\n  " + e.getLocalizedMessage();
                    if (importSummary != null) {
                      message += "\n\n" + importSummary;
                    }

                    setMessage(message);
                    throw new TaskException(e);
                  }

                  // Drop out on managed error

                  if (man.getErrorMessage() != null) {
                    String message = UtAddinArb.getString("IMPORT_FAILED") + "\n  " + man.getErrorMessage();
                    if (importSummary != null) {
                      message += "\n\n" + importSummary;
                    }

                    setMessage(message);
                    throw new TaskException(new Exception());
                  }

                  // Trigger redraw of UI

                  UpdateMessage.fireStructureChanged(RootFolder.getInstance());

                  return null;
                }
              };

            runTask(importTask);

          }
          // We get null if we cannot get a file from the user so leave quietly

        } catch (Exception e) {
          Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
          setMessage(UtAddinArb.format("RUN_FAILED", e.getLocalizedMessage()));
          throw new TaskException(e);
        }

        return null;
      }
    };

    RaptorTaskManager.getInstance().addTask(task);

  }

  /* Create a demo environment */
  private void createDemo() {
    String connName =
      ConnectionSelectorUI.getConnection(UtAddinArb.getString("UT_DEMO_CONNECTION_CHOICE_TITLE"),
                                         UtAddinArb.getString("UT_DEMO_CONNECTION_CHOICE_LABEL"),

                                         null, true, false);

    // A null name means the user closed the chooser, so no connection is opened.
    if (connName == null) {
      return;
    }

    try {
      // The context and the connection are final so the anonymous task below can use them when it
      // runs later.
      final ScriptRunnerContext scriptRunnerContext = new ScriptRunnerContext();
      final Connection conn = Connections.getInstance().getUniqueConnection(connName);

      // A schema that already holds a repository gets the REPOS_USER error and the demo is not
      // installed there.
      if (RepositoryManager.doesRepositoryExist(conn)) {
        MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("REPOS_USER"), UtAddinArb.getString("ERROR"), null);
        return;
      }

      runTask(new RaptorTask<Void>(UtAddinArb.getString("CREATE_DEMO_TASK"), true, IRaptorTaskRunMode.MODAL_OPTIONAL) {

        @Override
        protected Void doWork() throws TaskException {

          // The script is loaded as a resource found next to the RepositoryManager class, not from
          // the file system.
          URL url = RepositoryManager.class.getResource("testSchema.sql");

          // The context is set up before the executor is built and given it, so the script runs
          // with these settings from its first statement.
          scriptRunnerContext.setTopLevel(true);
          scriptRunnerContext.setLastUrl(url);
          scriptRunnerContext.setSqlError(1);
          scriptRunnerContext.setOsError(5);

          // Script output goes to an in-memory buffer and is not read afterwards, so it is not
          // shown to the user.
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          BufferedOutputStream bos = new BufferedOutputStream(baos);

          ScriptExecutor scriptRunner = new ScriptExecutor(url, conn);
          scriptRunner.setScriptRunnerContext(scriptRunnerContext);
          scriptRunner.setOut(bos);
          scriptRunner.setName("Migration Execution Thread");
          // run is called directly, so the script finishes inside this doWork before the error
          // property below is read.
          scriptRunner.run();

          // The executor reports failure through the sqldev.error property; when it is TRUE the
          // last error text is shown and the task fails, otherwise the success message is set.
          if (scriptRunnerContext.getProperty("sqldev.error").equals(Boolean.TRUE)) {
            String message = (String)scriptRunnerContext.getProperty("sqldev.last.err.message");
            setMessage(UtAddinArb.format("RUN_FAILED", message));
            throw new TaskException(new Exception("script run error"));
          } else {
            setMessage(UtAddinArb.getString("CREATE_DEMO_TASK_SUCCEEDED"));
          }
          return null;
        }
      }
      );

    } catch (ConnectionException ex) {
      // Failing to get the connection shows BAD_CONNECTION directly, since no task has been
      // started yet.
      MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("BAD_CONNECTION"), UtAddinArb.getString("ERROR"),
                          null);
    }

  }

  /**
   * Looks up the command name for the action's id and calls the matching private method; each of
   * the twelve known names returns true, and any other name returns false so the command is left
   * unhandled here. Most methods only queue a task and return, while clearCurrentRepo and the
   * early steps of createDemo run on the calling thread.
   */
  public boolean handleEvent(IdeAction ideAction, Context context) {

    boolean handled = false;

    int cmdId = ideAction.getCommandId();
    String cmd = Ide.findCmdName(cmdId);

    if ("CreateUTRepository".equals(cmd)) {
      createRepo();
      handled = true;
    } else if ("DropUTRepository".equals(cmd)) {
      dropRepo();
      handled = true;
    } else if ("PurgeUTResults".equals(cmd)) {
      purgeResults();
      handled = true;
    } else if ("PurgeUTRepository".equals(cmd)) {
      purgeRepo();
      handled = true;
    } else if ("DefaultUTRepository".equals(cmd)) {
      setCurrentRepo();
      handled = true;
    } else if ("UnsetUTRepository".equals(cmd)) {
      clearCurrentRepo();
      handled = true;
    } else if ("ShowShared".equals(cmd)) {
      showSharedRepo();
      handled = true;
    } else if ("CreateSynonyms".equals(cmd)) {
      createSynonyms();
      handled = true;
    } else if ("DropSynonyms".equals(cmd)) {
      dropSynonyms();
      handled = true;
    } else if ("ManageUsers".equals(cmd)) {
      manageUsers();
      handled = true;
    } else if ("ImportFile".equals(cmd)) {
      importFile();
      handled = true;
    } else if ("CreateDemo".equals(cmd)) {
      createDemo();
      handled = true;
    }

    return handled;
  }

  /**
   * Sets the enabled state of each known command and returns true for it, false for any other.
   * CreateDemo is always enabled; DefaultUTRepository needs no running task and no open
   * repository; names in the first list need only no running task; names in the second list need
   * no running task and an open repository. Worked case: with a repository open and no task
   * running, DropUTRepository is enabled and DefaultUTRepository is disabled.
   */
  public boolean update(IdeAction ideAction, Context context) {

    boolean handled = false;

    int cmdId = ideAction.getCommandId();
    String cmd = Ide.findCmdName(cmdId);

    // CreateDemo does not depend on the repository or on running tasks, since it picks its own
    // connection.
    if ("CreateDemo".equals(cmd)) {
      ideAction.setEnabled(true);
      handled = true;
    } else if ("DefaultUTRepository".equals(cmd)) {
      // Choosing a repository is the mirror of the open-required list: it is allowed only while
      // none is open, so the user must unset the current one first.
      if (isTaskInProgress()) {
        ideAction.setEnabled(false);
      } else {
        ideAction.setEnabled(!UtAddin.isRepositoryOpen());
      }

      handled = true;
    } else if (_noTaskInProgressRequiredActions.contains(cmd)) {
      ideAction.setEnabled(!isTaskInProgress());
      handled = true;
    } else if (_isOpenAndNoTaskRequiredActions.contains(cmd)) {
      if (isTaskInProgress()) {
        ideAction.setEnabled(false);
      } else {
        ideAction.setEnabled(UtAddin.isRepositoryOpen());
      }

      handled = true;
    }

    return handled;
  }

  /**
   * Every inner task goes through the repository manager, so its running state is what
   * isTaskInProgress reports and what update uses to disable commands.
   */
  private void runTask(RaptorTask<Void> task) {
    UtAddin.getRepositoryManager().runTask(task);
  }

  /**
   * Read by update on each refresh; the answer comes entirely from the repository manager, since
   * this class tracks no tasks itself.
   */
  private boolean isTaskInProgress() {
    return UtAddin.getRepositoryManager().isTaskInProgress();
  }

}

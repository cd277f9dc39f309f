/*
 * Runs a test implementation as a background task and builds a text report of its SQL, its bind
 * values and the outcome of one execution. debugImpl first validates the connection and then
 * queues the task. The worker stores the report in the message field, and the task listener closes
 * the connection when the task finishes or is cancelled. On finish, the listener shows the report
 * in a popup on the Swing event thread.
 */
package oracle.dbtools.unit_test.runner;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import oracle.dbtools.raptor.backgroundTask.IRaptorTaskRunMode;
import oracle.dbtools.raptor.backgroundTask.RaptorTask;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskAdapter;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskEvent;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskManager;
import oracle.dbtools.raptor.backgroundTask.TaskException;
import oracle.dbtools.raptor.config.DBConfig;
import oracle.dbtools.raptor.datatypes.CallableBinding;
import oracle.dbtools.raptor.datatypes.LockableDataTypeConnectionProvider;
import oracle.dbtools.unit_test.testObjects.UtTestImpl;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.ide.Ide;

/**
 * A Class to debug the implementation sql to describe the bind variables that
 * would be used in the setup, run and teardown parts of the implementation run.
 */
public class Debugger {
	/**
	 * Used by both the iterator and the Runner; debugImpl may replace it, and the task listener
	 * closes it when the task ends.
	 */
	private Connection _conn;
	/**
	 * Report text, written by the worker in doWork and read by the popup after taskFinished.
	 */
	private String message;

	public Debugger(Connection conn) {
		_conn = conn;
	}

	public Connection getConn() {
		return _conn;
	}

	public void setConn(Connection _conn) {
		this._conn = _conn;
	}

	public void debugImpl(final UtTestImpl impl) {
        // If no usable connection comes back, no task is queued.
        _conn = UtUtils.checkRunnerConnection(_conn);
        if (null == _conn) {
            return;
        }
		RaptorTask<Void> theTask = new RaptorTask<Void>(
				UtRunnerArb.format("UT_TASK_NAME",
						impl.getName()), true, IRaptorTaskRunMode.MODAL_OPTIONAL) {
			@Override
			protected Void doWork() throws TaskException {
				message = debugRunImpl(impl);
				return null;
			}
		};
		theTask.getDescriptor().addListener(new RaptorTaskAdapter() {
			@Override
			public void taskFailed(RaptorTaskEvent arg0) {
				String errMsg = UtRunnerArb.format(
						"UT_TASK_FAIL",
						new Object[] { arg0.getTaskDescriptor().getName(),
								arg0.getTaskDescriptor().getMessage() });
				// log the message
				Logger.getLogger(this.getClass().getName()).log(Level.SEVERE,
						errMsg);
			}

			@Override
			public void taskCancelled(RaptorTaskEvent arg0) {
				try {
					// On cancel the connection is closed but no popup is shown.
					if (!_conn.isClosed()) {
						_conn.close();
					}
				} catch (Exception e) {
					Logger.getLogger(this.getClass().getName()).log(
							Level.WARNING, e.getStackTrace()[0].toString(), e);
				}
			}

			@Override
			public void taskFinished(RaptorTaskEvent arg0) {
				try {
					// The connection is closed before the popup is queued, since the report is
					// already complete at this point.
					if (!_conn.isClosed()) {
						_conn.close();
					}
				} catch (Exception e) {
					Logger.getLogger(this.getClass().getName()).log(
							Level.WARNING, e.getStackTrace()[0].toString(), e);
				}
				// on the dispatcher thread
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						UtUtils.popupMessage(Ide.getMainWindow(), impl.getName(), message);
					}
				});
			}
		});
		// put on the task queue so the background manager can pick it up
		RaptorTaskManager.getInstance().addTask(theTask);
	}

	/**
	 * Execute the setup, run, teardown for the implementation
	 * 
	 * @param impl
	 */
	private String debugRunImpl(final UtTestImpl impl) {
		// Text that reportBinding prints for null values, taken from the configuration.
		String nullDisplay = DBConfig.getInstance()
				.getString("NULLDISPLAY");
		if (impl == null) {
			return UtRunnerArb.getString("DEBUG_NO_IMPL");//$NON-NLS-1$
		} else {
			StringBuilder sb = new StringBuilder();
			UtRunnerImplIterator rii = impl
					.getRunnerIterator(new LockableDataTypeConnectionProvider(
							_conn));
			try {
				rii.open();
				// Only the first set of values from the iterator is reported; null means there are
				// none, which gives DQV_NO_VALUES.
				UtRunnerObject uro = rii.next();
				if (uro != null) {
					sb.append(UtRunnerArb.getString("DEBUG_HEADER") + "\n\n");
					// Dump the code
					sb.append(UtRunnerArb.getString("DEBUG_CODE") + "\n");//$NON-NLS-1$ //$NON-NLS-2$
					sb.append(uro.getSql());
					sb.append("\n" + UtRunnerArb.getString("DEBUG_BINDS") + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
					for (@SuppressWarnings("unchecked")
					CallableBinding<UtRunnerImplArgs> bind : uro.getBinds()) {
						// Each bind writes its own description into sb, using the input value of
						// its argument.
						bind.reportBinding(sb, nullDisplay,
								((UtRunnerImplArgs) bind.getParameter())
										.getInputDataValue());
					}
					sb.append("\n" + UtRunnerArb.getString("DEBUG_RESULTS") + "\n");//$NON-NLS-1$ //$NON-NLS-2$
					// A new Runner executes the implementation once on the same connection.
					Runner run = new Runner(_conn);
					StatusObject status = run.executeImpl(impl, null, true,
							false, true, true);
					sb.append(UtRunnerArb.getString(status.getStatus()) + "\n");//$NON-NLS-1$
					// Debug output takes precedence, so at most one of debug and message is
					// appended.
					if (status.getDebug() != null) {
						sb.append(status.getDebug() + "\n");
					} else if (status.getMessage() != null) {
						sb.append(status.getMessage() + "\n");
					}
				} else {
					sb.append(UtRunnerArb.getString("DQV_NO_VALUES"));
				}
			} catch (SQLException e) {
				// SQL errors use the DQV_ERROR format and other exceptions are appended as text,
				// so the popup shows the failure instead of the task failing.
				sb.append(UtRunnerArb.format("DQV_ERROR", e.getLocalizedMessage()));//$NON-NLS-1$
			} catch (Exception e) {
				sb.append(UtUtils.asString(e));
			} finally {
				// The iterator is closed even when open or next throws.
				rii.close();
			}
			return sb.toString();
		}
	}

}

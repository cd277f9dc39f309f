/*
 * Checks for DBMS_PROFILER, runs a profiler session on the test connection, and copies its
 * per-line results into the repository. startCoverage stores the run id in _runNumber,
 * stopCoverage ends the run, and collectStats reads that run's rows and batch-inserts them, so the
 * three are meant to be called in that order. Each step catches its own SQLException and keeps the
 * message in _errorText instead of throwing. collectStats then stores that message as an extra
 * marker row, so a failed run is still recorded.
 */
package oracle.dbtools.unit_test.runner;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtAddin;
import oracle.jdbc.OraclePreparedStatement;

/**
 * A Manager for the Runner's code coverage support.
 */
public class CoverageManager {
	/**
	 * Connection the profiler runs on and the stats query reads from; the inserts go through the
	 * repository connection instead.
	 */
	private Connection _testConnection;
	/**
	 * Run id returned by startCoverage; it stays 0 if the start failed, and collectStats then
	 * queries run "0".
	 */
	private long _runNumber;
	/**
	 * Message of the first SQL error seen; it stays null while every step succeeds.
	 */
	private String _errorText;

	public CoverageManager(Connection conn) {
		_testConnection = conn;
	}

	/**
	 * Is DBMS_PROFILER installed?
	 */
	public boolean profilerInstalled() {
		// Stays false when the query fails, so an error is reported as "not installed".
		boolean bInstalled = false;
		try {
			String check = "select count(*) from all_objects where object_name = 'DBMS_PROFILER'"; //$NON-NLS-1$
			PreparedStatement prepareStatement = _testConnection.prepareStatement(check);
			try {
				ResultSet rs = prepareStatement.executeQuery();
				// count(*) always yields exactly one row, so the result of next() is not checked.
				rs.next();
				int count = rs.getInt(1);
				bInstalled = (count != 0);
			} finally {
				prepareStatement.close();
			}
		} catch (SQLException e) {
			_errorText = e.getLocalizedMessage();
			Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
		}
		return bInstalled;
	}

	/**
	 * Start running coverage stats
	 */
	public void startCoverage() {
		try {
			String sql = Utilities.getQuery("startCoverage");//$NON-NLS-1$
			CallableStatement cs = _testConnection.prepareCall(sql);
			try {
				// The query's first placeholder is a numeric out parameter, read back as the run
				// id.
				cs.registerOutParameter(1, java.sql.Types.NUMERIC);
				cs.execute();
				_runNumber = cs.getLong(1);
			} finally {
				cs.close();
			}
		} catch (SQLException e) {
			_errorText = e.getLocalizedMessage();
			Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
		}
	}

	/**
	 * Stop running coverage stats
	 */
	public void stopCoverage() {
		try {
			String sql = Utilities.getQuery("stopCoverage");//$NON-NLS-1$
			CallableStatement cs = _testConnection.prepareCall(sql);
			try {
				cs.execute();
			} finally {
				cs.close();
			}
		} catch (SQLException e) {
			// An earlier message, for example from startCoverage, is not replaced by the follow-on
			// error from stopping.
			if (_errorText == null) {
				_errorText = e.getLocalizedMessage();
			}
			Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
		}
	}

	/**
	 * Add the coverage statistics to the datamodel
	 */
	public void collectStats(String utiId, String utirId) {
		// The repository connection is locked while writing; if the lock is refused, nothing is
		// written and no error is reported.
		Connection conn = UtAddin.getRepositoryManager().getConnection();
		if (Connections.getInstance().lock(conn)) {
			try {
				OraclePreparedStatement insert = (OraclePreparedStatement) conn.prepareStatement(Utilities
				        .getQuery("addCoverageStats")); //$NON-NLS-1$
				try {
					// A recorded error becomes one marker row with empty owner and name, -1 in
					// LINE, TOTAL_OCCUR and TOTAL_TIME, and the message in TEXT, batched before
					// any stats rows.
					if (_errorText != null) {
						insert.setStringAtName("UTC_ID", UUID.randomUUID().toString()); //$NON-NLS-1$
						insert.setStringAtName("UTIR_ID", utirId); //$NON-NLS-1$
						insert.setStringAtName("UTI_ID", utiId); //$NON-NLS-1$
						insert.setStringAtName("UNIT_OWNER", ""); //$NON-NLS-1$ //$NON-NLS-2$
						insert.setStringAtName("UNIT_NAME", ""); //$NON-NLS-1$ //$NON-NLS-2$
						insert.setIntAtName("LINE", -1); //$NON-NLS-1$
						insert.setIntAtName("TOTAL_OCCUR", -1); //$NON-NLS-1$
						insert.setIntAtName("TOTAL_TIME", -1); //$NON-NLS-1$
						insert.setStringAtName("TEXT", _errorText); //$NON-NLS-1$
						insert.addBatch();
					}
					// errors from the stats query are not raised
					DBUtil.getInstance(_testConnection).setRaiseError(false);
					String query = Utilities.getQuery("coverageRunStats"); //$NON-NLS-1$
					OraclePreparedStatement psSelect = (OraclePreparedStatement) _testConnection.prepareStatement(query);
					try {
					psSelect.setStringAtName("RUNID", Long.toString(_runNumber));
					ResultSet rs = psSelect.executeQuery();
					while (rs.next()) {
						String owner = rs.getString("OWNER");//$NON-NLS-1$
						String name = rs.getString("NAME");//$NON-NLS-1$
						String line = rs.getString("LINE");//$NON-NLS-1$
						String occur = rs.getString("TOTAL_OCCUR");//$NON-NLS-1$
						String time = rs.getString("TOTAL_TIME");//$NON-NLS-1$
						String text = rs.getString("TEXT");//$NON-NLS-1$
						// Each profiler row gets a fresh UUID key and the given run and
						// implementation ids, and its values are bound as strings.
						insert.setStringAtName("UTC_ID", UUID.randomUUID().toString()); //$NON-NLS-1$
						insert.setStringAtName("UTIR_ID", utirId); //$NON-NLS-1$
						insert.setStringAtName("UTI_ID", utiId); //$NON-NLS-1$
						insert.setStringAtName("UNIT_OWNER", owner); //$NON-NLS-1$
						insert.setStringAtName("UNIT_NAME", name); //$NON-NLS-1$
						insert.setStringAtName("LINE", line); //$NON-NLS-1$
						insert.setStringAtName("TOTAL_OCCUR", occur); //$NON-NLS-1$
						insert.setStringAtName("TOTAL_TIME", time); //$NON-NLS-1$
						insert.setStringAtName("TEXT", text); //$NON-NLS-1$
						insert.addBatch();
					}
					} finally {
						// Closing the statement also closes its result set.
						psSelect.close();
					}
					// The select is closed before the batch runs, and the commit follows only if
					// every batched insert succeeds.
					insert.executeBatch();
				} finally {
					insert.close();
				}
				conn.commit();
			} catch (SQLException e) {
				Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
				try {
					// The rollback discards a partly applied batch; if the rollback itself fails,
					// that failure is only logged.
					conn.rollback();
				} catch (SQLException e1) {
					Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e1.getStackTrace()[0].toString(), e1);
				}
			} finally {
				// Unlocking in finally releases the repository connection even when the insert or
				// the rollback fails.
				Connections.getInstance().unlock(conn);
			}
		}
	}
}

/*
 * Takes and releases named Oracle DBMS_LOCK user locks on a given JDBC connection, through one
 * shared instance from getInstance. Each public call first turns the lock name into a handle with
 * DBMS_LOCK.ALLOCATE_UNIQUE, then runs REQUEST or RELEASE on that handle and reports the outcome
 * as a boolean. Every database call runs while holding the Connections lock for that connection,
 * which a finally block releases. When that lock cannot be taken, no SQL runs and the result is
 * null or false.
 */
package oracle.dbtools.unit_test.locking;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.utils.Connections;

/**
 * Acquires and releases named DBMS_LOCK locks on a connection.
 */
public class LockManager {

	private static LockManager INSTANCE;

	/**
	 * Lazily creates the single instance, and is synchronized so that concurrent first callers
	 * cannot create two.
	 */
	public static synchronized LockManager getInstance() {
		if (INSTANCE == null)
			INSTANCE = new LockManager();
		return INSTANCE;
	}

	/**
	 * Returns the handle DBMS_LOCK assigns to this lock name. Returns null when the connection
	 * lock is not obtained, or when the call throws SQLException, which is swallowed here.
	 */
	private String getLockHandle(Connection c, String lockId) {
		Connections connections = Connections.getInstance();
		String lockHandle = null;
		if (connections.lock(c)) {
			try {
				String SQL_ALLOCATE = "DECLARE handle_id number; BEGIN DBMS_LOCK.ALLOCATE_UNIQUE(?,handle_id); ? := handle_id; END;";
				try {
					CallableStatement allocate = c.prepareCall(SQL_ALLOCATE);
					try {
						allocate.setString(1, lockId);
						// The handle comes back as text, so it is read with getString and passed
						// as a string to REQUEST and RELEASE.
						allocate.registerOutParameter(2, Types.VARCHAR);
						allocate.execute();
						lockHandle = allocate.getString(2);
					} finally {
						allocate.close();
					}
				} catch (SQLException e) {
					lockHandle = null;
				}
			} finally {
				connections.unlock(c);
			}
		}
		return lockHandle;
	}

	/**
	 * @return true if the lock has been granted, false if otherwise or an error
	 *         has occurred.
	 */
	public boolean lock(Connection c, String lockId) {
		boolean lockGranted = false;
		HashMap<String, String> parms = new HashMap<String, String>();
		// The handle is fetched before the connection lock below is taken, because getLockHandle
		// takes and releases that lock itself.
		String lockHandle = getLockHandle(c, lockId);
		Connections connections = Connections.getInstance();
		if (connections.lock(c)) {
			try {
				DBUtil dbu = DBUtil.getInstance(c);
				// exclusive mode, 2 second timeout; 0 = granted, 4 = already owned
				String SQL_LOCK = "select DBMS_LOCK.REQUEST(:HANDLE,6,2) from dual";
				parms.put("HANDLE", lockHandle);
				String result = dbu.executeReturnOneCol(SQL_LOCK, parms);
				if (result.equals("0") || result.equals("4"))
					lockGranted = true;
			} finally {
				connections.unlock(c);
			}
		}
		return lockGranted;
	}

	/**
	 * @return true if the lock has been released, false if otherwise or an
	 *         error has occurred.
	 */
	public boolean unlock(Connection c, String lockId) {
		boolean lockReleased = false;
		HashMap<String, String> parms = new HashMap<String, String>();
		String lockHandle = getLockHandle(c, lockId);
		Connections connections = Connections.getInstance();
		if (connections.lock(c)) {
			try {
				DBUtil dbu = DBUtil.getInstance(c);
				String SQL_UNLOCK = "select DBMS_LOCK.RELEASE(:HANDLE) from dual";
				parms.put("HANDLE", lockHandle);
				String result = dbu.executeReturnOneCol(SQL_UNLOCK, parms);
				// Only status 0 counts as released, and every other status returned by RELEASE
				// gives false.
				if (result.equals("0"))
					lockReleased = true;
			} finally {
				connections.unlock(c);
			}
		}
		return lockReleased;
	}

}

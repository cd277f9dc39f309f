package oracle.dbtools.unit_test;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.raptor.datatypes.LockableDataTypeConnectionProvider;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.jdbc.OracleConnection;

/**
 * Support for supplying connections to data type objects
 */
public class UtDataTypeConnectionProvider extends LockableDataTypeConnectionProvider<OracleConnection> 
{

	/** qualified name of the data type connection */
	protected String dbQualName = null; 
	/**
	 * Property name fired on change of the qualified connection name; listeners match on this
	 * exact string.
	 */
	public static final String DB_QUAL_NAME = "dbQualName";

	public UtDataTypeConnectionProvider()
	{
		super(OracleConnection.class);
	}

	/** Get the data type connection, looking it up by qualified name if none is cached */
	@Override
	public OracleConnection getDataTypeConnection()
	{
		// Cached connection first; only when none is cached is the connection looked up by name.
		OracleConnection result = (OracleConnection) peekDataTypeConnection();
		if (null == result)
		{
			result = (OracleConnection) UtUtils.getDataConnection(dbQualName);
			// Lookup failed: drop a stale name so later calls do not keep retrying it. A name that
			// is already null is left alone so no change event fires.
			if (null == result)
			{
				// no connection found, clear the qualified name
				if (dbQualName != null) {
					setDataTypeConnectionQualName(null);
				}
			}
			else
			{
				// Store the name derived from the found connection before caching it, because
				// changing the name clears the cached connection; reversing these two calls would
				// lose the cache.
				setDataTypeConnectionQualName(UtUtils.getDbQualName(result));
				setDataTypeConnection(result);
			}
		}
		return result;
	}

	@Override
	public OracleConnection getValidDataTypeConnection()
	{
		OracleConnection result = (OracleConnection) peekDataTypeConnection();
		try
		{
			// A closed connection is treated like a missing one: clear the cache and look it up
			// again by name.
			if (null == result || result.isClosed())
			{
				setDataTypeConnection(null);
				result = getDataTypeConnection();
			}
		}
		catch (SQLException e)
		{
			// On SQLException only a warning is logged and the cached connection is returned as
			// is.
			Logger.getLogger(getClass().getName()).log(Level.WARNING,e.getLocalizedMessage(),e);
		}
		return result;
	}

	/** Get the qualified name of the data type connection */
	public String getDataTypeConnectionQualName()
	{
		return peekDataTypeConnectionQualName();
	}

	/**
	 * Peek the qualified name of the data type connection. Will NOT attempt to get the connection from
	 * the environment 
	 */
	public String peekDataTypeConnectionQualName()
	{
		return dbQualName;
	}

	/**
	 * Set the qualified name of the data type connection to use for the data type
	 *  @param qualName - qualified name of connection. May be null.
	 *  @see #areEqual(Object, Object)
	 */
	public void setDataTypeConnectionQualName( String qualName)
	{
		// Null-safe comparison; setting the same name again fires no event and keeps the cached
		// connection.
		if (!areEqual(qualName, dbQualName))
		{
			String oldName = dbQualName;
			dbQualName = qualName;
			firePropertyChange(DB_QUAL_NAME, oldName, dbQualName);
			// A new name invalidates the cached connection, so the next get looks it up again.
			setDataTypeConnection( null); // clear any cached connection
		}
	}

	/**
	 * True when both are null; otherwise uses o1.equals.
	 */
	private boolean areEqual(Object o1, Object o2)
	{
		if (null ==  o1)
		{
			if (null ==  o2)
			{
				return true;
			}
			return false;
		}
		return o1.equals(o2);
	}
	
	/**
	 * NLS connection is the unit test repository connection
	 */
	@Override
	public oracle.jdbc.OracleConnection getNLSConnection()
	{
		return peekNLSConnection();
	}

	/**
	 * NLS connection is the unit test repository connection
	 */
	@Override
	public oracle.jdbc.OracleConnection  peekNLSConnection()
	{
		// Always fetched from the repository manager; nothing is cached here.
		return (OracleConnection) UtAddin.getRepositoryManager().getConnection();
	}

	@Override
	public OracleConnection  getValidNLSConnection()
	{
		// No validity check is made here; the repository connection is returned as given.
		return getNLSConnection();
	}


}

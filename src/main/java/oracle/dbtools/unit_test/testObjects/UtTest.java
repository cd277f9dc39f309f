/*
 * Holds one unit test of a database object: the object description, its argument rows, startup and
 * teardown steps and implementations, kept in memory and stored in a repository. A test comes into
 * being three ways: from an object description, reading the argument rows from the source
 * connection; from a repository id, loading the test row, startups, teardowns, arguments and
 * implementations in turn; or from an imported XML element. Most edits set a dirty flag, and save
 * writes the test row, arguments, startups, teardowns and implementations in one transaction under
 * the repository connection lock. An inner controller compares the stored arguments with a fresh
 * read of the object and rewrites the test when they differ.
 */
package oracle.dbtools.unit_test.testObjects;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.ResultSetWrapper;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.raptor.utils.ExceptionHandler;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.UtAddinArb;
import oracle.dbtools.unit_test.config.UtConfig;
import oracle.dbtools.unit_test.impexp.ExportContext;
import oracle.dbtools.unit_test.impexp.ImportContext;
import oracle.dbtools.unit_test.impexp.LoggerLevel;
import oracle.dbtools.unit_test.startup.IStartup;
import oracle.dbtools.unit_test.teardown.ITeardown;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.javatools.db.DBException;
import oracle.xml.parser.v2.XMLElement;

public class UtTest {
    /**
     * Identifier of the test: a random UUID for a new test, the repository id when loaded, or the
     * imported "id" attribute. Every repository query of this class binds it, and new
     * implementations receive it.
     */
    private String _utId;
    private String _testName;
    private String _objName;
    private String _objOwner;
    private String _objType;
    private String _objCall;
    private boolean _coverage;
    private List<UtStartup> _startups = new ArrayList<UtStartup>();
    /**
     * Ids of startups known to be stored, filled by loadStartups and replaced after each
     * successful save; save deletes any id held here that is no longer among the current startups.
     */
    private HashSet<String> _savedStartupIdSet = new HashSet<String>();
    private List<UtTeardown> _teardowns = new ArrayList<UtTeardown>();
    /**
     * Teardown counterpart of _savedStartupIdSet, filled by loadTeardowns and replaced after each
     * successful save.
     */
    private HashSet<String> _savedTeardownIdSet = new HashSet<String>();
    /**
     * Set by the first constructor and by upgradeTest; loadArguments takes it from the first
     * stored argument row; the import constructor leaves it unset.
     */
    private String _objOverload;
    private String _sourceConName;
    /**
     * Flat list of the object's argument rows, including nested rows (data level above 0) and, for
     * a function, the unnamed return row at position 0.
     */
    private ArrayList<UtArguments> _arguments = new ArrayList<UtArguments>();
    private ArrayList<UtTestImpl> _impls = new ArrayList<UtTestImpl>();
    
    /**
     * True after the first constructor and after the setters that change a stored field; save
     * writes the test row only when this is set or saving is forced, and clears it just before
     * commit.
     */
    private boolean dirty = false;

    /**
     * Builds a new, unsaved test and reads its arguments from the connection named sourceConName
     * at once. A null or empty testName falls back to objectName + "." + objectOwner, e.g. object
     * ADD_EMP owned by HR gives "ADD_EMP.HR".
     */
    public UtTest(String testName,
                  String objectName,
                  String objectCall,
                  String objectType,
                  String objectOwner,
                  String objectOverload,
                  String sourceConName) {
        this._objName = objectName;
        this._objCall = objectCall;
        this._objType = objectType;
        this._objOwner = objectOwner;
        this._objOverload = objectOverload;
        this._sourceConName = sourceConName;
        this._coverage = false;
        // A fresh UUID keeps a new test apart from stored ones; its row is only written when save
        // runs.
        this._utId = UUID.randomUUID().toString();

        if (testName != null && !testName.equals("")) {
            this._testName = testName;
        } else {
            this._testName = this._objName + "." + this._objOwner;
        }
        // Every field that createArguments binds (owner, name, call, overload) and the connection
        // name must be set before this call.
        this.createArguments();
        dirty = true;

    }

    /**
     * Loads a stored test by id. loadTest runs first because it fills the object fields and may
     * register the data type connection; loadArguments also sets _objOverload from the first
     * argument row. Nothing marks the test dirty, so a later unforced save leaves the test row
     * alone.
     */
    public UtTest(String utid) {
        this._utId = utid;
        this.loadTest();
        this.loadStartups ();
        this.loadTeardowns ();
        this.loadArguments ();
        this.loadImpls ();
    }

		/**
		 * Rebuilds a test from an exported XML element. Problems such as a missing id or a name
		 * already used by another test are reported through context.log and do not stop
		 * construction. Nested startup, teardown, arg and test_impl elements become child objects.
		 */
		public UtTest(ImportContext context) {
			XMLElement e = context.getImportedElement();
			_utId = e.getAttribute("id");
			if (	_utId == null
					|| _utId.equals("")) {
				context.log(LoggerLevel.SEVERE, "unexpected null value");
			}
			_testName = e.getAttribute("name");
			if (UtUtils.isTestNameUsed(_utId, _testName)) {
				context.log(LoggerLevel.SEVERE, "Test name in use: " + _testName); 
			}
			_objName = e.getAttribute("obj_name");
			_objOwner = e.getAttribute("obj_owner");
			_objType = e.getAttribute("obj_type");
			// An empty obj_call attribute becomes null, the same value a test without a call name
			// holds.
			String call = e.getAttribute("obj_call");
			if (	call != null
					&&	call.equals("")) {
				call = null;
			}
			_objCall = call;
			_sourceConName = e.getAttribute("src_conn_name");
			// A missing attribute gives false; Boolean.parseBoolean also gives false for any text
			// other than "true" in any letter case.
			String cov = e.getAttribute("coverage");
			_coverage = cov != null  
					? Boolean.parseBoolean(cov)
					: false;

			for (XMLElement child: context.getNestedElements(e, "startup")) {
				UtStartup set = new UtStartup (child, this, null, context);
				_startups.add(set);
			}
			for (XMLElement child: context.getNestedElements(e, "teardown")) {
				UtTeardown set = new UtTeardown (child, this, null, context);
				_teardowns.add(set);
			}
			// All arguments are indexed by id before any test_impl element is read, because each
			// implementation is built with this map.
			HashMap<String, UtArguments> argsById = new HashMap<String, UtArguments>();
			for (XMLElement child: context.getNestedElements(e, "arg")) {
				UtArguments arg = new UtArguments (child, this, context);
				_arguments.add(arg);
				argsById.put(arg.getArgId(), arg);
			}
			for (XMLElement child: context.getNestedElements(e, "test_impl")) {
				UtTestImpl i = new UtTestImpl (child, this, argsById, context);
				_impls.add(i);
			}
		}

		/**
		 * Emits this test: first the children's related exports, then a "test" element carrying
		 * the test fields as attributes, followed by the fields of arguments, startups, teardowns
		 * and implementations in that order.
		 */
		public void export(ExportContext context) {
			// Called before this test's element is created, so the children's related exports are
			// requested first.
			exportRelated(context);
			XMLElement e = context.createExportedElement("test");
			e.setAttribute("id", _utId);
			e.setAttribute("name", _testName);
			e.setAttribute("obj_name",  _objName);
			e.setAttribute("obj_owner", _objOwner);
			e.setAttribute("obj_type", _objType);
			e.setAttribute("obj_call", _objCall);
			e.setAttribute("src_conn_name", _sourceConName);
			e.setAttribute("coverage", Boolean.toString(_coverage));
			
			for (UtArguments arguments : _arguments) {
				arguments.exportFields(e, context);
			}
			for (UtStartup set : _startups) {
				set.exportFields(e, context);
			}
			for (UtTeardown set : _teardowns) {
				set.exportFields(e, context);
			}
			for (UtTestImpl i : _impls) {
				i.exportFields(e, context);
			}
		}

		/**
		 * Asks each startup, teardown and implementation for its related exports; arguments are
		 * not asked.
		 */
		private void exportRelated(ExportContext context) {
			for (UtStartup set : _startups) {
				set.exportRelated(context);
			}
			for (UtTeardown set : _teardowns) {
				set.exportRelated(context);
			}
			for (UtTestImpl i : _impls) {
				i.exportRelated(context);
			}
		}

    public boolean isDirty() {
        return dirty;
    }

    public String getId() {
        return _utId;
    }

    public String getTestName() {
        return _testName ;
    }

    /**
     * Marks the test dirty so the next save rewrites the test row; the object and connection
     * setters below do the same.
     */
    public void setTestName(String name) {
        _testName = name;
        dirty = true;
    }

    public String getObjectName() {
        return _objName;
    }

    public void setObjectName(String name) {
        _objName = name;
        dirty = true;
    }

    public String getObjectOwner() {
        return _objOwner;
    }

    public void setObjectOwner(String owner) {
        _objOwner = owner;
        dirty = true;
    }

    public String getObjectType() {
        return _objType;
    }

    public void setObjectType(String type) {
        _objType = type;
        dirty = true;
    }

    public String getObjectCall() {
        return _objCall;
    }

    public void setObjectCall(String call) {
        _objCall = call;
        dirty = true;
    }

    public boolean getCoverage() {
        return _coverage;
    }

    public void setCoverage(boolean cov) {
        _coverage = cov;
    }

    /**
     * Replaces the startups with one entry per hook that has XML, in hook order. A hook whose
     * owner id equals the id of an existing startup reuses that startup, keeping its id; any other
     * hook gets a new startup. Hooks without XML are dropped and a null list empties the startups.
     * Startups not reused fall out of the list, and save then deletes them, since their ids remain
     * in _savedStartupIdSet.
     */
    public void setStartupCodeHooks(List<IStartup> startups) {
			ArrayList<UtStartup> newSets = new ArrayList<UtStartup>();
      Map<String, UtStartup> ss = new HashMap<String, UtStartup>();
    	for (UtStartup startup : _startups) {
        ss.put(startup.getStartupId(), startup);
      }
     	if (startups != null) {
     		for (IStartup hook : startups) {
          if (null != hook.getXml()) {
          	UtStartup s = ss.get(hook.getOwnerId());
          	if (s == null) {
          		// The new startup has no id and index -1; save later passes its list position as
          		// the index.
          		s = new UtStartup(this, null, null, -1, null, null, true);
          	}
          	s.setStartupCodeHook (hook);
          	newSets.add(s);
          }
     		}
     	}
    	_startups = newSets;
    }

    /**
     * Teardown counterpart of setStartupCodeHooks: hooks with XML reuse the teardown whose id
     * equals their owner id or get a new one, others are dropped, and a null list empties the
     * teardowns.
     */
    public void setTeardownCodeHooks(List<ITeardown> teardowns) {
    	ArrayList<UtTeardown> newSets = new ArrayList<UtTeardown>();
    	Map<String, UtTeardown> ss = new HashMap<String, UtTeardown>();
    	for (UtTeardown teardown : _teardowns) {
    		ss.put(teardown.getTeardownId(), teardown);
      }
    	if (teardowns != null) {
      	for (ITeardown hook : teardowns) {
    			if (null != hook.getXml()) {
      			UtTeardown t = ss.get(hook.getOwnerId());
      	  	if (t == null) {
        			t = new UtTeardown (this, null, null, -1, null, null, true);
      	  	}
      			t.setTeardownCodeHook(hook);
      			newSets.add(t);
    			}
      	}
    	}
    	_teardowns = newSets;
    }

    /**
     * Returns the live list; setStartupCodeHooks replaces it with a new list, so a reference held
     * across that call no longer reflects the test.
     */
    public List<UtStartup> getStartups() {
        return _startups;
    }
    
    /**
     * Collects the hooks of the current startups in list order into a new list, skipping startups
     * that hold no hook.
     */
    public List<IStartup> getStartupCodeHooks() {
    		List<IStartup> result = new ArrayList<IStartup>();
    		for (UtStartup s : _startups) {
    			IStartup hook = s.getStartupCodeHook();
    			if (hook != null) {
    				result.add(hook);
    			}
    		}
    		return result;
    }
    
    public List<UtTeardown> getTeardowns() {
        return _teardowns;
    }

    /**
     * Collects the hooks of the current teardowns in list order into a new list, skipping
     * teardowns that hold no hook.
     */
    public List<ITeardown> getTeardownCodeHooks() {
    		List<ITeardown> result = new ArrayList<ITeardown>();
    		for (UtTeardown t : _teardowns) {
    			ITeardown hook = t.getTeardownCodeHook();
    			if (hook != null) {
    				result.add(hook);
    			}
    		}
    		return result;
    }
    
    public String getOverload() {
        return _objOverload;
    }

    public String getSourceConName() {
        return _sourceConName;
    }

    public void setSourceConName(String sourceConName) {
        _sourceConName = sourceConName;
        dirty = true;
    }

    /**
     * Reads the object's argument rows from the source connection with the "createArguments"
     * query, bound by owner, name, call and overload, and appends one argument with no id per row.
     * Rows whose DATA_TYPE is null are skipped. If the connection cannot be locked nothing is
     * read; an SQLException stops the reading and leaves the arguments added so far.
     */
    private void createArguments() {
        ResultSetWrapper wrapper = null;
        HashMap<String, String> map = new HashMap<String, String>();
	  String sql = "";
        Connection conn = null;
        
        try {
        // A DBException is only logged; the lock check below then decides whether the query runs.
        conn = Connections.getInstance().getConnection(_sourceConName);
        } catch (DBException e) {
          	Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
        }
        if (Connections.getInstance().lock(conn)) {

        try {
            DBUtil dbutil = DBUtil.getInstance(conn);
            dbutil.setRaiseError(false);

            sql = UtUtils.getQuery("createArguments");

            // The bind names here must match the placeholders of the "createArguments" query text.
            map.put("OBJECT_OWNER", _objOwner);
            map.put("OBJECT_NAME", _objName);
            map.put("OBJECT_CALL", _objCall);
            map.put("OVERLOAD", _objOverload);

            wrapper = dbutil.executeOracleQuery(sql, map);
            
            if (null != wrapper) {
            ResultSet rs = wrapper.getResultSet();
            // Each row is one argument; getIntegerResult keeps NULL numeric columns as null
            // instead of 0.
            while (rs.next()) {
            	String dataType = rs.getString("DATA_TYPE");
            	if (dataType != null) {
	                UtArguments arg =
	                new UtArguments(null,
	                                this,
	                                rs.getString("OWNER"),
	                                rs.getString("OBJECT_NAME"),
	                                rs.getString("PACKAGE_NAME"),
	                                getIntegerResult(rs, "OBJECT_ID"),
	                                rs.getString("OVERLOAD"),
	                                rs.getString("ARGUMENT_NAME"),
	                                getIntegerResult(rs, "POSITION"),
	                                getIntegerResult(rs, "SEQUENCE"),
	                                getIntegerResult(rs, "DATA_LEVEL"),
	                                dataType,
	                                getIntegerResult(rs, "DEFAULT_LENGTH"),
	                                rs.getString("IN_OUT"),
	                                getIntegerResult(rs, "DATA_LENGTH"),
	                                getIntegerResult(rs, "DATA_PRECISION"),
	                                getIntegerResult(rs, "DATA_SCALE"),
	                                getIntegerResult(rs, "RADIX"),
	                                rs.getString("CHARACTER_SET_NAME"),
	                                rs.getString("TYPE_OWNER"),
	                                rs.getString("TYPE_NAME"),
	                                rs.getString("TYPE_SUBNAME"),
	                                rs.getString("TYPE_LINK"),
	                                rs.getString("PLS_TYPE"),
	                                getIntegerResult(rs, "CHAR_LENGTH"),
	                                rs.getString("CHAR_USED"));
	                _arguments.add(arg);
            	}
            	}
            } 

        } catch (SQLException se) {
        } finally {
            if (wrapper != null)
                wrapper.close();
            // The unlock sits in finally so the connection lock is released even when the query
            // throws.
            Connections.getInstance().unlock(conn);
        }
        }
    }

	/**
	 * Returns null for SQL NULL where ResultSet.getInt alone would give 0. For example a NULL
	 * DATA_PRECISION stays null, and the upgrade controller's eq then treats it as different from
	 * a stored 0.
	 */
	private Integer getIntegerResult(ResultSet rs, String colName) throws SQLException {
		return rs.getObject(colName) != null
				? rs.getInt(colName)
				: null;
	}

    /**
     * 
     * @return the name for the next implementation of this test
     */
    public String getNextImplName() {
        // Numbers the name one past the current count, e.g. with 3 implementations the next name
        // is formatted with 4.
        int size = _impls == null ? 1 : _impls.size() + 1;
        return UtAddinArb.format("NEW_TEST_IMPL_NAME", size);
    }

    /**
     * create a test implementation based on test's default arguments
     * @param a_implName name to be used for this implementation, a generated name if null
     * @param a_expectedReturn expected return value, may be null
     * @param a_expectedReturnError expected return error, may be null
     */
    public void createTestImpl(String a_implName, String a_expectedReturn, String a_expectedReturnError) {

        // A null name is replaced by the next generated one; an empty string is kept as given.
        String newImplName = a_implName != null ? a_implName : this.getNextImplName();
        UtTestImpl impl = new UtTestImpl(null, _utId, newImplName, true, this, a_expectedReturn, a_expectedReturnError, null, null);

        // Parameters are built from the whole argument list, nested and return rows included, not
        // only the callable ones.
        impl.createParameters(_arguments);

        _impls.add(impl);
        dirty=true;
    }

    /**
     * Generates one implementation per combination of lookup values across the callable arguments,
     * taken from the configured lookup category. For each argument the number of lookup entries
     * for its data type is counted, and the product of the nonzero counts is the number of
     * implementations. Values are laid out like an odometer, the last argument changing fastest.
     * An argument whose type has no entries adds no factor and gets null in every row.
     */
    public void createSeedImpls() {

        // get count of lookup entries per data type for the lookup category

        String lookupCategory = UtConfig.getInstance().getPairElement(UtConfig.LOOKUP_CATEGORY).getName();

        // Maps a data type name to its number of lookup entries, held as text and parsed below.
        HashMap<String, String> ltypes = UtUtils.getLookupCounts(lookupCategory);
        int total = 1;

        ArrayList<UtArguments> args = this.getCallableArgumentsSorted();

        // For a function the position 0 row, its return value, is removed so only real arguments
        // are combined; at most one such row is removed.
        if ("FUNCTION".equals(this.getObjectType()) == true) {
            // Iterating over a copy lets args be changed without disturbing the iterator.
            Iterator<UtArguments> iter = new ArrayList<UtArguments>(args).iterator();
            while (iter.hasNext()) {
                UtArguments arg = iter.next();
                if (0 == arg.get_position().intValue()) {
                    args.remove(arg);
                    break;
                }
            }
        }

        // list of lookups for each column

        int[] cntLtypes = new int[args.size()];
        String[] varLtypes = new String[args.size()];
        int idx = 0;

        for (UtArguments arg : args) {
            String var = arg.get_data_type();
            String cnt = ltypes.get(var);
            // A data type with no entry in the map counts as 0.
            int ltypecnt = (cnt != null) ? Integer.valueOf(cnt) : 0;
            cntLtypes[idx] = ltypecnt;
            varLtypes[idx] = var;
            idx++;
        }

        // get the total number of rows in the resultset combination list

        for (int i : cntLtypes) {
            // Zero counts are skipped so one argument without lookups does not make the product 0;
            // e.g. counts {3, 0, 2} give total 6, and all zeros leave total at 1, a single
            // implementation.
            if (i > 0) {
                total *= i;
            }
        }

        DataValue[][] values = new DataValue[total][args.size()];

        for (int i = 0; i < cntLtypes.length; i++) {

            // For column i, steps below is the product of the nonzero counts to its right: how
            // many rows in a row repeat one value before the next is taken. With counts {3, 0, 2},
            // column 0 has steps 2, column 1 steps 2 and column 2 steps 1.
            List<UtLookupItem> lvalues = UtUtils.getLookupValues(lookupCategory, varLtypes[i]);

            // The wrap uses the size of the list actually returned, not the count from ltypes.
            int lvsize = lvalues.size();
            int steps = 1;

            for (int j = i + 1; j < cntLtypes.length; j++) {
                if (cntLtypes[j] > 0) {
                    steps *= cntLtypes[j];
                }
            }
            
            int index = 0;
            int step = 0;
            
            for (int j = 0; j < total; j++) {
                
                DataValue value;
                
                try {
                    // An empty list, or any failure reading an item, leaves this cell null while
                    // the index keeps advancing.
                    value = lvalues.get(index).getValue();
                } catch (Exception e) {
                    // no usable lookup value for this type
                    value = null;
                }
                
                // After steps rows the index moves on and wraps to 0 past the last value; e.g.
                // steps 2 over 3 values fills rows 0 to 5 with indices 0,0,1,1,2,2, and steps 1
                // over 2 values alternates 0,1,0,1,0,1.
                values[j][i] = value;
                
                // check if we should advance to the next lookup value
                if (++step == steps) {
                    step = 0;
                    // check if we should wrap to the first element in this array
                    if (index == lvsize - 1) {
                        index = 0;
                    } else {
                        index++;
                    }
                }
            }
        }

        // Each row of values becomes one implementation. It is added before the next name is
        // generated, so the numbering rises by one per row.
        for (int i = 0; i < values.length; i++) {

            UtTestImpl impl = new UtTestImpl(null, _utId, this.getNextImplName(), true, this, null, null, null, null);
            impl.createParameters(_arguments);

            HashMap<String, UtTestImplArgs> params = impl.getParameters();

            idx = 0;
            for (UtArguments arg : args) {

                // args holds the level 0 arguments in sequence order, the same order as the
                // columns of values, and each parameter is found by the argument's id.
                UtTestImplArgs targ = params.get(arg.getArgId());
                
                // A parameter whose data type is not supported keeps the input createParameters
                // gave it.
                if (targ.getDataType().isSupported()) {
                targ.setInput(values[i][idx]);
                }
                
                idx++;
            }

            _impls.add(impl);
        }
        dirty=true;
    }

    public void removeAllImpls() {
        _impls.clear();
    }

    /**
     * Reads the test row for _utId and fills the name, object fields, source connection name and
     * coverage. Before that, if the data type connection provider holds no connection name yet, it
     * is given the test's connection name. If several rows come back the last one wins; with none
     * the fields stay unset.
     */
    private void loadTest() {
        
        if (UtAddin.getDataTypeConnectionProvider().peekDataTypeConnectionQualName() == null) {
        String testConnName = UtUtils.getTestConnectionName(_utId);
		UtAddin.getDataTypeConnectionProvider().setDataTypeConnectionQualName(testConnName);
        }

        ResultSetWrapper wrapper = null;
        HashMap<String, String> map = new HashMap<String, String>();
	  String sql = "";
        // The repository connection is locked for the query and unlocked in finally; if the lock
        // fails nothing is read.
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(conn)) {

        try {
            DBUtil dbutil = DBUtil.getInstance(conn);
            dbutil.setRaiseError(false);

            sql = UtUtils.getQuery("test");

            map.put("ID", _utId);

            wrapper = dbutil.executeOracleQuery(sql, map);
            if (null != wrapper) {
            ResultSet rs = wrapper.getResultSet();

           while (rs.next()) {
            _testName = rs.getString("NAME");
            _objName = rs.getString("OBJECT_NAME");
            _objOwner = rs.getString("OBJECT_OWNER");
            _objType = rs.getString("OBJECT_TYPE");
            _objCall = rs.getString("OBJECT_CALL");
            _sourceConName = rs.getString("CONNECTION_NAME");
            _coverage = rs.getBoolean("COVERAGE");
          }
            }
        } catch (SQLException se) {
        } finally {
            if (wrapper != null)
                wrapper.close();
            Connections.getInstance().unlock(conn);
        }
        }

    }

    /**
     * Reads the stored startups of the test and records each id in _savedStartupIdSet, so save can
     * tell which ones were removed. SQL errors are logged as warnings.
     */
    private void loadStartups () {
        ResultSetWrapper wrapper = null;
        HashMap<String, String> map = new HashMap<String, String>();
	  String sql = "";
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(conn)) {

        try {
            DBUtil dbutil = DBUtil.getInstance(conn);
            dbutil.setRaiseError(true);

            sql = UtUtils.getQuery("loadStartups");

            map.put("UT_ID", _utId);

            wrapper = dbutil.executeOracleQuery(sql, map);
            if (null != wrapper) {
            	ResultSet rs = wrapper.getResultSet();
           while (rs.next()) {
            	String startupId = rs.getString("STARTUP_ID");
            	int indexNo = rs.getInt ("INDEX_NO");
            	UtLibraryRef libStartupRef = null;
            	UtStartup startup = null;
            	String code = null;
            	// A startup tied to a library entry keeps a UtLibraryRef and takes the library's
            	// code; otherwise its own STARTUP column is the code.
            	String libStartupId = rs.getString("LIB_STARTUP_ID");
            	if (libStartupId != null) {
            		libStartupRef = new UtLibraryRef (libStartupId, rs.getString("LIB_STARTUP_NAME"));
            		code = rs.getString("LIB_STARTUP");
            	} else {
            		code = rs.getString("STARTUP");
            	}
          		// The index comes from INDEX_NO; save later stores the list position instead.
          		startup = new UtStartup(this, null, startupId, indexNo, libStartupRef, code, false);
              _startups.add(startup);
              _savedStartupIdSet.add (startup.getStartupId());
          	}
            	}
        } catch (SQLException se) {
        	Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, se.getStackTrace()[0].toString(), se);
        } finally {
            if (wrapper != null)
                wrapper.close();
            Connections.getInstance().unlock(conn);
        }
        }
    }

    /**
     * Teardown counterpart of loadStartups: reads stored teardowns, taking code from the library
     * entry when LIB_TEARDOWN_ID is set, and records each id in _savedTeardownIdSet.
     */
    private void loadTeardowns () {
        ResultSetWrapper wrapper = null;
        HashMap<String, String> map = new HashMap<String, String>();
	  String sql = "";
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(conn)) {

        try {
            DBUtil dbutil = DBUtil.getInstance(conn);
            dbutil.setRaiseError(true);

            sql = UtUtils.getQuery("loadTeardowns");
            
            map.put("UT_ID", _utId);

            wrapper = dbutil.executeOracleQuery(sql, map);
            if (null != wrapper) {
            	ResultSet rs = wrapper.getResultSet();
           while (rs.next()) {
            	String teardownId = rs.getString("TEARDOWN_ID");
            	int indexNo = rs.getInt ("INDEX_NO");
            	UtLibraryRef libTeardownRef = null;
            	UtTeardown teardown = null;
            	String code = null;
            	String libTeardownId = rs.getString("LIB_TEARDOWN_ID");
            	if (libTeardownId != null) {
            		libTeardownRef = new UtLibraryRef (libTeardownId, rs.getString("LIB_TEARDOWN_NAME"));
            		code = rs.getString("LIB_TEARDOWN");
            	} else {
            		code = rs.getString("TEARDOWN");
            	}
          		teardown = new UtTeardown(this, null, teardownId, indexNo, libTeardownRef, code, false);
              _teardowns.add(teardown);
              _savedTeardownIdSet.add (teardown.getTeardownId());
          	}
            	}
        } catch (SQLException se) {
        	Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, se.getStackTrace()[0].toString(), se);
        } finally {
            if (wrapper != null)
                wrapper.close();
            Connections.getInstance().unlock(conn);
        }
        }
    }

    /**
     * Reads the stored argument rows with their ARG_ID; unlike createArguments, rows with a null
     * DATA_TYPE are kept.
     */
    private void loadArguments() {
        ResultSetWrapper wrapper = null;
        HashMap<String, String> map = new HashMap<String, String>();
	  String sql = "";
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(conn)) {

        try {
            DBUtil dbutil = DBUtil.getInstance(conn);
            dbutil.setRaiseError(false);

            sql = UtUtils.getQuery("loadArguments");

            map.put("ID", _utId);

            wrapper = dbutil.executeOracleQuery(sql, map);

            if (null != wrapper) {
            ResultSet rs = wrapper.getResultSet();

            while (rs.next()) {

                UtArguments arg =
                new UtArguments(rs.getString("ARG_ID"),
                                this,
                                rs.getString("OWNER"),
                                rs.getString("OBJECT_NAME"),
                                rs.getString("PACKAGE_NAME"),
                                getIntegerResult(rs, "OBJECT_ID"),
                                rs.getString("OVERLOAD"),
                                rs.getString("ARGUMENT_NAME"),
                                getIntegerResult(rs, "POSITION"),
                                getIntegerResult(rs, "SEQUENCE"),
                                getIntegerResult(rs, "DATA_LEVEL"),
                                rs.getString("DATA_TYPE"),
                                getIntegerResult(rs, "DEFAULT_LENGTH"),
                                rs.getString("IN_OUT"),
                                getIntegerResult(rs, "DATA_LENGTH"),
                                getIntegerResult(rs, "DATA_PRECISION"),
                                getIntegerResult(rs, "DATA_SCALE"),
                                getIntegerResult(rs, "RADIX"),
                                rs.getString("CHARACTER_SET_NAME"),
                                rs.getString("TYPE_OWNER"),
                                rs.getString("TYPE_NAME"),
                                rs.getString("TYPE_SUBNAME"),
                                rs.getString("TYPE_LINK"),
                                rs.getString("PLS_TYPE"),
                                getIntegerResult(rs, "CHAR_LENGTH"),
                                rs.getString("CHAR_USED"));
                _arguments.add(arg);
            }
            }
        } catch (SQLException se) {
        } finally {
            if (wrapper != null)
                wrapper.close();
            Connections.getInstance().unlock(conn);
        }
        }

        // Runs even when the lock or the query failed; with no arguments _objOverload stays as it
        // was. The overload comes from whichever row the query returns first.
        if (_arguments.size() > 0) {
            _objOverload = _arguments.get(0).get_overload();
        }

    }

    /**
     * Reads the stored implementations of the test; each one loads its validations and then its
     * parameters before it is added.
     */
    private void loadImpls() {

        ResultSetWrapper wrapper = null;
        HashMap<String, String> map = new HashMap<String, String>();
	  String sql = "";
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(conn)) {

        try {
            DBUtil dbutil = DBUtil.getInstance(conn);
            dbutil.setRaiseError(false);

            sql = UtUtils.getQuery("loadImpls");

            map.put("ID", _utId);

            wrapper = dbutil.executeOracleQuery(sql, map);
            if (null != wrapper) {
            ResultSet rs = wrapper.getResultSet();

            while (rs.next()) {
            	
            	UtLibraryRef libDynQueryRef = null;
            	String dynamicValueQuery = null;
            	// When LIB_DYN_QUERY_ID is set the dynamic value query comes from the library
            	// entry and a UtLibraryRef is kept; otherwise the implementation's own query
            	// column is used.
            	String libDynQueryId = rs.getString("LIB_DYN_QUERY_ID");
            	if (libDynQueryId != null) {
            		libDynQueryRef = new UtLibraryRef(libDynQueryId, rs.getString("LIB_DYN_QUERY_NAME")); 
            		dynamicValueQuery = rs.getString("LIB_DYN_QUERY");
            	} else {
            		dynamicValueQuery = rs.getString("DYNAMIC_VALUE_QUERY");
            	}
                UtTestImpl impl = new UtTestImpl(rs.getString("UTI_ID"), 
                									rs.getString("UT_ID"), 
                									rs.getString("NAME"), 
                									false, 
                									this, 
                									rs.getString("EXPECTED_RETURN"),
                									rs.getString("EXPECTED_RETURN_ERROR"),
                									dynamicValueQuery,
                									libDynQueryRef);
                // These loads run while this method still holds the repository lock and an open
                // result set on the same connection.
                impl.loadValidations();
                impl.loadParameters();
                _impls.add(impl);
            }
            }
        } catch (SQLException se) {
        } finally {
            if (wrapper != null)
                wrapper.close();
            Connections.getInstance().unlock(conn);
        }
        }
    }

    /**
     * Collects the direct children of the argument with the given sequence.
     * 
     * @param sequence sequence of the parent argument
     * @return the child arguments, sorted by sequence
     */
    public ArrayList<UtArguments> getChildArgumentsSorted(int sequence) {
        ArrayList<UtArguments> children = new ArrayList<UtArguments>();
        ArrayList<UtArguments> args = this.getSequenceSortedArguments();
        UtArguments parent = null;

        // Arguments form a flattened tree in sequence order: after the parent come rows one level
        // deeper (its children) and deeper rows (grandchildren), and the first row at the parent's
        // level or above ends the block. E.g. sequences 1 to 5 with levels 0,1,2,1,0 give
        // sequences 2 and 4 as children of 1. With no argument at the given sequence the result is
        // empty.
        for (UtArguments arg : args) {
            if (parent == null) {
                if (arg.get_sequence().intValue() == sequence) {
                    parent = arg;
                }
            } else {
                // a level above the children ends the parent's block, deeper levels are skipped
                if (arg.get_data_level().intValue() < parent.get_data_level().intValue() + 1) {
                    break;
                } else if (arg.get_data_level().intValue() > parent.get_data_level().intValue() + 1) {
                    continue;
                } else {
                    // add to array
                    children.add(arg);
                }
            }
        }

        return children;
    }

    /**
     * Returns the level 0 arguments in sequence order; for a function this includes the return row
     * at position 0.
     */
    public ArrayList<UtArguments> getCallableArgumentsSorted() {
    	return getCallableArgumentsSorted(_arguments);
    }
    
    public ArrayList<UtArguments> getCallableArgumentsSorted(ArrayList<UtArguments> args) {

        ArrayList<UtArguments> list = new ArrayList<UtArguments>();

        // copy all level==0
        for (UtArguments a : args) {
            // Only top-level rows are callable; nested rows describe parts of a composite
            // argument.
            if (a.get_data_level() == 0) {
                list.add(a);
            }
        }

        return getSequenceSortedArguments(list);

    }

    public ArrayList<UtArguments> getSequenceSortedArguments() {
    	return getSequenceSortedArguments(_arguments);
    }
    
    /**
     * Sorts by sequence, copying first only when given _arguments itself so the test's own list
     * keeps its order; any other list is sorted in place and the same object returned.
     */
    public ArrayList<UtArguments> getSequenceSortedArguments(ArrayList<UtArguments> args) {

        ArrayList<UtArguments> list = args == _arguments
        		? new ArrayList<UtArguments>(args)
        		: args;
        
        Collections.sort(list, new UtTest.argSequenceSorter());
        

        return list;
    }

    /**
     * Sorts _impls in place by name, ignoring case, and returns the live list, so callers see and
     * change the test's own implementations.
     */
    public ArrayList<UtTestImpl> getImpls() {
        Collections.sort(_impls, new UtTest.implSorter());
        return _impls;
    }
    
    /**
     * Returns the first implementation whose name equals name exactly, case included, or null; it
     * sorts the list through getImpls as a side effect.
     */
    public UtTestImpl getImpl(String name) {
    	for (UtTestImpl impl : getImpls()) {
    		if (impl.getName().equals(name)) {
    			return impl;
    		}
    	}
    	return null;
    }

    /**
     * Orders arguments by ascending sequence using the difference of the two values, e.g. 2 - 5 =
     * -3 puts sequence 2 first.
     */
    public class argSequenceSorter implements Comparator {
        public int compare(Object o1, Object o2) {
            return ((UtArguments)o1).get_sequence()-((UtArguments)o2).get_sequence();
        }
    }

    /**
     * Orders implementations by name ignoring case; Collections.sort is stable, so "test_2" and
     * "TEST_2" keep their relative order.
     */
    public class implSorter implements Comparator {
        public int compare(Object o1, Object o2) {
            return ((UtTestImpl)o1).getName().compareToIgnoreCase(((UtTestImpl)o2).getName());
        }
    }

    /**
     * Writes the test in one transaction on the repository connection: the test row through
     * "mergeTest" when forced or dirty, every argument through "insertArg", the startups and
     * deletion of removed ones, the same for teardowns, then every implementation, and commits. A
     * zero-row update or an ObjectUpdateException rolls back to the savepoint and is rethrown; an
     * SQLException is reported, rolled back and wrapped. The lock is released in finally on each
     * path.
     */
    public void save(boolean force) throws ObjectUpdateException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        // If the lock can't be taken, nothing is written and an ObjectUpdateException is thrown.
        if (!Connections.getInstance().lock(conn)) {
        	throw new ObjectUpdateException();
        }

        Savepoint sp = null;

        try {

            // The savepoint marks where this save begins, so every failure path can undo just its
            // statements.
            sp = conn.setSavepoint();
            DBUtil dbutil = DBUtil.getInstance(conn);
            String sql="";

            sql = UtUtils.getQuery("mergeTest");

            // An unchanged test row is not rewritten unless forced; arguments and children are
            // written either way.
            if (force || dirty) {
            map.put("UT_ID", _utId);
            map.put("TEST_NAME", _testName);
            map.put("OBJECT_NAME", _objName);
            map.put("OBJECT_TYPE", _objType);
            map.put("OBJECT_OWNER", _objOwner);
            map.put("OBJECT_CALL", _objCall);
            map.put("CONNECTION_NAME", _sourceConName);
            // Coverage is bound as the number 1 or 0.
            map.put("COVERAGE", this._coverage ? 1 : 0);

            dbutil.setRaiseError(true);

            // A merge that touches no row counts as a failure.
            if (0 == dbutil.executeUpdate(sql, map)) {
                conn.rollback(sp);
                throw new ObjectUpdateException();
            }
            }

            Iterator<UtArguments> iter = _arguments.iterator();
            while (iter.hasNext()) {

                // Cleared per argument so no bind from the test row or the previous argument
                // carries over.
                map.clear();

                UtArguments arg = iter.next();
                sql = UtUtils.getQuery("insertArg");
                map.put("ARG_ID", arg.getArgId());
                map.put("UT_ID", arg.get_utid());
                map.put("OWNER", arg.get_owner());
                map.put("OBJECT_NAME", arg.get_object_name());
                map.put("PACKAGE_NAME", arg.get_package_name());
                map.put("OBJECT_ID", arg.get_object_id());
                map.put("OVERLOAD", arg.get_overload());
                map.put("ARGUMENT_NAME", arg.get_argument_name());
                map.put("POSITION", arg.get_position());
                map.put("SEQUENCE", arg.get_sequence());
                map.put("DATA_LEVEL", arg.get_data_level());
                map.put("DATA_TYPE", arg.get_data_type());
                map.put("DEFAULT_LENGTH", arg.get_default_length());
                map.put("IN_OUT", arg.get_in_out());
                map.put("DATA_LENGTH", arg.get_data_length());
                map.put("DATA_PRECISION", arg.get_data_precision());
                map.put("DATA_SCALE", arg.get_data_scale());
                map.put("RADIX", arg.get_radix());
                map.put("CHARACTER_SET_NAME", arg.get_character_set_name());
                map.put("TYPE_OWNER", arg.get_type_owner());
                map.put("TYPE_NAME", arg.get_type_name());
                map.put("TYPE_SUBNAME", arg.get_type_subname());
                map.put("TYPE_LINK", arg.get_type_link());
                map.put("PLS_TYPE", arg.get_pls_type());
                map.put("CHAR_LENGTH", arg.get_char_length());
                map.put("CHAR_USED", arg.get_char_used());

                dbutil.setRaiseError(true);
                if (0 == dbutil.executeUpdate(sql, map)) {
                    conn.rollback(sp);
                    throw new ObjectUpdateException();
                }

            }

            /*
            	Save all current startups, then delete the previously saved startups that are
            	no longer present and remember the ids now saved.
            	On error roll back to the savepoint and report to the caller.
            	Memory info may then not match the database state!
            */
            try {
                HashSet<String> startupIdSet = new HashSet<String>();
                // Each startup is saved with its list position as its index, so the stored order
                // follows _startups.
                for (int i = 0; i < _startups.size(); i++) {
                	UtStartup startup = _startups.get(i);
                	startupIdSet.add (startup.getStartupId());
                    startup.save (i, force);
                }
	            // Ids saved before but absent now are deleted; e.g. saved {A, B, C} with current
	            // {A, C} deletes B.
	            for (String id: _savedStartupIdSet) {
	            	if (!startupIdSet.contains(id)) {
		          	  DBUtil dbutilSup = DBUtil.getInstance(conn);
		              sql = UtUtils.getQuery("deleteStartup");
		              map.put("ID", id);
		              dbutilSup.setRaiseError(true);
		              if (0 == dbutilSup.executeUpdate(sql, map)) {
		                  throw new ObjectUpdateException();
		              }
	            	}
	            }
	            // The saved set becomes exactly the current ids, so B is not deleted again by a
	            // later save.
	            _savedStartupIdSet = new HashSet<String>(_startups.size());
                for (int i = 0; i < _startups.size(); i++) {
                	UtStartup startup = _startups.get(i);
	            	_savedStartupIdSet.add (startup.getStartupId());
                }
            } catch (ObjectUpdateException e) {
                conn.rollback(sp);
                throw e;
            }
            
            /*
	            Save all current teardowns, then delete the previously saved teardowns that are
	            no longer present and remember the ids now saved.
	            On error roll back to the savepoint and report to the caller.
	            Memory info may then not match the database state!
             */
            try {
	            HashSet<String> teardownIdSet = new HashSet<String>();
	            // Teardowns follow the same steps as startups: save each with its position, delete
	            // ids no longer present, then record the current ids.
	            for (int i = 0; i < _teardowns.size(); i++) {
	            	UtTeardown teardown = _teardowns.get(i);
	            	teardownIdSet.add (teardown.getTeardownId());
	            	teardown.save (i, force);
	            }
	            for (String id: _savedTeardownIdSet) {
	            	if (!teardownIdSet.contains(id)) {
	              	  DBUtil dbutilSup = DBUtil.getInstance(conn);
	                sql = UtUtils.getQuery("deleteTeardown");
	                map.put("ID", id);
	                dbutilSup.setRaiseError(true);
	                if (0 == dbutilSup.executeUpdate(sql, map)) {
	                    throw new ObjectUpdateException();
	                }
	            	}
	            }
	            _savedTeardownIdSet = new HashSet<String>(_teardowns.size());
            for (int i = 0; i < _teardowns.size(); i++) {
            	UtTeardown teardown = _teardowns.get(i);
            	_savedTeardownIdSet.add (teardown.getTeardownId());
            }
            
            } catch (ObjectUpdateException e) {
            	conn.rollback(sp);
            	throw e;
            }
            
            
            // Implementations are saved last; if one fails, everything this save wrote, startups
            // and teardowns included, is rolled back.
            try {
            	Iterator<UtTestImpl> impls = _impls.iterator();
            	while (impls.hasNext()) {
            		UtTestImpl impl = impls.next();
            		impl.save (force);
            	}
            } catch (ObjectUpdateException e) {
            	conn.rollback(sp);
            	throw e;
            }

            // Reached only after every part succeeded; the test is then marked clean and the
            // transaction committed.
            this.dirty=false;
            conn.commit();

        } catch (SQLException sqlE) {
        	// The error is shown through ExceptionHandler and logged, then rolled back to the
        	// savepoint when one was taken, that is unless setSavepoint itself failed.
        	ExceptionHandler.handleException(sqlE);
        	Logger.getLogger(getClass().getName()).log(Level.WARNING, sqlE.getStackTrace()[0].toString(), sqlE);
            if (sp != null) {
                try {
                    conn.rollback(sp);
                } catch (SQLException e) {
                  	Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
                }
            }
            throw new ObjectUpdateException(sqlE);
        } finally {
            Connections.getInstance().unlock(conn);
        }

    }

    /**
     * Builds a one-line signature for display: type, owner and name, the call name when set, then
     * each level 0 argument as name, mode and type, and RETURNS with the return type. E.g. a
     * function HR.GET_SAL with one IN argument P_ID gives "FUNCTION HR.GET_SAL(P_ID IN <type>)
     * RETURNS <type>", with a space after the closing parenthesis. With no callable arguments only
     * "type owner.name" is returned.
     */
    public String getTestCall() {

        StringBuilder sb = new StringBuilder();
        UtArguments ret = null;

        sb.append(this._objType+" "+this._objOwner+"."+this._objName);

        if (this.getCallableArgumentsSorted().size() > 0) {
            if (this._objCall!=null && !this._objCall.equals("")) {
                sb.append("."+_objCall);
            }
            sb.append("(");
            for (UtArguments a : this.getCallableArgumentsSorted()) {
                // The level 0 row at position 0 is the return value; it is shown after RETURNS,
                // not in the argument list.
                if (a.get_data_level() == 0 && a.get_position() == 0) {
                    ret = a;
                } else {
                    sb.append(a.get_argument_name()+" "+formattedInOut(a.get_in_out())+" "+a.getDataTypeString()+",");
                }
            }
            // Drops the comma after the last listed argument.
            if (sb.lastIndexOf(",") > 0) {
                sb.replace(sb.lastIndexOf(","), sb.lastIndexOf(",")+1, "");
            }
            sb.append(") ");
            if (ret != null) {
                sb.append("RETURNS " + ret.getDataTypeString());
            }
        }

        return sb.toString();
    }
    
    /**
     * Turns the stored "IN/OUT" into "IN OUT" and returns any other value, null included,
     * unchanged.
     */
    private String formattedInOut(String val) {
      return (val != null && val.equals("IN/OUT")) ? "IN OUT" : val;
    }

	/**
	 * Searches the arguments in list order by id and returns null when none matches.
	 */
	public UtArguments getArgument (String argId) {
		UtArguments result = null;
		for (UtArguments arg : _arguments) {
			if (arg.getArgId().equals(argId)) {
				result = arg;
				break;
			}
		}
		return result;
	}

    
    /**
     * Factory method to get access to test upgrade controller
     * @param objName
     * @param objCall
     * @param objType
     * @param objOwner
     * @param objOverload
     * @param sourceConName
     * @param matchByName
     * @return - test upgrade controller
     */
    public UpgradeController createUpgradeController(String objName, String objCall, String objType,
    		String objOwner, String objOverload, String sourceConName, boolean matchByName) {
    	
    	// Creating the controller at once reads the new object's arguments from sourceConName and
    	// matches them against this test's arguments.
    	return new UpgradeControllerImpl (objName, objCall, objType, objOwner, objOverload, sourceConName, matchByName);
    }
    

    /**
     * Compares this test, the old definition, with a temporary test built from the new object
     * description. Level 0 arguments are matched by name or by position into three collections:
     * unchanged names to old ids, changed or deleted names to old ids, and names of new arguments.
     * The unnamed return row is tracked under the RETURNS_ARG_NAME text. upgradeTest copies the
     * new object fields, rebuilds the arguments, adjusts implementations, deletes dropped argument
     * rows and saves.
     */
    private class UpgradeControllerImpl implements UpgradeController {
    	
    	private UtTest _newTest;
    	private boolean _matchByName;
    	private HashMap<String, String> _changedOrDeletedArgNameToIdMap;
    	private ArrayList<String> _newArgNames;
    	private HashMap<String, String> _unchangedArgNameToIdMap;
    	
    	UpgradeControllerImpl(String objName, String objCall, String objType, String objOwner,
        		String objOverload, String sourceConName, boolean matchByName) {

    		// The temporary test gets a null name, so its name falls back to object name and
    		// owner; it is never saved itself.
    		_newTest = new UtTest(null, objName, objCall, objType, objOwner, objOverload, sourceConName);
    		
    		_changedOrDeletedArgNameToIdMap = new HashMap<String, String>();
    		_newArgNames = new ArrayList<String>();
    		_unchangedArgNameToIdMap = new HashMap<String, String>();
    		
    		//fill calculation attributes
    		setMatchByName (matchByName);
    	}
    	
      /**
       * @return - the readonly test we are working from
       */
    	public UtTest getTest() {
    		return UtTest.this;
    	}
    	/**
    	 * 
    	 * @return - the test ultimately used to effect an upgrade, enabling caller to modify values
    	 */
    	public UtTest getNewTest() {
    		return _newTest;
    	}
    	
    	public boolean getMatchByName() {
    		return _matchByName;
    	}
    	
    	/**
    	 * Clears all three collections before matching again, so switching mode does not mix
    	 * results from both modes.
    	 */
    	public void setMatchByName(boolean matchByName) {
    		_changedOrDeletedArgNameToIdMap.clear();
    		_unchangedArgNameToIdMap.clear();
    		_newArgNames.clear();
    		
    		if (matchByName) {
    			matchParametersByName();
    		} else {
    			matchParametersByPosition();
    		}
    		
    		_matchByName = matchByName;
    	}
    	
      /**
       * @return - true if something has changed that requires upgrade to the old test, e.g: a new argument, or deleted argument
       */
    	public boolean upgradeRequired() {
    		// Any one difference is enough; e.g. a new owner alone requires an upgrade even with
    		// identical arguments. Object type and overload are not compared here.
    		return hasSourceConnectionChanged()
    				|| hasObjectOwnerChanged()
    				|| hasObjectNameChanged()
    				|| _changedOrDeletedArgNameToIdMap.size() != 0
    				|| _newArgNames.size() != 0;
    	}
    	
      /**
       * @return - true if user has modified the source connection
       */
    	public boolean hasSourceConnectionChanged() {
    		// eq treats two nulls as equal and null against a value as different.
    		return !eq(UtTest.this.getSourceConName(), _newTest.getSourceConName());
    	}
    	
      /**
       * @return - true if user has modified the object owner
       */
    	public boolean hasObjectOwnerChanged() {
    		return !eq(UtTest.this.getObjectOwner(), _newTest.getObjectOwner());
    	}
    	
      /**
       * @return - true if user has modified either the object name, or - if supported - the call name
       */
    	public boolean hasObjectNameChanged() {
    		// The call name counts as part of the name, so null against "" also counts as a
    		// change.
    		return !eq(UtTest.this.getObjectName(), _newTest.getObjectName())
    				|| !eq(UtTest.this.getObjectCall(), _newTest.getObjectCall());
    	}
    	
    	public Collection<String> getChangedOrDeletedArgNames() {
    		// Returns the live key set, so a later setMatchByName changes what the caller sees.
    		return _changedOrDeletedArgNameToIdMap.keySet();
    	}
    	
    	public Collection<String> getNewArgNames() {
    		return _newArgNames;
    	}
    	
    	/**
    	 * Copies the object fields from the new test, then rebuilds _arguments from the new rows,
    	 * giving each the old id found under its name in the unchanged map and collecting the rest
    	 * as added. Implementations are told which old ids were changed or deleted and which
    	 * arguments were added. Then argument rows whose id is not kept are deleted and save(true)
    	 * writes everything. Failures are logged, not thrown.
    	 */
    	public void upgradeTest() {
    		//change any test attributes that require change, e.g: owner
       	UtTest.this._objName = _newTest._objName;
       	UtTest.this._objOwner = _newTest._objOwner;
       	UtTest.this._objType = _newTest._objType;
       	UtTest.this._objCall = _newTest._objCall;
       	UtTest.this._objOverload = _newTest._objOverload;
       	UtTest.this._sourceConName = _newTest._sourceConName;
   	 
       	//build a new arguments list
       	
       	ArrayList<UtArguments> addedArgs = new ArrayList<UtArguments>();
       	ArrayList<UtArguments> keptArgs = new ArrayList<UtArguments>();
       	
       	for (UtArguments nextNewArg : _newTest._arguments) {
    	String argName = null;
       		// A nameless level 0 row is the return value; it is looked up under the same marker
       		// text the matching code used, so an unchanged return row finds its old id.
       		if (nextNewArg.get_argument_name() == null
       				&& (nextNewArg.get_data_level() == 0)) {
       			//special processing for returnType arg
       			argName = UtAddinArb.getString ("RETURNS_ARG_NAME");
       		} else {
       			argName = nextNewArg.get_argument_name();
       		}
       		 //Matches (by name or position, depending upon match mode) an unchanged argument?
       		String unchangedArgId = null;
       		if (argName != null) {
       			unchangedArgId = _unchangedArgNameToIdMap.get(argName);
       		}
       		// Rows with no unchanged id are listed as added for the implementations.
       		UtArguments arg = nextNewArg.createUpgradeArg(UtTest.this, unchangedArgId);
       		keptArgs.add (arg);
       		if (unchangedArgId == null) {
       			addedArgs.add(arg);
       		}
       	}
       	UtTest.this._arguments = keptArgs;
       	
       	//fix-up implementations
       	for (UtTestImpl impl : UtTest.this._impls) {
       		impl.upgradeArgs (_changedOrDeletedArgNameToIdMap.values(), addedArgs);
       	}
       	 
    		// Marked dirty so the new object fields are still written by a later save if the steps
    		// below do not complete.
    		dirty = true;
       	
       	// remove the arguments that were not kept unchanged from UT_TEST_ARGUMENTS
       	Connection conn = UtAddin.getRepositoryManager().getConnection();
         // If the lock cannot be taken the method returns with memory upgraded and the repository
         // untouched.
         if (!Connections.getInstance().lock(conn)) {
         	return;
         }

       	try {
       		try {
       			StringBuffer sql = null;
       			Map<String, Object> binds = new HashMap<String, Object>();
       			binds.put("UT_ID", _utId);
       			int bindNo = 0;
       			//build the sql for deleting undesired arguments
       			//delete from UT_TEST_ARGUMENTS where UT_ID = :UT_ID and ARG_ID not in (...)
       			Iterator<String> iter = _unchangedArgNameToIdMap.values().iterator();
       			// With kept ids X and Y the statement becomes "delete from UT_TEST_ARGUMENTS where
       			// UT_ID = :UT_ID and ARG_ID not in (:ARG_ID_0,:ARG_ID_1)", each id bound by name
       			// rather than written into the text.
       			while (iter.hasNext()) {
       				String argId = iter.next();
       				if (sql == null) {
       					sql = new StringBuffer();
       					sql.append("delete from UT_TEST_ARGUMENTS where UT_ID = :UT_ID and ARG_ID not in (");
       				} else {
       					sql.append(',');
       				}
       				String bindName = "ARG_ID_" + bindNo++;
       				sql.append (':');
       				sql.append (bindName);
       				binds.put(bindName, argId);
       			}
       			
       			// With no kept ids every argument row of the test is deleted.
       			if (sql != null) {
       				sql.append(')');
       			} else {
       				//no kept arguments
       				sql = new StringBuffer();
       				sql.append("delete from UT_TEST_ARGUMENTS where UT_ID = :UT_ID");
       			}
       			
       			DBUtil dbutil = DBUtil.getInstance(conn);
       			dbutil.setRaiseError(true);
       			dbutil.executeUpdate(sql.toString(), binds);
       			
       		} catch (Exception e) {
       			ExceptionHandler.handleException(e);
       		 	Logger.getLogger(getClass().getName()).log(Level.WARNING, UtUtils.asString(e));
       			// A failed delete rolls back the whole transaction on the connection, not a
       			// savepoint, and the ObjectUpdateException skips the save.
       			try {
  					conn.rollback();
  				} catch (SQLException e2) {
  					Logger.getLogger(getClass().getName()).log(Level.WARNING, e2.getStackTrace()[0].toString(), e2);
  				}
       			throw new ObjectUpdateException(e);
       		}
       		//go on to inserts and updates
       		save(true);
       	} catch (Exception e) {
       		// Any failure, from the delete or from save, ends here and is only logged; the caller
       		// receives no exception.
       		Logger.getLogger(getClass().getName()).log(Level.WARNING, UtUtils.asString(e));
       	} finally {
       		// save takes and releases the lock on the same connection itself while this outer lock
       		// is held; this releases the outer one.
       		Connections.getInstance().unlock(conn);
       	}
    		
    	}
    	
    	/**
    	 * Keeps the level 0 arguments in the order of the given list, not sorted by sequence;
    	 * matchParametersByPosition pairs arguments by their index in these lists.
    	 */
    	private ArrayList<UtArguments> getLevel0Args(ArrayList<UtArguments> args) {
    		ArrayList<UtArguments> level0Args = new ArrayList<UtArguments>();
    		for (UtArguments nextArg : args) {
    			if (nextArg.get_data_level() == 0) {
    				level0Args.add(nextArg);
    			}
    		}
    		return level0Args;
    	}
    	
    	/**
    	 * An old argument whose name is also in the new list with an equivalent definition is
    	 * unchanged; otherwise it is changed or deleted, and if the name is still present it is
    	 * also listed as new. New names missing from the old list are then added as new. E.g. old
    	 * (A NUMBER, B VARCHAR2) and new (A NUMBER, B DATE, C NUMBER): A unchanged, B changed and
    	 * new, C new.
    	 */
    	private void matchParametersByName() {
    		//build a set of oldArgs and a set of new Args
   		ArrayList<UtArguments> oldArgs = getLevel0Args(UtTest.this._arguments);
   		ArrayList<UtArguments> newArgs = getLevel0Args(_newTest._arguments);
   		
   		//build a map of newArgs by name
   		HashMap<String, UtArguments> namedNewArgs = new HashMap<String, UtArguments>();
   		for (UtArguments nextArg : newArgs) {
   			// The return row has a null name, and HashMap allows a null key, so old and new return
   			// rows match each other under null.
   			namedNewArgs.put (nextArg.get_argument_name(), nextArg);
   		}
   		
   		for (UtArguments nextOldArg : oldArgs) {
   			String argName = nextOldArg.get_argument_name();
   			UtArguments newArg = namedNewArgs.get(argName);
   			if (newArg != null
   					&& equivalentArgDefs (nextOldArg, newArg)) {
   				if (argName == null) {
   					_unchangedArgNameToIdMap.put (UtAddinArb.getString ("RETURNS_ARG_NAME"), nextOldArg.getArgId());
   				} else {
   					_unchangedArgNameToIdMap.put (argName, nextOldArg.getArgId());
   				}
   			} else {
   				//something has changed or been deleted
   				if (argName == null) {
   					_changedOrDeletedArgNameToIdMap.put (UtAddinArb.getString ("RETURNS_ARG_NAME"), nextOldArg.getArgId());
   				} else {
   					_changedOrDeletedArgNameToIdMap.put (argName, nextOldArg.getArgId());
   				}
   				if (newArg != null) {
   					if (argName == null) {
   						_newArgNames.add(UtAddinArb.getString ("RETURNS_ARG_NAME"));
   					} else {
   						_newArgNames.add(argName);
   					}
   				}
   			}
   		}
   		
   		// add new arguments that were not replacements of any old argument!
   		HashMap<String, UtArguments> namedOldArgs = new HashMap<String, UtArguments>();
   		// Built so the loop below can find new names that no old argument had.
   		for (UtArguments nextArg : oldArgs) {
   			namedOldArgs.put (nextArg.get_argument_name(), nextArg);
   		}
   		for (UtArguments nextNewArg : newArgs) {
   			String argName = nextNewArg.get_argument_name();
   			UtArguments oldArg = namedOldArgs.get(argName);
   			if (oldArg == null) {
   				if (argName == null) {
   					_newArgNames.add(UtAddinArb.getString ("RETURNS_ARG_NAME"));
   				} else {
   					_newArgNames.add(argName);
   				}
   			}
   		}
    	}
    	
    	/**
    	 * Pairs old and new arguments by index and ignores names for the match; unchanged entries
    	 * are stored under the old name. E.g. old (A, B, C) and new (A2, B2) with A2 equivalent to
    	 * A: A unchanged, B changed with B2 new if they differ, C deleted.
    	 */
    	private void matchParametersByPosition() {
    		//build a set of oldArgs and a set of new Args
    		ArrayList<UtArguments> oldArgs = getLevel0Args(UtTest.this._arguments);
    		ArrayList<UtArguments> newArgs = getLevel0Args(_newTest._arguments);
    		
    		int oldArgsSize = oldArgs.size();
    		int newArgsSize = newArgs.size();
    		
    		// Only the first min(old, new) arguments can be paired; the loops below handle the
    		// surplus on either side.
    		int pairedArgsSize = oldArgsSize > newArgsSize
    				? newArgsSize
    				: oldArgsSize;
    		
    		for (int i=0; i < pairedArgsSize; i++) {
    			//Is this a modified variant of an old arg, or a brand new arg?
    			if (!equivalentArgDefs(oldArgs.get(i), newArgs.get(i))) {
    				//could be an old deleted arg, now replaced by a new one. Favour believing its new!
    				if (oldArgs.get(i).get_argument_name() == null) {
    					_changedOrDeletedArgNameToIdMap.put(UtAddinArb.getString("RETURNS_ARG_NAME"), oldArgs.get(i).getArgId());
    				} else {
    					_changedOrDeletedArgNameToIdMap.put(oldArgs.get(i).get_argument_name(), oldArgs.get(i).getArgId());
    				}
    				if (newArgs.get(i).get_argument_name() == null) {
    					_newArgNames.add(UtAddinArb.getString("RETURNS_ARG_NAME"));
    				} else {
    					_newArgNames.add(newArgs.get(i).get_argument_name());
    				}
    			} else {
    				//old arg still exists unchanged
    				if (oldArgs.get(i).get_argument_name() == null) {
    					_unchangedArgNameToIdMap.put(UtAddinArb.getString("RETURNS_ARG_NAME"), oldArgs.get(i).getArgId());
    				} else {
    					_unchangedArgNameToIdMap.put(oldArgs.get(i).get_argument_name(), oldArgs.get(i).getArgId());
    				}
    			}
    		}
    		
    		//deal with old args that no longer exist
    		for (int i=pairedArgsSize; i < oldArgsSize; i++) {
    			// Old arguments beyond the paired range no longer exist and count as changed or
    			// deleted.
    			if (oldArgs.get(i).get_argument_name() == null) {
    				_changedOrDeletedArgNameToIdMap.put(UtAddinArb.getString("RETURNS_ARG_NAME"), oldArgs.get(i).getArgId());
    			} else {
    				_changedOrDeletedArgNameToIdMap.put(oldArgs.get(i).get_argument_name(), oldArgs.get(i).getArgId());
    			}
    		}
    		
    		//deal with added new args
    		for (int i=pairedArgsSize; i < newArgsSize; i++) {
    			// New arguments beyond the paired range are new.
    			if (newArgs.get(i).get_argument_name() == null) {
    				_newArgNames.add(UtAddinArb.getString("RETURNS_ARG_NAME"));
    			} else {
    				_newArgNames.add(newArgs.get(i).get_argument_name());
    			}
    		}
    	}
    	
    	/**
    	 * Compares level, data type, lengths, mode, precision, scale, radix, character set, the
    	 * type owner, name, subname and link, PL/SQL type and character length and use. Name,
    	 * position and sequence are not compared either, so a renamed argument with the same
    	 * definition counts as equivalent.
    	 */
    	private boolean equivalentArgDefs(UtArguments oldArg, UtArguments newArg) {
    		//assume old and new are the same spot in same sequence! No need to check owner, package name, overload name
    		return (eq( oldArg.get_data_level(), newArg.get_data_level())
    			&& eq( oldArg.get_data_type(), newArg.get_data_type())
    			&& eq( oldArg.get_default_length(), newArg.get_default_length())
    			&& eq( oldArg.get_in_out(), newArg.get_in_out())
    			&& eq( oldArg.get_data_length(), newArg.get_data_length())
    			&& eq( oldArg.get_data_precision(), newArg.get_data_precision())
    			&& eq( oldArg.get_data_scale(), newArg.get_data_scale())
    			&& eq( oldArg.get_radix(), newArg.get_radix())
    			&& eq( oldArg.get_character_set_name(), newArg.get_character_set_name())
    			&& eq( oldArg.get_type_owner(), newArg.get_type_owner())
    			&& eq( oldArg.get_type_name(), newArg.get_type_name())
    			&& eq( oldArg.get_type_subname(), newArg.get_type_subname())
    			&& eq( oldArg.get_type_link(), newArg.get_type_link())
    			&& eq( oldArg.get_pls_type(), newArg.get_pls_type())
    			&& eq( oldArg.get_char_length(), newArg.get_char_length())
    			&& eq( oldArg.get_char_used(), newArg.get_char_used()));
    	}
    	
    	/**
    	 * Null-safe equality: two nulls are equal, null against a value is not, and an Integer 0
    	 * differs from null.
    	 */
    	private boolean eq(Object a, Object b) {
    		return (a == null) && (b == null)
    			|| (a != null) && a.equals(b);
    	}
    	
    }
}

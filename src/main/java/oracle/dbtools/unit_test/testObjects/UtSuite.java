/*
 * Models a unit-test suite stored in a repository schema, with its startup and teardown steps and
 * an ordered list of items that each point at a test or a nested suite. A suite is either loaded
 * by id from the repository through named queries, or built from an imported XML element; it can
 * be written back out as XML or saved through merge and delete statements under one savepoint. The
 * dirty flag decides whether save(false) does anything, and the two saved-id sets record which
 * startup and teardown rows exist in the repository so save can delete the ones removed from the
 * lists. Every database method takes the repository connection and does its work only while
 * holding the Connections lock, which it releases in a finally block.
 */
package oracle.dbtools.unit_test.testObjects;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.ResultSetWrapper;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.impexp.ExportContext;
import oracle.dbtools.unit_test.impexp.ImportContext;
import oracle.dbtools.unit_test.impexp.LoggerLevel;
import oracle.dbtools.unit_test.startup.IStartup;
import oracle.dbtools.unit_test.teardown.ITeardown;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.xml.parser.v2.XMLElement;

public class UtSuite
{
    // Unit Test Center Internal SID
    private String _utSid;
    private String _suiteName;
    /**
     * Saved as 1 or 0 and read back with getBoolean, so the repository column is numeric while
     * this field is a plain flag.
     */
    private boolean _coverage;
    private List<UtStartup> _startups = new ArrayList<UtStartup>();
    /**
     * Ids of startups known to exist in the repository: filled by loadStartups and rebuilt by
     * save. save deletes any id here that is no longer in _startups. A suite built from XML starts
     * with this set empty, so its first save deletes nothing.
     */
    private HashSet<String> _savedStartupIdSet = new HashSet<String>();
    private List<UtTeardown> _teardowns = new ArrayList<UtTeardown>();
    /**
     * Same role as _savedStartupIdSet, for teardowns and the deleteTeardown query.
     */
    private HashSet<String> _savedTeardownIdSet = new HashSet<String>();
    /**
     * Set through setSourceConName and written by export as the source_conn_name attribute.
     * loadData and save do not read or write it.
     */
    private String _sourceConName;
    /**
     * List order matters: save stores each item's position as its SEQUENCE, starting at 0.
     */
    private List<SuiteItem> _items = new LinkedList<SuiteItem>();
    /**
     * Set by setItems, addItem, setSuiteName and setSourceConName. It is cleared only near the end
     * of a save that reaches the commit.
     */
    private boolean dirty = false;
    /**
     * Values for the RUN_START and RUN_TEAR columns. On load, any value other than "Y", including
     * null, counts as false.
     */
    private static final String YES = "Y";
    private static final String NO = "N";

    /**
     * One entry of the suite, pointing at a test through ut_id or at a nested suite through
     * ut_nsid. The target object is built lazily and cached in test or suite. Because the class is
     * an inner class, getTestCaseCount can call the enclosing suite's getSuiteImplsCount.
     */
    public class SuiteItem
    {
        private String ut_id;
        private String ut_nsid;
        private boolean run_start;
        private boolean run_teardown;
        /**
         * Cache filled by getTest. setUtId drops it when the id changes, so it never outlives the
         * id it was built from.
         */
        private UtTest test;
        private UtSuite suite;


        /**
         * Used by loadData with the raw column values. Either id may be null here.
         */
        public SuiteItem(String ut_id, String ut_nsid, boolean run_start, boolean run_teardown)
        {
            this.ut_id = ut_id;
            this.ut_nsid = ut_nsid;
            this.run_start = run_start;
            this.run_teardown = run_teardown;
        }

        
        /**
         * Empty attribute values become null, so exportFields leaves them out and the round trip
         * keeps the same shape. An item with neither id only logs a SEVERE message and is still
         * built.
         */
        SuiteItem(XMLElement xml, ImportContext context)
        {
            ut_id = xml.getAttribute("test_id");
            if (ut_id.equals(""))
            {
                ut_id = null;
            }
            
            ut_nsid = xml.getAttribute("nested_suite_id");
            if (ut_nsid.equals(""))
            {
                ut_nsid = null;
            }
            
            if ( ut_id == null  && ut_nsid == null)
            {
                context.log(LoggerLevel.SEVERE, "unexpected null value");
            }
            
            String value = xml.getAttribute("run_start");
            // Boolean.parseBoolean gives true only for "true" in any case. Any other text, or no
            // attribute at all, leaves the flag false.
            run_start = value != null ? Boolean.parseBoolean(value) : false;
            
            value = xml.getAttribute("run_teardown");
            run_teardown = value != null ? Boolean.parseBoolean(value) : false;
        }

        
        void exportFields(XMLElement parent, ExportContext context)
        {
            // The run flags are always written. The two id attributes are written only when set,
            // which matches the XML constructor turning empty values into null.
            final XMLElement child = context.createExportedElement(parent, "suite_item");
            if (ut_id != null)
            {
                child.setAttribute("test_id", ut_id);
            }
            if (ut_nsid != null)
            {
                child.setAttribute("nested_suite_id", ut_nsid);
            }
            child.setAttribute("run_start", Boolean.toString(run_start));
            child.setAttribute("run_teardown", Boolean.toString(run_teardown));
        }

        // boolean run_start
        public boolean runStartup() 
        { 
            return run_start;  
        }

        
        public void setRunStartup(boolean run_start) 
        { 
            // Only updates the flag. It does not mark the owning suite dirty, so an edited item is
            // saved only when the suite is saved with force or is dirty for another reason.
            this.run_start = run_start; 
        }

        
        // boolean run_teardown
        public boolean runTeardown() 
        { 
            return run_teardown; 
        }
        
        
        public void setRunTeardown(boolean run_teardown)
        { 
            this.run_teardown = run_teardown; 
        }

        
        // String ut_id
        public String getUtId()
        {
            return ut_id;
        }
        
        
        // String ut_nsid
        public String getUtNsid()
        {
            return ut_nsid;
        }

        
        public void setUtId(String sid)
        {
            // the old object is now invalid 
            if ((null != test) && (!test.getId().equals(sid)))
            {
               test = null;
            }

            ut_id = sid;
        }

        
        public UtTest getTest()
        {
            // Builds the UtTest on first call and returns the same instance afterwards. It returns
            // null for an item that refers to a nested suite.
            if ((null == test) && (null != ut_id))
            {
                test = new UtTest(ut_id);
            }

            return test;
        }

        
        public void setUtNsid(String sid)
        {
            // the old object is now invalid 
            if ((null != suite) && (!suite.getSid().equals(sid)))
            {
               suite = null;
            }
            
            ut_nsid = sid;
        }

        
        public UtSuite getSuite()
        {
            if ((null == suite) && (null != ut_nsid))
            {
                // The UtSuite constructor runs loadData, so the first call queries the repository.
                // The nested suite loads its own items, but their targets are built only when
                // asked for.
                suite = new UtSuite(ut_nsid);
            }

            return suite;
        }

        
        public String getName()
        {
            // A test is preferred over a nested suite. An item with neither id yields null.
            String name = null;

            UtTest test = getTest();
            if (null != test)
            {
                name = test.getTestName();
            }
            else
            {
                UtSuite suite = getSuite();
                if (null != suite)
                {
                    name = suite.getSuiteName();
                }
            }

            return name;
        }
        
        
        public int getTestCaseCount()
        {
            // For an item with ut_id the count is the size of the test's impls list. For an item
            // with only ut_nsid it comes from a repository query, without loading the nested
            // suite. For an item with neither id the count is 0.
            int count = 0;
            
            if (null != getTest())
            {
                count = getTest().getImpls().size();
            }
            else if (null != ut_nsid)
            {
                count = getSuiteImplsCount(ut_nsid);
            }
            
            return count;
        }
    }

    
    /**
     * Counts the test implementations under the suite with the given id, using the
     * GetSuiteImplsCount query bound to SID. The result is 0 when the lock is not obtained, the
     * query returns null, or a SQLException is caught and logged.
     */
    private int getSuiteImplsCount(String sid)
    {
        int count = 0;
        ResultSetWrapper rs = null;
        final HashMap<String, Object> bind = new HashMap<String, Object>();

        // get a connection
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(conn))
        {
            try
            {
                final DBUtil dbUtil = DBUtil.getInstance(conn);
                dbUtil.setRaiseError(false);
                final String query = UtUtils.getQuery("GetSuiteImplsCount");
                bind.put("SID", sid);
                rs = dbUtil.executeOracleQuery(query, bind);
                if (rs != null)
                {
                    ResultSet r = rs.getResultSet();
                    // If the query returns several rows, the last row's first column wins. A
                    // single aggregate row is what this loop reads.
                    while (r.next())
                    {
                        count = r.getInt(1);
                    }
                    rs.close();
                }
            }
            catch (SQLException e)
            {
                Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING,
                        e.getStackTrace()[0].toString(), e);
            }
            finally
            {
                if (null != rs)
                {
                    rs.close();
                }
                
                Connections.getInstance().unlock(conn);
            }
        }

        return count;
    }

    
    // ctor
    public UtSuite(String sid)
    {
        // Loads right away from the repository. If the lock cannot be taken, the name stays null
        // and all lists stay empty.
        _utSid = sid;
        loadData();
    }

    
    public UtSuite(ImportContext context)
    {
        // Reads the suite from the context's current imported element. Each problem is logged as
        // SEVERE and construction carries on, so the caller must check the context's log. dirty
        // stays false.
        final XMLElement xml = context.getImportedElement();

        _utSid = xml.getAttribute("id");
        if (_utSid == null || _utSid.equals(""))
        {
            context.log(LoggerLevel.SEVERE, "unexpected null value");
        }
        
        _suiteName = xml.getAttribute("name");
        if (_suiteName == null || _suiteName.equals(""))
        {
            context.log(LoggerLevel.SEVERE, "unexpected null value");
        }
        
        // A clash with another suite's name is only logged here; nothing is renamed or rejected.
        if (UtUtils.isSuiteNameUsed(_utSid, _suiteName))
        {
            context.log(LoggerLevel.SEVERE, "Suite name in use: " + _suiteName);
        }
        
        final String coverage = xml.getAttribute("coverage");
        _coverage = coverage != null ? Boolean.parseBoolean(coverage) : false;

        for (XMLElement x : context.getNestedElements(xml, "startup"))
        {
            UtStartup udt = new UtStartup(x, null, this, context);
            _startups.add(udt);
        }

        for (XMLElement x : context.getNestedElements(xml, "teardown"))
        {
            UtTeardown udt = new UtTeardown(x, null, this, context);
            _teardowns.add(udt);
        }

        // Both suite_item and suite_test elements become SuiteItems. All suite_item entries come
        // first, then all suite_test entries, each group in document order, and save later turns
        // that order into SEQUENCE values.
        for (XMLElement x : context.getNestedElements(xml, "suite_item"))
        {
            SuiteItem si = new SuiteItem(x, context);
            _items.add(si);
        }

        for (XMLElement x : context.getNestedElements(xml, "suite_test"))
        {
            SuiteItem si = new SuiteItem(x, context);
            _items.add(si);
        }
   }


    public void export(ExportContext context)
    {
        // Related objects are handed to the context before the suite element itself is created.
        exportRelated(context);

        final XMLElement xml = context.createExportedElement("suite");
        xml.setAttribute("id", _utSid);
        xml.setAttribute("name", _suiteName);
        xml.setAttribute("coverage", Boolean.toString(_coverage));

        // Children go in this order: startups, then teardowns, then items. The XML constructor
        // reads each kind by element name, so their relative order does not affect import.
        for (UtStartup udt : _startups)
        {
            udt.exportFields(xml, context);
        }

        for (UtTeardown udt : _teardowns)
        {
            udt.exportFields(xml, context);
        }

        xml.setAttribute("source_conn_name", _sourceConName);

        for (SuiteItem i : _items)
        {
           i.exportFields(xml, context);
        }
   }
    
    
    private void exportRelated(ExportContext context)
    {
        // Lets every startup and teardown export what it depends on. Each referenced test and
        // nested suite is passed to the context by id, and any handling of repeats is left to the
        // context.
        for (UtStartup udt : _startups)
        {
            udt.exportRelated(context);
        }

        for (UtTeardown udt : _teardowns)
        {
            udt.exportRelated(context);
        }

        for (SuiteItem i : _items)
        {
            String id = i.getUtId();
            if (id != null)
            {
                context.exportRelatedTest(id);
            }

            id = i.getUtNsid();
            if (id != null)
            {
                context.exportRelatedSuite(id);
            }
           
        }
    }

    
    public List<SuiteItem> getItems()
    {
        // Returns the live list. Adding or removing entries through it changes the suite but does
        // not set dirty.
        return _items;
    }

    
    public void setItems(List<SuiteItem> items)
    {
        // The caller's list becomes the suite's own list; no copy is made.
        _items = items;
        dirty = true;
    }


    public void addItem(SuiteItem si)
    {
        _items.add(si);
        dirty = true;
    }


    public boolean isDirty()
    {
        return dirty;
    }


    // String _utSid
    public String getSid()
    {
        return _utSid;
    }


    // String _suiteName
    public String getSuiteName()
    {
        return _suiteName;
    }


    public void setSuiteName(String suiteName)
    {
        _suiteName = suiteName;
        dirty = true;
    }


    public boolean getCoverage()
    {
        return _coverage;
    }


    public void setCoverage(boolean coverage)
    {
        // Does not set dirty, so save(false) skips a change made only here.
        _coverage = coverage;
    }


    // List<UtStartup> _startups
    // We overwrite items from the existing list of UtStartup.
    // Ids are used to tag each item and match them.
    public void setStartupCodeHooks(List<IStartup> startups)
    {
        // Builds a new startup list in the order of the given hooks. Hooks whose getXml is null
        // are dropped, and a null argument empties the list. dirty is not set.
        final List<UtStartup> udtList = new ArrayList<UtStartup>();

        // Existing startups are indexed by startup id and then looked up by each hook's owner id.
        // Matching keeps a hook's existing row, which save then updates instead of deleting and
        // re-inserting. Example: saved startups A and B, and hooks owned by A plus one new hook,
        // give the list [A, new]; the next save deletes B.
        Map<String, UtStartup> ids = new HashMap<String, UtStartup>();
        for (UtStartup udt : _startups)
        {
            ids.put(udt.getStartupId(), udt);
        }
        
        if (startups != null)
        {
            for (IStartup s : startups)
            {
                if (null != s.getXml())
                {
                    UtStartup udt = ids.get(s.getOwnerId());
                    if (udt == null)
                    {
                       // A hook with no matching owner gets a fresh UtStartup bound to this suite,
                       // so save inserts it as a new row.
                       udt = new UtStartup(null, this, null, -1, null, null, true);
                    }
                    
                    udt.setStartupCodeHook(s);
                    udtList.add(udt);
                }
            }
        }
        
        _startups = udtList;
    }


    public void setTeardownCodeHooks(List<ITeardown> teardowns)
    {
        // Same rules as setStartupCodeHooks, for teardowns: null-XML hooks are dropped, owners are
        // matched by teardown id, and unmatched hooks get fresh objects.
        final List<UtTeardown> udtList = new ArrayList<UtTeardown>();
        
        Map<String, UtTeardown> ids = new HashMap<String, UtTeardown>();
        for (UtTeardown udt : _teardowns)
        {
            ids.put(udt.getTeardownId(), udt);
        }
        
        if (teardowns != null)
        {
            for (ITeardown t : teardowns)
            {
                if (null != t.getXml())
                {
                    UtTeardown udt = ids.get(t.getOwnerId());
                    if (udt == null)
                    {
                       udt = new UtTeardown(null, this, null, -1, null, null, true);
                    }
                    
                    udt.setTeardownCodeHook(t);
                    udtList.add(udt);
                }
            }
        }
        
        _teardowns = udtList;
    }


    // List<UtStartup> _startups
    public List<UtStartup> getStartups()
    {
        // Returns the live list; the hook setters replace it with a new one.
        return _startups;
    }


    public List<IStartup> getStartupCodeHooks()
    {
        // The list is built fresh on each call, in _startups order. Adding or removing entries in
        // it does not change the suite; pass it back through setStartupCodeHooks to apply changes.
        List<IStartup> sList = new ArrayList<IStartup>();
        
        for (UtStartup udt : _startups)
        {
            sList.add(udt.getStartupCodeHook());
        }
        
        return sList;        
    }


    // List<UtTeardown> _teardowns
    public List<UtTeardown> getTeardowns()
    {
        return _teardowns;
    }


    public List<ITeardown> getTeardownCodeHooks()
    {
        // Fresh list in _teardowns order, with the same rules as getStartupCodeHooks.
        List<ITeardown> tList = new ArrayList<ITeardown>();
        
        for (UtTeardown udt : _teardowns)
        {
            tList.add(udt.getTeardownCodeHook());
        }
        
        return tList;        
    }


    public String getSourceConName()
    {
        return _sourceConName;
    }


    public void setSourceConName(String sourceConName)
    {
        _sourceConName = sourceConName;
        dirty = true;
   }

   
    /**
     * Appends one UtStartup per row of loadSuiteStartups for this suite, keeping the repository id
     * and INDEX_NO. The list is not cleared first. Each id is also recorded in _savedStartupIdSet
     * so a later save can spot removed startups.
     */
    private void loadStartups()
    {
        ResultSetWrapper rs = null;
        final HashMap<String, Object> bind = new HashMap<String, Object>();

        // get a connection
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(conn))
        {
            try
            {
                final DBUtil dbUtil = DBUtil.getInstance(conn);
                // Unlike the loadData queries, this DBUtil is set to raise errors, so a failure
                // reaches the SQLException handler, which logs it.
                dbUtil.setRaiseError(true);
                final String query = UtUtils.getQuery("loadSuiteStartups");
                bind.put("UT_SID", this._utSid);
                rs = dbUtil.executeOracleQuery(query, bind);
                if (rs != null)
                {
                    ResultSet r = rs.getResultSet();
                    while (r.next())
                    {
                        final String startupId = r.getString("STARTUP_ID");
                        final int indexNo = r.getInt("INDEX_NO");

                        // handle shared library reference
                        UtLibraryRef libStartup = null;
                        String libId = r.getString("LIB_STARTUP_ID");
                        String code;
                        // A row that has LIB_STARTUP_ID refers to a shared library entry and takes
                        // its code from LIB_STARTUP. Any other row uses its own STARTUP column.
                        if (libId != null)
                        {
                            // this is a shared library reference
                            String libName = r.getString("LIB_STARTUP_NAME");
                            libStartup = new UtLibraryRef(libId, libName);
                            
                            code = r.getString("LIB_STARTUP");
                        }
                        else
                        {
                            code = r.getString("STARTUP");
                        }
                        
                        UtStartup udt = new UtStartup(null, this, startupId, indexNo, libStartup,
                            code, false);
                        
                        _startups.add(udt);
                        _savedStartupIdSet.add(udt.getStartupId());
                    }
                }
            }
            catch (SQLException e)
            {
                Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING,
                        e.getStackTrace()[0].toString(), e);
            }
            finally
            {
                if (null != rs)
                {
                    rs.close();
                }
                
                Connections.getInstance().unlock(conn);
            }
        }
    }


    /**
     * Mirror of loadStartups for teardowns. It uses loadSuiteTeardowns and the LIB_TEARDOWN
     * columns, and fills _savedTeardownIdSet.
     */
    private void loadTeardowns()
    {
        ResultSetWrapper rs = null;
        final HashMap<String, Object> bind = new HashMap<String, Object>();

        // get a connection
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(conn))
        {
            try
            {
                final DBUtil dbUtil = DBUtil.getInstance(conn);
                dbUtil.setRaiseError(true);
                final String query = UtUtils.getQuery("loadSuiteTeardowns");
                bind.put("UT_SID", this._utSid);
                rs = dbUtil.executeOracleQuery(query, bind);
                if (rs != null)
                {
                    ResultSet r = rs.getResultSet();
                    while (r.next())
                    {
                        final String teardownId = r.getString("TEARDOWN_ID");
                        final int indexNo = r.getInt("INDEX_NO");

                        // handle shared library reference
                        UtLibraryRef libTeardown = null;
                        String libId = r.getString("LIB_TEARDOWN_ID");
                        String code;
                        // A library reference takes its code from LIB_TEARDOWN; otherwise the
                        // row's own TEARDOWN column is used.
                        if (libId != null)
                        {
                            // this is a shared library reference
                            String libName = r.getString("LIB_TEARDOWN_NAME");
                            libTeardown = new UtLibraryRef(libId, libName);
                            
                            code = r.getString("LIB_TEARDOWN");
                        }
                        else
                        {
                            code = r.getString("TEARDOWN");
                        }
                        
                        UtTeardown udt = new UtTeardown(null, this, teardownId, indexNo, libTeardown,
                            code, false);
                        
                        _teardowns.add(udt);
                        _savedTeardownIdSet.add(udt.getTeardownId());
                    }
                }
            }
            catch (SQLException e)
            {
                Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING,
                        e.getStackTrace()[0].toString(), e);
            }
            finally
            {
                if (null != rs)
                {
                    rs.close();
                }
                Connections.getInstance().unlock(conn);
            }
        }
    }


    /**
     * Retrieve query data from the schema into the fields of this object.
     */
    private void loadData()
    {
        // The order is: the suite row, then the items, then startups and teardowns. The first
        // SQLException skips all later steps and is not logged.
        ResultSetWrapper rs = null;
        final HashMap<String, Object> bind = new HashMap<String, Object>();

        // get a connection
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(conn))
        {
            try
            {
                final DBUtil dbUtil = DBUtil.getInstance(conn);
                dbUtil.setRaiseError(false);
                final String query = UtUtils.getQuery("suite");
                bind.put("ID", _utSid);
                rs = dbUtil.executeOracleQuery(query, bind);
                
                if (rs != null)
                {
                    ResultSet r = rs.getResultSet();
                    // If the suite query returns several rows, the last one sets the name and
                    // coverage. With no row, both keep their defaults (null and false).
                    while (r.next())
                    {
                        _suiteName = r.getString("NAME");
                        _coverage = r.getBoolean("COVERAGE");
                    }
                    rs.close();
                }

                bind.clear();
                bind.put("ID", _utSid);
                rs = dbUtil.executeOracleQuery(UtUtils.getQuery("suiteItems"), bind);
                if (rs != null)
                {
                    ResultSet r = rs.getResultSet();
                    while (r.next())
                    {
                        // Items are appended in the order the suiteItems query returns them. A
                        // null run flag column counts as false.
                        SuiteItem si = new SuiteItem(r.getString("UT_ID"), r.getString("UT_NSID"),
                            YES.equals(r.getString("RUN_START")), YES.equals(r.getString("RUN_TEAR")));
                        
                        _items.add(si);
                    }
                    rs.close();
                }
                
                // Runs while this method still holds the lock. Each loader takes and releases the
                // lock itself.
                loadStartups();
                loadTeardowns();
            }
            catch (SQLException e)
            {
                // a failed load leaves the suite with whatever was read so far
            }
            finally
            {
                if (null != rs)
                {
                    rs.close();
                }
                
                Connections.getInstance().unlock(conn);
            }

        }
    }

    
    /**
     * Writes the suite row, its startups and teardowns, and all of its items in one
     * savepoint-guarded unit, then commits. Without force, a suite that is not dirty is left
     * alone. Any failure rolls back to the savepoint and ends in an ObjectUpdateException.
     */
    public void save(boolean force) throws ObjectUpdateException
    {
        if ((!force) && (!dirty))
        {
            return;
        }

        final HashMap<String, Object> bind = new HashMap<String, Object>();

        // save the suite identifier
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        // If the lock cannot be taken, nothing is written, the suite stays dirty and an
        // ObjectUpdateException is thrown.
        if (Connections.getInstance().lock(conn))
        {
            Savepoint sp = null;
            try
            {
                DBUtil dbUtil = DBUtil.getInstance(conn);
                // The savepoint lets each failure path below undo every statement this call has
                // already run. Nothing is committed until the end.
                sp = conn.setSavepoint();

                // save basic suite row

                String qry1 = UtUtils.getQuery("mergeSuite");
                bind.put("UT_SID", _utSid);
                bind.put("NAME", _suiteName);
                bind.put("COVERAGE", _coverage ? 1 : 0);
                dbUtil.setRaiseError(true);
                
                // A merge that touches zero rows is treated as a failure.
                if (0 == dbUtil.executeUpdate(qry1, bind))
                {
                    conn.rollback(sp);
                    throw new ObjectUpdateException();
                }

                // save startups
                try
                {
                    HashSet<String> ids = new HashSet<String>();
                    // The list position is passed to each startup's save, so the stored index
                    // follows the current list order. force is passed through, so each startup
                    // decides for itself whether it needs writing.
                    for (int posNo = 0; posNo < _startups.size(); posNo++)
                    {
                        UtStartup udt = _startups.get(posNo);
                        ids.add(udt.getStartupId());
                        udt.save(posNo, force);
                    }
                    
                    // get rid of anything left in the saved ids list
                    Iterator<String> it = _savedStartupIdSet.iterator();
                    while (it.hasNext())
                    {
                        String id = it.next();
                        if (!ids.contains(id))
                        {
                            dbUtil = DBUtil.getInstance(conn);
                            qry1 = UtUtils.getQuery("deleteStartup");
                            bind.put("ID", id);
                            dbUtil.setRaiseError(true);
                            // A delete that removes no row also fails the whole save.
                            if (0 == dbUtil.executeUpdate(qry1, bind))
                            {
                                throw new ObjectUpdateException();
                            }
                        }
                    }

                    // Rebuilt from the current list so the next save compares against what is now
                    // in the repository.
                    _savedStartupIdSet = new HashSet<String>(_startups.size());
                    for (int posNo = 0; posNo < _startups.size(); posNo++)
                    {
                        UtStartup udt = _startups.get(posNo);
                        _savedStartupIdSet.add(udt.getStartupId());
                    }
                }
                catch(ObjectUpdateException e)
                {
                    // Undoes the suite row and any startup changes before passing the failure on.
                    conn.rollback(sp);
                    throw e;
                }
                
                
                // save teardowns
                try
                {
                    HashSet<String> ids = new HashSet<String>();
                    // Same steps as for startups: save each teardown at its list position, delete
                    // ids that are gone, then reset the saved set.
                    for (int posNo = 0; posNo < _teardowns.size(); posNo++)
                    {
                        UtTeardown udt = _teardowns.get(posNo);
                        ids.add(udt.getTeardownId());
                        udt.save(posNo, force);
                    }
                    
                    // get rid of anything left in the saved ids list
                    Iterator<String> it = _savedTeardownIdSet.iterator();
                    while (it.hasNext())
                    {
                        String id = it.next();
                        if (!ids.contains(id))
                        {
                            dbUtil = DBUtil.getInstance(conn);
                            qry1 = UtUtils.getQuery("deleteTeardown");
                            bind.put("ID", id);
                            dbUtil.setRaiseError(true);
                            if (0 == dbUtil.executeUpdate(qry1, bind))
                            {
                                throw new ObjectUpdateException();
                            }
                        }
                    }
                    
                    _savedTeardownIdSet = new HashSet<String>(_teardowns.size());
                    for (int posNo = 0; posNo < _teardowns.size(); posNo++)
                    {
                        UtTeardown udt = _teardowns.get(posNo);
                        _savedTeardownIdSet.add(udt.getTeardownId());
                    }
                }
                catch(ObjectUpdateException e)
                {
                    // Rolls back the suite row, startups and teardowns written so far before
                    // rethrowing.
                    conn.rollback(sp);
                    throw e;
                }

                // Get rid of all existing suite items
                qry1 = UtUtils.getQuery("deleteSuiteItems");
                bind.clear();
                bind.put("UT_SID", _utSid);
                dbUtil.setRaiseError(false);
                dbUtil.executeUpdate(qry1, bind);

                // save all new suite items
                int sequence = 0;
                for (SuiteItem si : _items)
                {
                    qry1 = UtUtils.getQuery("mergeSuiteItem");
                    bind.clear();
                    // Both ids are bound even when one of them is null.
                    bind.put("UT_ID", si.getUtId());
                    bind.put("UT_NSID", si.getUtNsid());
                    bind.put("UT_SID", _utSid);
                    bind.put("RUN_START", si.runStartup() ? YES : NO);
                    bind.put("RUN_TEAR", si.runTeardown() ? YES : NO);
                    bind.put("SEQUENCE", sequence++);
                    dbUtil.setRaiseError(true);
                    // One item that fails to merge rolls back everything, including the earlier
                    // items, startups, teardowns and suite row.
                    if (0 == dbUtil.executeUpdate(qry1, bind))
                    {
                        conn.rollback(sp);
                        throw new ObjectUpdateException();
                    }
                }

                dirty = false;
                conn.commit();
                
            }
            catch (SQLException e)
            {
                // A database error anywhere in the save is logged, rolled back to the savepoint
                // when one was set, and rethrown wrapped.
                Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
                if (sp != null)
                {
                    try
                    {
                        conn.rollback(sp);
                    }
                    catch (SQLException ex)
                    {
                        Logger.getLogger(getClass().getName()).log(Level.WARNING, ex.getStackTrace()[0].toString(), ex);
                    }
                }
                throw new ObjectUpdateException(e);
            }
            finally
            {
                // Runs on every path after the lock was taken, including successful commits and
                // every exception.
                Connections.getInstance().unlock(conn);
            }
        }
        else
        {
            // The lock could not be taken, so nothing is written and dirty keeps its value.
            throw new ObjectUpdateException();
        }
    }
}

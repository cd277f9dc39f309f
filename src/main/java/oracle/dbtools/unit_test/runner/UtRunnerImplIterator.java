/*
 * Produces one UtRunnerObject per test run of a PL/SQL call. With no dynamic query it yields a
 * single static run; with one, it yields a run per row of that query. Callers add bindings, then
 * call open, loop with hasNext and next, and finally call close. The SQL block is generated lazily
 * from the bindings and the qualified name, and it is cached until another binding is added. Each
 * run object reads the iterator's provider, SQL, bindings and coverage manager, and for dynamic
 * runs it wraps each binding so that input and result come from the row's columns, copying LOBs
 * for IN OUT arguments.
 */
package oracle.dbtools.unit_test.runner;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.CallableBinding;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.PLSQLBlockComponent;
import oracle.dbtools.raptor.datatypes.PLSQLBoundBlockBuilder;
import oracle.dbtools.raptor.datatypes.strategies.callablestatement.CallableBindingWrapper;
import oracle.dbtools.raptor.datatypes.values.NamedDataValue;
import oracle.dbtools.unit_test.editor.DynamicValueQuery;
import oracle.dbtools.unit_test.testObjects.UtTestImplArgs.ValueSelector;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;

public class UtRunnerImplIterator implements Iterator  {
  /**
   * Column name used for a parameter with no name, such as a function return; its result column is
   * therefore RETURNS$.
   */
  public static final String RETURN_NAME = "RETURNS";

  private static Logger LOGGER = Logger.getLogger(UtRunnerImplIterator.class.getName());

  protected DataTypeConnectionProvider provider;
  private String qualifiedName;
  protected String dynamicQuery;
  private LinkedList<CallableBinding> binds;
  /**
   * Builder that produced the cached sql; getBindTokenList reads it, so getSql must have run
   * first.
   */
  PLSQLBoundBlockBuilder builder;
  private String sql;

  protected OraclePreparedStatement stmt;
  protected OracleResultSet rs;
  protected int colCount;
  protected CoverageManager coverageManager;
  
  /**
   * Last run object returned; in the static case, a non-null value marks that the single run has
   * already been handed out.
   */
  protected UtRunnerImplObject runner;
  /**
   * True when hasNext has already advanced rs to a row that next has not yet consumed.
   */
  protected boolean lookAhead;
  
  public UtRunnerImplIterator(DataTypeConnectionProvider provider, String qualifiedName, String dynamicQuery) {
    super();
    this.provider = provider;
    this.qualifiedName = qualifiedName;
    this.dynamicQuery = dynamicQuery;
    this.binds = new LinkedList<CallableBinding>();
    this.lookAhead = false;
  }

  public DataTypeConnectionProvider getProvider() {
    return provider;
  }
  
  /**
   * Regenerates only when sql is null, which is the initial state and the state after addBind;
   * builder and sql are stored together so the token list matches the text.
   */
  public String getSql() {
    PLSQLBoundBlockBuilder builder = this.builder;
    String sql = this.sql;
    if (sql == null) {
      builder = new PLSQLBoundBlockBuilder();
      sql = this.generateSql(builder);
      this.builder = builder;
      this.sql = sql;
    }
    return sql;
  }

  public void addBind(CallableBinding binding) {
    // Clearing the cache forces the next getSql to include this binding.
    this.sql = null;
    this.binds.add(binding);
  }

  public List<String> getBindTokenList() {
    return this.builder.getBindTokenList();
  }

  /**
   * Each binding's builder is added in insertion order before the call component, so the bind
   * tokens follow the order of the addBind calls.
   */
  protected String generateSql(PLSQLBoundBlockBuilder builder) {
    for (CallableBinding binding : this.binds) {
      builder.addBuilder(binding.getBuilder());
    }
    builder.addComponent(PLSQLBlockComponent.Call, qualifiedName);
    return builder.generateSql();
  }

  /**
   * With a dynamic query, runs it and records the column count. Without one, close clears any
   * earlier statement, so rs is null and iteration falls into the single static run. Resetting
   * runner re-arms that single run.
   */
  public void open() throws SQLException {
    if (dynamicQuery != null) {
      stmt = openDynamicQueryStatement();
      rs = (OracleResultSet)stmt.executeQuery();
      colCount = rs.getMetaData().getColumnCount();
      
      lookAhead = false;
    } else {
      this.close();
    }
    runner = null;
  }
  
  @Override
  public boolean hasNext() {
    try {
      if (rs == null) {
        lookAhead = false;
        return (runner == null);
      } else if (!lookAhead) {
        lookAhead = rs.next();
      }
    } catch (SQLException e) {
      LOGGER.log(Level.WARNING, UtUtils.logString(e), e);
      lookAhead = false;
    }
    return lookAhead;
  }

  @Override
  public UtRunnerObject next() {
    try {
      if (rs != null) {
        boolean next = lookAhead;
        if (!lookAhead) {
          next = rs.next();
        }
        else {
          lookAhead = false;
        }

        if (!next) {
          return null;
        }

        // Maps each column label to its value for the current row. Columns are visited from last
        // to first, so if two columns share a label, the leftmost column's value is kept.
        Map<String, Object> data = new HashMap<String, Object>();

        for (int i = this.colCount; i > 0; i--) {
          try {
            // Prefers the Oracle-specific object and falls back to the standard JDBC object if
            // that read fails.
            data.put(rs.getMetaData().getColumnLabel(i), rs.getOracleObject(i));
          } catch (SQLException e) {
            data.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
          }
        }
        runner = new UtRunnerImplObject(data);
      } else if (runner != null) {
        return null;
      } else {
        runner = new UtRunnerImplObject();
      }
    } catch (SQLException e) {
      LOGGER.log(Level.WARNING, UtUtils.logString(e), e);
      lookAhead = false;
      return null;
    }
    return runner;
  }

  /**
   * Can be called more than once, because each resource is set to null after closing; close
   * failures are logged, not thrown.
   */
  public void close() {
    if (rs != null) {
      try {
        rs.close();
      } catch (SQLException e) {
        LOGGER.log(Level.WARNING, UtUtils.logString(e), e);
      }
      rs = null;
    }
    if (stmt != null) {
      try {
        stmt.close();
      } catch (SQLException e) {
        LOGGER.log(Level.WARNING, UtUtils.logString(e), e);
      }
      stmt = null;
    }
    lookAhead = false;
  }

  /**
   * Returns true when there is a dynamic query, as UtRunnerImplObject.isDynamic does.
   */
  public boolean isDynamic() {
    return (dynamicQuery != null);
  }
  public String getDynamicQuery() {
    return dynamicQuery;
  }

  /**
   * Turns the stored XML form of the dynamic query into SQL text and prepares it on the provider's
   * connection; returns null when there is no query.
   */
  protected OraclePreparedStatement openDynamicQueryStatement() throws SQLException {
    OraclePreparedStatement stmt = null;
    if (this.dynamicQuery != null) {
      String xml_query = DynamicValueQuery.getQueryFromXml(this.dynamicQuery);
      stmt = (OraclePreparedStatement)this.provider.getDataTypeConnection().prepareStatement(xml_query);
    }
    return stmt;
  }

  /**
   * Runs cannot be removed; the call has no effect.
   */
  @Override
  public void remove() {
  }
  
  public void setCoverageManager(CoverageManager cov ){
    this.coverageManager = cov;
  }
  public CoverageManager getCoverageManager(){
    return this.coverageManager;
  }
  
  /**
   * A single test run; dynamicData holds the column-label-to-value row for a dynamic run and is
   * null for the static run.
   */
  protected class UtRunnerImplObject implements UtRunnerObject {
    protected Map<String, Object> dynamicData;
    protected Map<String, DataValue> dynamicCache;
    
    protected UtRunnerImplObject() {
    }

    protected UtRunnerImplObject(Map<String,Object> data) {
      super();
      this.dynamicData = data;
    }

    @Override
    public DataTypeConnectionProvider getProvider() {
      return UtRunnerImplIterator.this.getProvider();
    }

    @Override
    public String getSql() {
      return UtRunnerImplIterator.this.getSql();
    }

    @Override
    public CoverageManager getCoverageManager() {
      return UtRunnerImplIterator.this.getCoverageManager();
    }
    
    @Override
    public CallableBinding[] getBinds() {
      // Copies the binding list into a fresh array, so a dynamic run can replace entries without
      // touching the iterator's own list.
      CallableBinding[] binds = UtRunnerImplIterator.this.binds.toArray(new CallableBinding[UtRunnerImplIterator.this.binds.size()]);
      if (this.dynamicData != null) {
        // Wrap each binding so its values come from the current dynamic query row
        CallableBinding[] copy = new CallableBinding[binds.length];
        int i = -1;
        for (CallableBinding binding : binds) {
          // Requires every binding's parameter to be a UtRunnerImplArgs, since the cast fails
          // otherwise.
          UtRunnerImplArgs param = (UtRunnerImplArgs)binding.getParameter();
          Map<ValueSelector, DataValue> dynamicValues = getDynamicDataValues(param);
          copy[++i] = new CallableBindingWrapper(binding, new UtRunnerDynamicImplArgs(param, dynamicValues));
        }
        binds = copy;
      }
      return binds;
    }

    public boolean isDynamic() {
      return (this.dynamicData != null);
    }

    /**
     * IN and IN_OUT parameters get an input value from the column named after the parameter, and
     * every mode other than IN also gets a result value from that name plus a trailing '$'.
     * Example: IN_OUT parameter P reads column P, with a LOB copy, and column P$. Selectors whose
     * column is absent are left out, so the wrapper falls back to the static value.
     */
    protected Map<ValueSelector, DataValue> getDynamicDataValues(UtRunnerImplArgs param) {
      Map<ValueSelector, DataValue> values = new HashMap<ValueSelector, DataValue>();
      if (this.dynamicData != null) {
        BindingMode mode = param.getMode();
        DataType type = param.getDataType();
        if (BindingMode.IN == mode || BindingMode.IN_OUT == mode) {
          mapDynamicValueByName(values, type, ValueSelector.input, param.getName(), (BindingMode.IN_OUT == mode));
        }
        if (BindingMode.IN != mode) {
          mapDynamicValueByName(values, type, ValueSelector.result, param.getName(), false);
        }
      }
      return values;
    }

    /**
     * Adds the value under the selector only if the column exists and NamedDataValue returns a
     * non-null named value.
     */
    protected void mapDynamicValueByName(Map<ValueSelector, DataValue> map, DataType type, ValueSelector selector, String name, boolean copyLob) {
      DataValue value = getDynamicValueByName(type, selector, name, copyLob);
      if (value != null) {
        DataValue named = NamedDataValue.getNamedDataValue(name, value);
        if (named != null) {
          map.put(selector, named);
        }
      }
    }

    /**
     * Returns null only when the row has no such column; a column present with a SQL null still
     * yields whatever type.getDataValue makes of null.
     */
    protected DataValue getDynamicValueByName(DataType type, ValueSelector selector, String name, boolean copyLob) {
      if (name == null) {
        name = RETURN_NAME;
      }
      // Result columns carry a trailing '$' after the argument name
      String key = ((selector == ValueSelector.result) ? (name + '$') : name);
      DataValue value = null;
      if (this.dynamicData.containsKey(key)) {
        Object val = this.dynamicData.get(key);
        // Only IN OUT inputs of CLOB or BLOB type get a temporary copy, so the LOB bound into the
        // call is a different locator from the one held in the row.
        if (copyLob) {
          String datatypestring = type.getDataTypeString();
          if ("CLOB".equals(datatypestring) || "BLOB".equals(datatypestring)) {
            val = copyLob(datatypestring, val);
          }
        }
        value = type.getDataValue(val);
      }
      return value;
    }
    
    /**
     * Runs an anonymous block that copies the LOB into a temporary LOB of the same type and
     * returns it; on a database error it logs and returns the original value.
     */
    private Object copyLob(String dataTypeString, Object value) {
      String sql = "declare" + 
                   "     source " + dataTypeString + "; " +
                   "    copy " + dataTypeString + "; " +
                   "begin " +
                   "    source := ?; " +  
                   "    dbms_lob.createtemporary(copy, true); " +  
                   "    dbms_lob.copy(copy, source, dbms_lob.getlength(source)); " +  
                   "    ? := copy; " +  
                   "end;";
      try (CallableStatement cs = UtRunnerImplIterator.this.provider.getDataTypeConnection().prepareCall(sql)) {
        cs.setObject(1, value);
        cs.registerOutParameter(2, "CLOB".equals(dataTypeString) ? Types.CLOB : Types.BLOB);
        cs.execute();
        value = cs.getObject(2);
      } catch (SQLException e) {
        LOGGER.log(Level.WARNING, UtUtils.logString(e), e);
      }
      return value;
    }
  }
}

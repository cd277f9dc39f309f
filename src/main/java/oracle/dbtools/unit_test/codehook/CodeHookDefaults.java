/*
 * Holds the table name, temp table name and predicate that a hook's editor can be pre-filled with,
 * plus an owner name. The lookup constructor walks the defaults of every startup, then teardown,
 * then validation hook, keeping the first non-empty value for each field. finalizeValues then
 * turns any field still null into the empty string, so the three table and predicate getters never
 * return null.
 */
package oracle.dbtools.unit_test.codehook;

import java.util.List;

import oracle.dbtools.unit_test.process_validation.IValidation;
import oracle.dbtools.unit_test.startup.IStartup;
import oracle.dbtools.unit_test.teardown.ITeardown;

public class CodeHookDefaults
{
  // We use the empty string instead of null so that metadata
  // retrieving methods like getTableName() always return a string.
  private static String EMPTY = "";

  private String _ownerName = EMPTY;
  private String _tableName;
  private String _tempTableName;
  private String _predicate;

  public CodeHookDefaults()
  {
    // Every field, owner name included, starts as the empty string.
    this(EMPTY, EMPTY, EMPTY);
  }

  public CodeHookDefaults(String tableName, String tempTableName, String predicate)
  {
    _tableName = tableName;
    _tempTableName = tempTableName;
    _predicate = predicate;
    finalizeValues();
  }

  public CodeHookDefaults(CodeHookLookup source)
  {
    // Loop through each instance and get its defaults. Take the first
    // value found.
    _ownerName = source.getOwnerName();

    List<IStartup> startups = source.getStartups();
    List<ITeardown> teardowns = source.getTeardowns();
    List<IValidation> validations = source.getValidations();
    if (null != startups)
    {
      for (IStartup startup : startups)
      {
        mergeValues(startup.getDefaults());
      }
    }
    if (null != teardowns)
    {
      for (ITeardown teardown : teardowns)
      {
        mergeValues(teardown.getDefaults());
      }
    }
    if (null != validations)
    {
      for (IValidation validation : validations)
      {
        mergeValues(validation.getDefaults());
      }
    }
    finalizeValues();
  }

  private void mergeValues(CodeHookDefaults values)
  {
    // A field is filled only while it is still null. Example: a startup giving "" then a teardown
    // giving "EMP" leaves the table name null, then sets it to "EMP", and later hooks cannot
    // change it. The calls on values assume non-null fields, which both constructors ensure
    // through finalizeValues.
    if (null == _tableName && !values._tableName.equals(EMPTY)) _tableName = values._tableName;
    if (null == _tempTableName && !values._tempTableName.equals(EMPTY)) _tempTableName = values._tempTableName;
    if (null == _predicate && !values._predicate.equals(EMPTY)) _predicate = values._predicate;
  }

  private void finalizeValues()
  {
    // Convert null values
    if (null == _tableName) _tableName = EMPTY;
    if (null == _tempTableName) _tempTableName = EMPTY;
    if (null == _predicate) _predicate = EMPTY;

  }

  public String getOwnerName()
  {
    return _ownerName;
  }

  public String getTableName()
  {
    return _tableName;
  }

  public String getTempTableName()
  {
    return _tempTableName;
  }

  public String getPredicate()
  {
    return _predicate;
  }


}

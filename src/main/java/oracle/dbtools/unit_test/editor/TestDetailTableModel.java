/*
 * Table model for a test implementation's parameter grid. Each row is a DetailTableObject that
 * pairs argument metadata (getArg: name, data type, IN/OUT direction) with the implementation's
 * values (getParm). The six fixed columns show parameter, datatype and direction read-only, then
 * input, expected output and a test-output flag. Whether a cell is editable depends on the
 * table-wide flag, datatype support, argument direction and the dynamic flag. Edits are written
 * into the UtTestImplArgs and a cell update is fired.
 */
package oracle.dbtools.unit_test.editor;

import java.util.ArrayList;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import oracle.dbtools.unit_test.testObjects.DetailTableObject;
import oracle.dbtools.unit_test.testObjects.UtTestImplArgs;

//test details extends abstract model
class TestDetailTableModel extends AbstractTableModel
{
	  private static final long serialVersionUID = 1L;

	  /**
	   * Column indexes; the constructor creates exactly six headers to match them.
	   */
	  public static final int	PARAMETER 	= 0;
	  public static final int	DATATYPE 	= 1;
	  public static final int	TYPE 		= 2;
	  public static final int	INVAL 		= 3;
	  public static final int	OUTVAL 		= 4;
	  public static final int	TEST_OUTVAL = 5;

	  /**
	   * Headers start as empty strings and are filled through setColumn; getColumnName uses
	   * toString, so any non-null object serves.
	   */
	  protected ArrayList<Object> columnNames = new ArrayList<Object>();
	  protected Vector<DetailTableObject> dataVector;
	  /**
	   * When true, the expected-output column cannot be edited.
	   */
	  protected boolean isDynamic;
	  private boolean _tableEditable;

	  public TestDetailTableModel()
	  {
	    //set the correct number of columns
	    for(int i = 0; i < 6; ++i){
	      columnNames.add("");
	    }
	    //set the default values
	    dataVector = new Vector<DetailTableObject>();
	    isDynamic = false;
	  }

	  @Override
	  public Class getColumnClass(int column)
	  {
	    // The column class comes from the runtime class of row 0's value, and String is used when
	    // that value is null. For example, TEST_OUTVAL yields a Boolean, so JTable's checkbox
	    // renderer applies.
	    if(getValueAt(0, column) != null) {
	      return getValueAt(0, column).getClass();
	    }
	    else {
		  //return string class
	      return String.class;
	    }
	  }

	  public void setColumn( int column, Object value )
	  {
	    // Column must be in 0..5, the range built by the constructor.
	    columnNames.set( column, value );
	  }

	  @Override
	  public String getColumnName(int column)
	  {
	    return columnNames.get(column).toString();
	  }

	  @Override
	  public int getColumnCount()
	  {
	    return columnNames.size();
	  }

	  public DetailTableObject getRow( int row )
	  {
	    return dataVector.get(row);
	  }

	  @Override
	  public int getRowCount()
	  { return dataVector.size(); }

	  public void addRow( DetailTableObject object )
	  {
	    dataVector.add( object );
	  }

	  public void clear()
	  {
	    // Swaps in a new empty vector; this method fires no table event itself.
	    dataVector = new Vector<DetailTableObject>();
	  }

	  void setTableEditable(boolean editable)
	  {
	    _tableEditable = editable;
	  }

	  private boolean isTableEditable()
	  {
	    return _tableEditable;
	  }

	  boolean isDataValueColumn(int column)
	  {
	    // INVAL and OUTVAL are the two columns holding actual argument data values.
	    return ((INVAL == column) || (OUTVAL == column));
	  }

	  public void setDynamic(boolean dynamic)
	  {
	    isDynamic = dynamic;
	  }

	  public boolean isDynamic()
	  {
	    return isDynamic;
	  }

	  @Override
	  public boolean isCellEditable(int row, int column)
	  {
	    // Rules: INVAL is editable for IN or IN/OUT, OUTVAL for OUT or IN/OUT when not dynamic,
	    // and TEST_OUTVAL for OUT or IN/OUT. Unsupported datatypes and other columns are never
	    // editable. An IN/OUT argument with isDynamic true gives INVAL true, OUTVAL false,
	    // TEST_OUTVAL true.
	    boolean ret = false;

	    if(!isTableEditable())
	    {
	      ret = false;
	    }
	    else
	    if ( (TEST_OUTVAL == column) || isDataValueColumn(column))
	    {
	      DetailTableObject rowObj = getRow(row);
	      if (null != rowObj && rowObj.getParm().getDataType().isSupported())
	      {
		    String ioType = rowObj.getArg().get_in_out();
	        // For an OUT argument in the INVAL column this test fails, and the branch below
	        // matches OUT but neither inner column check, so the cell stays false.
	        if ((INVAL == column) && (("IN".equals(ioType)) || ("IN/OUT".equals(ioType))))
	        {
	          ret = true;
	        }
	        else
	        if (("OUT".equals(ioType)) || ("IN/OUT".equals(ioType)))
	        {
	          if (OUTVAL == column)
	          {
                ret = !isDynamic;
	          }
	          else
	          if (TEST_OUTVAL == column)
	          {
	            ret = true;
	          }
	        }
	      }
	    }
	    return ret;
	  }

	  @Override
	  public void setValueAt(Object val, int row, int column)
	  {
	    UtTestImplArgs parm = dataVector.get(row).getParm();
	    if (TEST_OUTVAL == column)
	    {
	      // Values for this column must be Booleans.
	      parm.setTestOutVal(((Boolean)val).booleanValue());
	      this.fireTableCellUpdated(row, column);
	      return;
	    }
	
	    if ((INVAL == column) || (OUTVAL == column))
	    {
	      switch (column)
	      {
	        case INVAL:
	          // Writes and fires only when equalsInput reports a change, so re-committing the same
	          // value raises no event.
	          if (!parm.equalsInput(val))
	          {
	            parm.setInput(val);
	            this.fireTableCellUpdated(row, column);
	          }
	          break;
	        case OUTVAL:
	          // Output side uses equalsReturn and setResult, mirroring the input case; other
	          // columns are ignored.
	          if (!parm.equalsReturn(val))
	          {
	              parm.setResult(val);
	              this.fireTableCellUpdated(row, column);
	          }
	          break;
	      }
	    }
	  }

	  @Override
	  public Object getValueAt(int row, int column)
	  {
		DetailTableObject obj = dataVector.get(row);
	
	    switch(column)
	    {
	      case PARAMETER:
	        // A null argument name marks the function's return value, shown as "<RETURN>".
	        if (obj.getArg().get_argument_name() !=null){
	    	  return obj.getArg().get_argument_name();
	        }else{
	          return "<RETURN>";
	        }
	      case DATATYPE:
            return obj.getArg().getDataTypeString();
	      case TYPE:
            return obj.getArg().get_in_out();
	      case INVAL:
	        // Input is shown only for IN or IN/OUT arguments; unsupported datatypes show a
	        // localized message, and every other direction shows an empty string.
	        if (obj.getArg().get_in_out().equals("IN") || obj.getArg().get_in_out().equals("IN/OUT"))
	        {
	          if (obj.getParm().getDataType().isSupported())
	          {
                return obj.getParm().getInput();
	          }
	          else
	          {
	            return UiArb.getString("BAD_DATATYPE");
	          }
	        }
	        else
	        {
	    	  return new String("");
	        }
	      case OUTVAL:
	        if (obj.getArg().get_in_out().equals("OUT") || obj.getArg().get_in_out().equals("IN/OUT"))
	        {
	          if (obj.getParm().getDataType().isSupported())
	          {
	        	return obj.getParm().getResult();
	          }
	          else
	          {
	            return UiArb.getString("BAD_DATATYPE");
	          }
	        }
	        else
	        {
	          return new String("");
	        }
	      case TEST_OUTVAL:

	        if (obj.getParm().getDataType().isSupported() && obj.getArg().get_in_out().equals("OUT")
	            || obj.getArg().get_in_out().equals("IN/OUT"))
	        {
		      return obj.getParm().getTestOutVal();
	        }
	        // Boolean false keeps this column's values Booleans, so the checkbox renderer still
	        // applies.
	        return false;
	    }
	    // Columns outside 0..5 yield a fresh plain Object.
	    return new Object();
	  }

	  public UtTestImplArgs.ValueSelector getValueSelector(int column)
	  {
	    // Only INVAL maps to the input selector; every other column maps to result.
	    return ((column == INVAL) ? UtTestImplArgs.ValueSelector.input : UtTestImplArgs.ValueSelector.result);
	  }
}

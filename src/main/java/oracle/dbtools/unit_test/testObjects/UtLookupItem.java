/*
 * Plain holder for one lookup value: its category id, its datatype as a string and as an id, a
 * value id, a data id and the typed DataValue. Only getId has logic; every other member gets or
 * sets a field.
 */
package oracle.dbtools.unit_test.testObjects;

import java.util.UUID;

import oracle.dbtools.raptor.datatypes.DataValue;

/**
 * Class that represents a lookup value.
 */
public class UtLookupItem {
	
	private String _catagory_id;
	private String _datatype_string;
	private String _datatype_id;
	private String _value_id;
	private String _data_id;
	private DataValue _value;
	
	public UtLookupItem(final String catagoryId, final String datatypeString, final String datatypeId,
			final String valueId, final String dataId, final DataValue value) {
		_catagory_id = catagoryId;
		_datatype_string = datatypeString;
		_datatype_id = datatypeId;
		_value_id = valueId;
		_data_id = dataId;
		_value = value;
	}
	
	public String getCatagoryId() {
		return _catagory_id;
	}
	
	public void setCatagoryId(String catagoryId) {
		_catagory_id = catagoryId;
	}
	
	public String getDataTypeString() {
		return _datatype_string;
	}
	
	public void setDataTypeString(String datatypeString) {
		_datatype_string = datatypeString;
	}
	
	public String getDataTypeId() {
		return _datatype_id;
	}
	
	public void setDataTypeId(String datatypeId) {
		_datatype_id = datatypeId;
	}
	
	/**
	 * With no value id set, each call returns a new random UUID without storing it. Two calls
	 * therefore give different ids until setId is called.
	 */
	public String getId() {
		if (null != _value_id) {
			return _value_id;
		}
		return UUID.randomUUID().toString();
	}
	
	public void setId(String valueId) {
		_value_id = valueId;
	}
	
	public String getDataId() {
		return _data_id;
	}
	
	public void setDataId(String dataId) {
		_data_id = dataId;
	}
	
	public DataValue getValue() {
		return _value;
	}
	
	public void setValue(DataValue value) {
		_value = value;
	}
}

package oracle.dbtools.unit_test;

import oracle.dbtools.raptor.datatypes.RaptorDataTypeFactory;

/**
 * Customized datatype factory for creating data type instance
 *
 */
public class UtDataTypeFactory extends RaptorDataTypeFactory
{
	/**
	 * Lazily created singleton, guarded by the synchronized getInstance.
	 */
	private static UtDataTypeFactory instance = null;

	/**
	 * create an instance of the factory for custom datatypes
	 *
	 */
	protected UtDataTypeFactory()
	{

	}

	/**
	 * Synchronized so concurrent first calls share one instance.
	 */
	public static synchronized UtDataTypeFactory getInstance()
	{
		if (instance == null)
		{
			instance = new UtDataTypeFactory();
		}
		return instance;
	}

}

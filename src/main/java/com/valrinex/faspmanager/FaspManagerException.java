package com.valrinex.faspmanager;

/**
 * Base class for FASPManager exceptions
 */
public abstract class FaspManagerException extends Exception
{
	/**
	 * Serialization version for this exception type; changing it breaks deserializing instances
	 * written with the old value.
	 */
	private static final long serialVersionUID = 3549153729363738614L;

	/**
	 * FaspManagerException default constructor
	 */
	FaspManagerException()
	{
		// Abstract and package-private: only subclasses in this package can be created and thrown.
		super();
	}

	/**
	 * Constructor with custom error message
	 * @param msg
	 */
	FaspManagerException(final String msg)
	{
		super(msg);
	}

	/**
	 * Constructor with custom error message and cause
	 * @param msg
	 * @param cause
	 */
	FaspManagerException(final String msg, final Throwable cause)
	{
		super(msg, cause);
	}

	/**
	 * Constructor with Throwable
	 * @param cause
	 */
	FaspManagerException(final Throwable cause)
	{
		super(cause);
	}
}

package com.valrinex.faspmanager;

/**
 * Exception controlling a transfer session.
 */
public class ControlException extends FaspManagerException
{
	/**
	 * Serialization version for this exception type; changing it breaks deserializing instances
	 * written with the old value.
	 */
	private static final long serialVersionUID = 8404006596540855828L;

	/**
	 * ControlException default Constructor
	 */
	ControlException()
	{
		// Package-private constructors: only classes in this package raise control errors.
		super();
	}

	/**
	 * Constructor that has custom error message
	 * @param msg
	 */
	ControlException(final String msg)
	{
		super(msg);
	}

	/**
	 * Constructor that has custom error message and cause
	 * @param msg
	 * @param cause
	 */
	ControlException(final String msg, final Throwable cause)
	{
		super(msg, cause);
	}

	/**
	 * Constructor that has Throwable
	 * @param cause
	 */
	ControlException(final Throwable cause)
	{
		super(cause);
	}
}

/*
 * Gives each encryption choice a display text, a value used in management messages and an ascp
 * command-line option; fromMgmtValue maps a management value back to its constant.
 */
package com.valrinex.faspmanager;

/**
 * Encryption for a
 * {@link com.valrinex.faspmanager.TransferOrder transfer order}
 */
public enum Encryption
{
	/** AES-128 encryption */
	AES128("AES-128", "Yes", ""),
	/** No encryption */
	NONE("Off", "No", "-T");

	/** Default encryption (NONE) */
	public static final Encryption DEFAULT = NONE;

	final String commandLineOption;
	private final String description;
	final String mgmtValue;

	static Encryption fromMgmtValue(final String mgmtValue)
	{
		// Linear scan comparing with equals, so a null argument matches no constant.
		for (final Encryption encryption : values()) {
			if (encryption.mgmtValue.equals(mgmtValue)) {
				return encryption;
			}
		}
		// An unknown value fails here only with assertions enabled; otherwise NONE is returned.
		assert false : mgmtValue;
		return DEFAULT;
	}

	private Encryption(final String description, final String mgmtValue, final String commandLineOption)
	{
		this.description = description;
		this.mgmtValue = mgmtValue;
		this.commandLineOption = commandLineOption;
	}

	@Override
	public String toString()
	{
		return description;
	}
}

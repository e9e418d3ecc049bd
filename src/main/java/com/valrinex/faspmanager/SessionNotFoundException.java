/*
 * Exception whose package-private constructors only forward an optional message and cause to
 * FaspManagerException, so only classes in this package can create it.
 */
package com.valrinex.faspmanager;

public class SessionNotFoundException extends FaspManagerException {

	private static final long serialVersionUID = 5910679204210471323L;

	SessionNotFoundException() {
		super();
	}

	SessionNotFoundException(String message) {
		super(message);
	}

	SessionNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	SessionNotFoundException(Throwable cause) {
		super(cause);
	}
}

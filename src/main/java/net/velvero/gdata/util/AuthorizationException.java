/*
 * Unchecked error that Authorizator.authorize throws when no stored credentials exist.
 */
package net.velvero.gdata.util;

public class AuthorizationException extends RuntimeException {
	
	private static final long serialVersionUID = 7033072836891681176L;

	public AuthorizationException() {
	}

	public AuthorizationException(String message) {
		super(message);
	}
}

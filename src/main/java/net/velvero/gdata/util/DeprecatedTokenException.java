/*
 * Checked exception meaning the access token is missing or expired and needs refreshing.
 */
package net.velvero.gdata.util;

public class DeprecatedTokenException extends Exception {
	
	private static final long serialVersionUID = 7033072836891681176L;

	public DeprecatedTokenException() {
	}

	public DeprecatedTokenException(String message) {
		super(message);
	}

	
}

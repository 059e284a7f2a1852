/*
 * Holds one timestamp, which stays -1 until a caller sets it.
 */
package net.velvero.ui;

public class Event {
	public long timestamp = -1;
}

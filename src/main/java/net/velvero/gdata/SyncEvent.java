/*
 * Event raised during synchronization, carrying its kind, an optional typed payload, a message and
 * a progress value; all are public fields set after construction.
 */
package net.velvero.gdata;

import java.util.EventObject;

public class SyncEvent<T> extends EventObject {
    private static final long serialVersionUID = 4075020210096850212L;

    public static enum EventType {
        INFO, REMOTE_DELETED, LOCAL_DELETED, REMOTE_INSERTED, LOCAL_INSERTED, REMOTE_UPDATED, LOCAL_UPDATED, START, FINISH, ERROR
    };
    
    public EventType type;
    
    public T data = null;
    
    public String message = null;
    
    public float progress = 0;

	public SyncEvent(EventType type, Object source) {
		super(source);
		this.type = type;
	}
	
	/**
	 * Returns the payload's toString text, or null when none is set.
	 */
	public String getData(){
		return data != null ? data.toString() : null;
	}
}

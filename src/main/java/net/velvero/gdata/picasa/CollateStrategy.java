/*
 * Conflict handler with exactly the behaviour it inherits from MergeStrategy.
 */
package net.velvero.gdata.picasa;

public class CollateStrategy extends MergeStrategy {

	public CollateStrategy(long lastSyncTime) {
		super(lastSyncTime);
	}


}

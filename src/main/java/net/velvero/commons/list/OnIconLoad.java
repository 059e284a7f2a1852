/*
 * Callback reporting whether an entity's icon loaded or failed.
 */
package net.velvero.commons.list;

public interface OnIconLoad {
  public void OnLoad(Entity entity);  
  public void OnFail(Entity entity);
}

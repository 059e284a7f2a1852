/*
 * Returns display text for one of three levels: title, parent or root.
 */
package net.velvero.commons.music;

public interface Displayable {
  public String getDisplay(Level level);
  public enum Level {
    Title,
    Parent,
    Root    
  }
}

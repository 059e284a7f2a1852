/*
 * Exposes the title, artist and album names of an item.
 */
package net.velvero.commons.music;

public interface Named {
  public String getTitle();
  public String getArtist();
  public String getAlbum();
}

/*
 * Exposes the provider, artist and album names, and builds artist and album URLs from a given base
 * URL.
 */
package net.velvero.commons.music;

/**
 * Provides information for downloading album
 */
public interface Downloadable {
  public String getProvider();
  public String getArtist();
  public String getAlbum();
  public String getArtistUrl(String baseUrl);
  public String getAlbumUrl(String baseUrl);
}

/*
 * Groups constants for finding audio content. Device aliases the platform MediaStore URIs for
 * audio, artists and albums on external and internal storage. Google holds content URIs and album
 * column names for the Google music content provider.
 */
package net.velvero.commons.music;

import android.net.Uri;

public final class Audio {

  public static final class Device {

      /**
       * These fields are assigned straight from MediaStore, so they hold the same Uri objects as
       * the platform constants.
       */
      public static final Uri  EXTERNAL_CONTENT_URI          = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
      public static final Uri  INTERNAL_CONTENT_URI          = android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI;

      /**
       * The artist and album URIs are taken from MediaStore in the same way, with one for each
       * storage volume.
       */
      public static final class Artists {
          public static final Uri  EXTERNAL_CONTENT_URI          = android.provider.MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
          public static final Uri  INTERNAL_CONTENT_URI          = android.provider.MediaStore.Audio.Artists.INTERNAL_CONTENT_URI;
      }

      public static final class Albums {
          public static final Uri  EXTERNAL_CONTENT_URI          = android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
          public static final Uri  INTERNAL_CONTENT_URI          = android.provider.MediaStore.Audio.Albums.INTERNAL_CONTENT_URI;
      }      
  }
  
  public static final class Google {
     
      /**
       * Google music album provider
       */
      public static final class Albums {        
          /**
           * Each Google URI is parsed once, when the class loads. This path ends in the singular
           * "album", while the artists path is plural.
           */
          public static final Uri  CONTENT_URI          = Uri.parse("content://com.google.android.music.MusicContent/album");
          
          /**
           * These are column names for reading rows returned through the album URI above.
           */
          public static final class Columns {
              public static final String ALBUM            = "album_name";    
              public static final String ARTIST           = "album_artist";
          }   
      }
      
      /**
       * Google music artist provider
       */      
      public static final class Artists {        
        public static final Uri  CONTENT_URI          = Uri.parse("content://com.google.android.music.MusicContent/artists"); 
      }
      
      /**
       * The audio URI sits directly on Google rather than in a nested class.
       */
      public static final Uri  CONTENT_URI          = Uri.parse("content://com.google.android.music.MusicContent/audio"); 
  }
  
  /** Toggle play/pause */
  public static final String ACTION_TOGGLE = "net.velvero.music.service.pause";

  /** Stop playback */
  public static final String ACTION_STOP = "net.velvero.music.service.stop";

  /** Start play */
  public static final String ACTION_PLAY = "net.velvero.music.service.play";

  /** Transmitted when the play state changes */
  public static final String ACTION_PLAYSTATECHANGED = "com.velvero.music.playstatechanged";

  /** Transmitted when the track metadata changes */
  public static final String ACTION_METACHANGED = "com.velvero.music.metachanged";

  /** Transmitted when playback completes */
  public static final String ACTION_PLAYBACKCOMPLETE = "com.velvero.music.playbackcomplete";

  /** Transmitted when playback progresses */
  public static final String ACTION_PLAYBACKPROGRESS = "com.velvero.music.playbackprogress";

  /**
   * Search in the media for an item that matches the given parameters
   */
  public static final String ACTION_SEARCH = "net.velvero.music.service.search_media";
}

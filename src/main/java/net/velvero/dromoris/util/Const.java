/*
 * Gives each kind of activity request its own integer code, numbered 1 to 13 with no repeats, so
 * callers can tell the requests apart.
 */
package net.velvero.dromoris.util;

/** Activity request codes */
public class Const
{
  public static final int request_view_images = 1;
  public static final int request_view_memo = 2;
  public static final int request_view_memos = 3;
  public static final int request_edit_memo = 4;
  public static final int request_command = 5;
  public static final int request_delete_memo = 6;
  public static final int request_view_map = 7;
  public static final int request_reply_comment = 8;
  public static final int request_audio_list = 9;
  public static final int request_login = 10;
  public static final int request_filter_activity = 11;
  public static final int request_view_flow = 12;
  /**
   * A new code should take the next free number, 14, because two equal codes could not be told
   * apart.
   */
  public static final int request_select_track = 13;
}

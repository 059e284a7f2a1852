/*
 * Holds one public, changeable URL string for other code to share.
 */
package net.velvero.ui;

public class Namespace {
  public static String URL = "http://schemas.velvero.net/apk/res/android/ui";

}

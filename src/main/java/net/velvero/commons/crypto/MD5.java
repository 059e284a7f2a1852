/*
 * Hashes a string with MessageDigest, using MD5 unless another algorithm name is given, and
 * returns the digest as lowercase hex. makeHash writes each byte with no padding, while
 * makeNormalizedHash pads each byte to two digits. The one-argument overloads pass a null
 * algorithm, which selects MD5.
 */
package net.velvero.commons.crypto;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.velvero.util.Util;

public class MD5 {

  public static final String MD5 = "MD5";
  
  public static final String makeHash(String val) {
    return makeHash(val, null);
  }

  public static final String makeHash(String val, String usedAlgorithm) {
    String result = val;
    // A null or empty input is returned unchanged, without being hashed.
    if (val != null && !"".equals(val)) {
      try {
        // A null or empty algorithm name falls back to MD5.
        MessageDigest digest = MessageDigest.getInstance(TextUtils.isEmpty(usedAlgorithm) ? MD5: usedAlgorithm);
        // getBytes() uses the platform default charset, so the same text can hash differently
        // under another charset.
        digest.update(val.getBytes());
        byte[] messageDigest = digest.digest();
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < messageDigest.length; i++)
          hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
        result = hexString.toString();
      }
      catch (NoSuchAlgorithmException e) {
        Util.error(usedAlgorithm + " is not provided", e);
        // If the algorithm is unknown, the error is logged and null is returned.
        result = null;
      }
    }
    return result;
  }
  
  public static final String makeNormalizedHash(String val) {
    return makeNormalizedHash(val, null);
  }
  
  public static final String makeNormalizedHash(String val, String usedAlgorithm) {
    String result = val;
    if (val != null && !"".equals(val)) {
      try {        
        MessageDigest digest = MessageDigest.getInstance(TextUtils.isEmpty(usedAlgorithm) ? MD5: usedAlgorithm);
        digest.update(val.getBytes());
        byte[] messageDigest = digest.digest();
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < messageDigest.length; i++) {
          String hex = Integer.toHexString(0xFF & messageDigest[i]);
          // Pads to two digits, so 0x0A gives "0a" and an MD5 result is always 32 characters.
          if (hex.length() < 2)
            hex = "0" + hex;
          hexString.append(hex);
        }
        result = hexString.toString();
      }
      catch (NoSuchAlgorithmException e) {
        Util.error(usedAlgorithm + " is not provided", e);
        result = null;
      }
    }
    return result;
  }
}

/*
 * Lets an android.location.Address be stored as text: the wrapper writes chosen Address fields by
 * hand during Java serialization, and marshall and unmarshallAddress turn that stream into a
 * string via Encoder and back. It also keeps two shared placeholder addresses, one for "no
 * address" and one for "resolving". These are marked by boolean "empty" and "update" extras that
 * isEmpty and isUpdate read. The remaining static helpers format addresses, parse comma-separated
 * address and coordinate text, and compare locations by plain distance in degrees.
 */
package net.velvero.dromoris.util;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.velvero.dromoris.R;
import net.velvero.util.Encoder;
import net.velvero.util.IO;
import net.velvero.util.Util;

public class AddressHelper implements Serializable
{
  /**
   * Changing this value makes strings written by marshall under the old value unreadable by
   * unmarshallAddress.
   */
  private static final long serialVersionUID = -3824322064130357056L;
  /**
   * An address whose first line equals this text counts as disabled, and both isEmpty overloads
   * treat it as empty.
   */
  public static final String PROVIDER_DISABLED = "disabled";

  /**
   * Shared by all callers; getUpdatingList refills it with the updating placeholder whenever it is
   * null or empty.
   */
  public static transient List<Address> updatingList = new ArrayList<Address>();
  public static transient Address emptyAddress, updatingAddress;

  private transient Address address;

  public AddressHelper(Address address)
  {
    this.address = address;
  }

  /**
   * Field order must match readObject exactly: locale, line count, lines, six text fields, then a
   * presence flag plus value for latitude and for longitude. Extras and other Address fields are
   * not written, so the placeholder flags do not survive a round trip.
   */
  @SuppressWarnings("deprecation")
  private void writeObject(ObjectOutputStream out) throws IOException
  {
    out.writeObject(address.getLocale());
    // With no lines getMaxAddressLineIndex gives -1, the loop is skipped, and readObject reads -1
    // back and adds none.
    int maxLine = address.getMaxAddressLineIndex();
    out.writeInt(maxLine);
    for (int i = 0; i <= maxLine; i++)
      out.writeObject(address.getAddressLine(i));

    out.writeObject(address.getCountryCode());
    out.writeObject(address.getCountryName());
    out.writeObject(address.getAdminArea());
    out.writeObject(address.getFeatureName());
    out.writeObject(address.getLocality());
    out.writeObject(address.getPostalCode());
    out.writeBoolean(address.hasLatitude());
    // Latitude is boxed to Double to pass through writeObject; readObject casts it back.
    if (address.hasLatitude())
      out.writeObject(address.getLatitude());

    out.writeBoolean(address.hasLongitude());
    if (address.hasLongitude())
      out.writeObject(address.getLongitude());
  }

  @SuppressWarnings("deprecation")
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    address = new Address((Locale) in.readObject());
    int maxLine = in.readInt();
    for (int i = 0; i <= maxLine; i++)
      address.setAddressLine(i, in.readObject().toString());

    address.setCountryCode((String) in.readObject());
    address.setCountryName((String) in.readObject());
    address.setAdminArea((String) in.readObject());
    address.setFeatureName((String) in.readObject());
    address.setLocality((String) in.readObject());
    address.setPostalCode((String) in.readObject());
    // The flag keeps an unset coordinate unset instead of restoring it as 0.
    boolean hasL = in.readBoolean();
    if (hasL)
      address.setLatitude((Double) in.readObject());
    hasL = in.readBoolean();
    if (hasL)
      address.setLongitude((Double) in.readObject());
  }

  public static final String marshall(Address address) throws IOException
  {
    AddressHelper helper = new AddressHelper(address);
    // Save address
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(baos);
    oos.writeObject(helper);
    // Closing before toByteArray pushes the object stream's buffered bytes into baos.
    IO.close(oos);
    return Encoder.toHex(baos.toByteArray());
  }

  public static final Address unmarshallAddress(String address) throws StreamCorruptedException, IOException, ClassNotFoundException
  {
    // Read address
    ByteArrayInputStream bais = new ByteArrayInputStream(Encoder.toByte(address));
    ObjectInputStream ois = new ObjectInputStream(bais);
    // A stream holding any other object type makes this cast throw ClassCastException.
    AddressHelper helper = (AddressHelper) ois.readObject();
    return helper.address;
  }

  /**
   * Built once under the class lock; the locale and strings from the first call stay for the
   * process, even if the default locale changes later.
   */
  public static final Address getEmptyAddress(Context ctx)
  {
    if (emptyAddress == null)
      synchronized (AddressHelper.class)
      {
        if (emptyAddress == null)
        {
          Locale locale = Locale.getDefault();
          emptyAddress = new Address(locale);
          emptyAddress.setCountryCode(locale.getCountry());
          emptyAddress.setLocality(ctx.getString(R.string.txt_no_address));
          emptyAddress.setAddressLine(0, ctx.getString(R.string.txt_update_location));
          emptyAddress.setExtras(new Bundle());
          // This flag is what isEmpty(Address) checks.
          emptyAddress.getExtras().putBoolean("empty", true);
        }
      }
    return emptyAddress;
  }

  public static final Address getUpdatingAddress(Context ctx)
  {
    if (updatingAddress == null)
      synchronized (AddressHelper.class)
      {
        if (updatingAddress == null)
        {
          Locale locale = Locale.getDefault();
          updatingAddress = new Address(locale);
          updatingAddress.setCountryCode(locale.getCountry());
          updatingAddress.setLocality(ctx.getString(R.string.resolving_progress));
          updatingAddress.setAddressLine(0, ctx.getString(R.string.attempt_to_fix_addresses));
          Bundle data = new Bundle();
          data.putBoolean("empty", true);
          data.putBoolean("update", true);
          // Both flags are set, so this placeholder counts as empty and as updating.
          updatingAddress.setExtras(data);
        }
      }
    return updatingAddress;
  }

  /**
   * Returns the shared list itself, not a copy, so a caller's changes are seen by all others.
   */
  public static final List<Address> getUpdatingList(Context ctx)
  {
    // Empty address for 'address in updating' purpose
    synchronized (AddressHelper.class)
    {
      if (updatingList == null)
        updatingList = new ArrayList<Address>();
      if (updatingList.size() == 0)
        updatingList.add(AddressHelper.getUpdatingAddress(ctx));
    }
    return updatingList;
  }

  public static boolean isEmpty(String address)
  {
    // True for null, "" or the disabled marker.
    return TextUtils.isEmpty(address) || TextUtils.equals(PROVIDER_DISABLED, address);
  }

  public static boolean isDisabled(Address address)
  {
    return address != null ? TextUtils.equals(AddressHelper.PROVIDER_DISABLED, address.getAddressLine(0)) : false;
  }

  /**
   * Null and disabled addresses are empty; any other is empty only if its extras hold "empty" =
   * true, so an address without extras is not empty.
   */
  public static boolean isEmpty(Address address)
  {
    boolean empty = false;
    if (address != null && !TextUtils.equals(AddressHelper.PROVIDER_DISABLED, address.getAddressLine(0)))
    {
      Bundle data = address.getExtras();
      if (data != null)
        empty = data.containsKey("empty") && data.getBoolean("empty") ? true : false;
    }
    else
    {
      empty = true;
    }
    return empty;
  }

  public static boolean isUpdate(Address address)
  {
    // Null, missing extras or a missing "update" key all give false.
    boolean update = false;
    if (address != null)
    {
      Bundle data = address.getExtras();
      if (data != null)
        update = data.containsKey("update") && data.getBoolean("update") ? true : false;
    }
    return update;
  }

  /**
   * Joins the first three address lines with ", ", dropping null ones: "Main St 1", null,
   * "Springfield" gives "Main St 1, Springfield". A null first line leaves a leading ", ". Null,
   * empty or disabled addresses give errorMessage.
   */
  public static final String buildAddressString(Address address, String errorMessage)
  {
    String format = errorMessage;
    if (address != null && !isEmpty(address))
    {
      String l1, l2, l3;
      l1 = address.getAddressLine(0);
      l2 = address.getAddressLine(1);
      l3 = address.getAddressLine(2);
      format = (l1 == null ? "" : l1) + (l2 == null ? "" : (", " + l2)) + (l3 == null ? "" : (", " + l3));
    }
    return format;
  }

  public static Address parse(String string)
  {
    Address address = new Address(Locale.getDefault());
    String[] elements = string.split(",");
    if (elements.length > 0)
      address.setAddressLine(0, elements[0].trim());
    if (elements.length > 1)
    {
      elements[1] = elements[1].trim();
      address.setAddressLine(1, elements[1]);
      int i = elements[1].indexOf(" ");
      if (i > 0)
      {
        try
        {
          // Example: "01234 Springfield" gives postal code "1234", since the digits go through
          // Integer.parseInt, and locality "Springfield". A non-numeric prefix leaves the postal
          // code unset, but the locality is still set.
          address.setPostalCode(String.valueOf(Integer.parseInt(elements[1].substring(0, i))));
        }
        catch (Exception ex)
        {
        }
        try
        {
          address.setLocality(elements[1].substring(i + 1));
        }
        catch (Exception ex)
        {
        }
      }
    }
    if (elements.length > 3)
    {
      address.setAdminArea(elements[2]);
      address.setCountryName(elements[3]);
    }
    else if (elements.length > 2)
    {
      address.setCountryName(elements[2]);
    }
    return address;
  }

  /**
   * Returns two nulls for null text or fewer than two parts. On success it returns three values,
   * the third an altitude only with exactly three parts, else null. A logged parse error gives
   * three nulls. Example: "48.1, 11.5" splits on the comma into {48.1, 11.5, null}.
   */
  public static Double[] parseLocation(String coordinates)
  {
    Double[] dcoords;
    if (coordinates != null)
    {
      coordinates = coordinates.trim().replace("[\\s]*[\n,;][\\s]+", ",");
      String[] coords = coordinates.split("\n|,|;");
      if (coords.length < 2)
        dcoords = new Double[2];
      else
        try
        {
          dcoords = new Double[3];
          dcoords[0] = Double.parseDouble(coords[0].trim());
          dcoords[1] = Double.parseDouble(coords[1].trim());
          dcoords[2] = coords.length == 3 ? Double.parseDouble(coords[2].trim()) : null;
        }
        catch (Exception ex)
        {
          Util.error(ex, "dromoris", "Error parsing location %s", Arrays.toString(coords));
          dcoords = new Double[3];
        }
    }
    else
    {
      dcoords = new Double[2];
    }
    return dcoords;
  }

  /**
   * Text with two or more parts wins, and a parse error there returns null without trying lat and
   * lng. Null text or fewer parts falls back to the microdegree values, and alt is used only on
   * that fallback.
   */
  public static Location parseLocation(String coordinates, Integer lat, Integer lng, Double alt)
  {
    Location location;
    if (coordinates != null)
    {
      // Remove all whitespaces
      coordinates = coordinates.trim().replace("[\\s]*[\n,;][\\s]+", ",");
      // Split to string by known delimiters
      String[] coords = coordinates.split("\n|,|;");
      if (coords.length >= 2)
        try
        {
          location = new Location("gps");
          location.setLatitude(Double.parseDouble(coords[0].trim()));
          location.setLongitude(Double.parseDouble(coords[1].trim()));
          if (coords.length == 3)
            location.setAltitude(Double.parseDouble(coords[2].trim()));
          return location;
        }
        catch (Exception ex)
        {
          Util.error(ex, "dromoris", "Error parsing location %s", Arrays.toString(coords));
          return null;
        }
    }
    // Fall back to microdegree coordinates
    if (lat != null && lng != null)
    {
      location = new Location("gps");
      // Microdegrees: lat 48137000 gives 48.137 degrees.
      location.setLatitude(lat * 1E-6);
      location.setLongitude(lng * 1E-6);
      if (alt != null)
        location.setAltitude(alt);
    }
    else
    {
      location = null;
    }
    return location;
  }

  public static String getLocality(Address address)
  {
    return getLocality(address, "");
  }

  public static final String getLocality(Address address, String defVal)
  {
    String format = defVal;
    if (address != null)
    {
      String locality = address.getLocality();
      if (TextUtils.isEmpty(locality))
      {
        String l1, l2, l3;
        l1 = address.getAddressLine(0);
        l2 = address.getAddressLine(1);
        l3 = address.getAddressLine(2);
        if (TextUtils.isEmpty(l3) || TextUtils.isEmpty(l2))
          locality = l1 == null ? "" : l1;
        else
          locality = l2 == null ? "" : l2;
        if (TextUtils.isEmpty(locality))
          locality = defVal;
        else
          locality = locality.trim();
        address.setLocality(locality);
      }
      format = locality;
    }
    return format;
  }

  /**
   * Either location null counts as minor. Otherwise the straight-line distance in degrees, with
   * longitude not scaled by latitude, must be under 0.1: deltas 0.03 and 0.04 give 0.05, so minor.
   */
  public static boolean isMoveMinor(Location oldLocation, Location newLocation)
  {
    boolean minor;
    if (oldLocation == null || newLocation == null)
    {
      minor = oldLocation == null || newLocation == null ? true : false;
    }
    else
    {
      double deltaLat = oldLocation.getLatitude() - newLocation.getLatitude();
      double deltaLng = oldLocation.getLongitude() - newLocation.getLongitude();
      double delta = Math.sqrt(deltaLat * deltaLat + deltaLng * deltaLng);
      minor = delta < 0.1;
    }
    return minor;
  }

  /**
   * Null on either side, even on both, gives false; otherwise locations within 0.00001 degrees of
   * each other count as equal.
   */
  public static boolean equals(Location oldLocation, Location newLocation)
  {
    boolean equal;
    if (oldLocation == null || newLocation == null)
    {
      equal = false;
    }
    else
    {
      double deltaLat = oldLocation.getLatitude() - newLocation.getLatitude();
      double deltaLng = oldLocation.getLongitude() - newLocation.getLongitude();
      double delta = Math.sqrt(deltaLat * deltaLat + deltaLng * deltaLng);
      equal = delta < 0.00001;
    }
    return equal;
  }
}

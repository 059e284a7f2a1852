package net.velvero.commons.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.velvero.commons.R;
import net.velvero.commons.list.Entity;
import net.velvero.util.Encoder;
import net.velvero.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contact entity represents information about the particular contact
 */
public class Contact implements Parcelable, Entity, Serializable {

    /**
     * Fixed so serialized contacts stay readable while the field layout is unchanged; icon URI and
     * bitmap are transient and handled by readObject and writeObject.
     */
    private static final long   serialVersionUID = -3405832470408777396L;

	/**
	 * Written as the mime parameter of toUrl so a receiver can tell the link is a contact.
	 */
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/name";

    /**
     * Full name
     */
    private String              mDisplayName = null;

    /**
     * First name
     */
    private String              mFirstName = "";

    /**
     * Last name
     */
    private String              mLastName = "";

    /**
     * Middle name
     */
    private String              mMiddleName = "";

    /**
     * Contact account type
     */
    private String              mAccountType = "";

    /**
     * Contact icon URI
     */
    private transient Uri       mIconUri = null;

    /**
     * Contact icon binary data
     */
    private transient Bitmap    mIcon = null;

    /**
     * Contact ID
     */
    private long                mId;

    /**
     * Additional information holder allows adapters to store additional data in
     * the contact entity
     */
    public transient Object      tag            = null;

    // //////////////////////////////////////////////////////////////////////////////////////
    // Constructors
    // //////////////////////////////////////////////////////////////////////////////////////

    public Contact(String firstName, String lastName, String accountType,
                   Bitmap icon) {
        // Display name is left null here, so getDisplayName derives it from first and last name on
        // first use.
        this.mFirstName = firstName;
        this.mLastName = lastName;
        this.mAccountType = accountType;
        this.mIcon = icon;
    }

    public Contact(String firstName, String lastName, String accountType,
                   Uri iconUri) {
        // Only the icon URI is set; the bitmap stays null until an icon is loaded for this URI.
        this.mFirstName = firstName;
        this.mLastName = lastName;
        this.mAccountType = accountType;
        this.mIconUri = iconUri;
    }

    public Contact(Parcel parcel) {
        // Fields are restored in the order writeToParcel wrote them.
        readFromParcel(parcel);
    }

    public static Contact create(Context ctx, String firstName,
                                 String lastName, String accountType) {
        // Falls back to the bundled default drawable as the contact icon.
        return create(ctx, firstName, lastName, accountType,
                      R.drawable.android4_normal);
    }

    public static Contact create(Context ctx, String firstName,
                                 String lastName, String accountType,
                                 int iconResourceId) {
        // The resource is decoded immediately on the calling thread.
        return new Contact(firstName, lastName, accountType, BitmapFactory
                .decodeResource(ctx.getResources(), iconResourceId));
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    // Empty Property Accessors
    // //////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns display name of the contact
	 * 
	 * @return Display name, composed of first and last name if mDisplayName is
	 *         empty
	 */
	public String getDisplayName() {
		// Computed once and cached; later changes to first or last name are not reflected until
		// setDisplayName resets it. Example: first "Ann", empty last gives "Ann" after trimming,
		// and both empty gives "".
		if (mDisplayName == null) {
			mDisplayName = String.format("%s %s", getFirstNameOrEmpty(),
					getLastNameOrEmpty()).trim();
		}

		return mDisplayName;
	}

	/**
	 * Sets display name
	 * 
	 * @param displayName
	 *            Display name
	 */
	public Contact setDisplayName(String displayName) {
		// Empty or null input clears the stored name so the next getDisplayName call rebuilds it
		// from the names.
		if (TextUtils.isEmpty(displayName))
			mDisplayName = null;
		else
			mDisplayName = displayName;
		return this;
	}

    /**
     * Returns contact's middle name
     */
    public String getMiddleName() {
        return mMiddleName;
    }

    /**
     * Returns contact's middle name or empty string
     */
    public String getMiddleNameOrEmpty() {
        // Null-tolerant form used when building URLs and JSON so "null" is never written as text.
        return mMiddleName == null ? "" : mMiddleName;
    }

    /**
     * Sets contact middle name
     * 
     * @param middleName
     *            Contact's middle name value
     */
    public Contact setMiddleName(String middleName) {
        this.mMiddleName = middleName;
        return this;
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    // Informative Field Accessors
    // //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns first name of the contact
     * 
     * @return String field value
     */
    public String getFirstName() {
        return mFirstName;
    }

    /**
     * Returns contact's first name value or empty string as safe value
     * 
     * @return String field value
     */
    public String getFirstNameOrEmpty() {
        // Used for display name and serialization so a null first name becomes "" instead of
        // "null".
        return mFirstName == null ? "" : mFirstName;
    }

    /**
     * Sets first name value
     * 
     * @param firstName
     *            Contact's first name value
     */
    public Contact setFirstName(String firstName) {
        this.mFirstName = firstName;
        return this;
    }

    /**
     * Returns contact's last name
     * 
     * @return String field value
     */
    public String getLastName() {
        return this.mLastName;
    }

    /**
     * Returns contact's last name value or empty string as safe value
     * 
     * @return String field value
     */
    public String getLastNameOrEmpty() {
        // Used for display name and serialization so a null last name becomes "" instead of
        // "null".
        return mLastName == null ? "" : mLastName;
    }

    /**
     * Sets contact last name value
     * 
     * @param lastName
     *            Last name value
     */
    public Contact setLastName(String lastName) {
        this.mLastName = lastName;
        return this;
    }

    /**
     * Returns contact's account type
     * 
     * @return String field value
     */
    public String getAccountType() {
        // Never returns null, so getDetails always yields a string.
        return this.mAccountType == null ? "" : mAccountType;
    }

    /**
     * @param accountType
     *            Contact's account type value
     */
    public Contact setAccountType(String accountType) {
        this.mAccountType = accountType;
        return this;
    }

    /**
     * @return Returns contact's icon image data
     */
    @Override
    public Bitmap getIcon() {
        return this.mIcon;
    }

    /**
     * Assigns icon bitmap data to contact's complex field
     * 
     * @param icon
     *            Icon image data
     */
    public Contact setIcon(Bitmap icon) {
        this.mIcon = icon;
        return this;
    }

    /**
     * Sets icon Uri value and resets contact's icon image data
     */
    public Contact setIconUri(Uri uri) {
        // The old bitmap belongs to the previous URI, so it is dropped to keep icon and URI
        // consistent.
        this.mIcon = null;
        this.mIconUri = uri;
        return this;
    }

    /**
     * Returns reference to the contact icon value
     */
    @Override
    public Uri getIconUri() {
        return this.mIconUri;
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    // Parcelable Contract - allows to write contact object into the parcel
    // //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    // ID
    // //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Sets contact ID value from contact URI
     * 
     * @param uri
     *            Contact URI
     */
    public Contact setUri(Uri uri) {
        // Reset first so a null or unparsable URI leaves the ID at 0 rather than the previous
        // value.
        mId = 0;

        try {
            // Any parse failure, such as a URI not ending in a numeric segment, is ignored and
            // keeps the ID at 0.
            if (uri != null)
                mId = ContentUris.parseId(uri);
        } catch (Exception ex) {
        }

        return this;
    }

    /**
     * Sets contact ID
     * 
     * @param id
     *            Contact ID
     */
    public Contact setId(long id) {
        this.mId = id;
        return this;
    }

    /**
     * Returns contact ID
     * 
     * @return Contact ID or 0 when ID has not been set
     */
    public long getId() {
        return mId;
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    // Own methods and properties
    // //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public int hashCode() {
        // Uses only the three name parts, matching equals; ID, display name and account type do
        // not affect hashing.
        return (mFirstName == null ? 0 : mFirstName.hashCode())
               ^ (mLastName == null ? 0 : mLastName.hashCode())
               ^ (mMiddleName == null ? 0 : mMiddleName.hashCode());
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        // Contacts with equal first, middle and last names are equal even with different IDs; null
        // and empty strings differ under TextUtils.equals.
        if (o instanceof Contact && o != null) {
            Contact c = (Contact) o;
            result = TextUtils.equals(mFirstName, c.mFirstName)
                     && TextUtils.equals(mLastName, c.mLastName)
                     && TextUtils.equals(mMiddleName, c.mMiddleName);
        }

        return result;
    }

    @Override
    public String toString() {
        // Each non-empty name part is prefixed with "+" and parts are space-separated. Example:
        // first "Ann", last "Lee" gives "+Ann +Lee".
        StringBuffer b = new StringBuffer();

        if (!TextUtils.isEmpty(mFirstName)) {
            b.append("+").append(mFirstName);
        }

        if (!TextUtils.isEmpty(mMiddleName)) {
            if (b.length() > 0)
                b.append(" ");

            b.append("+").append(mMiddleName);
        }

        if (!TextUtils.isEmpty(mLastName)) {
            if (b.length() > 0)
                b.append(" ");

            b.append("+").append(mLastName);
        }

        return b.toString();
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    // Entity interface
    // //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String getHeader() {
        // The list header shows the display name, derived from first and last name when none was
        // set.
        return getDisplayName();
    }

    @Override
    public String getDetails() {
        // Details show the account type, or "" when it is null.
        return getAccountType();
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    // Serialization - allows to transform objects to the URI's
    // //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Transforms contact into the URI
     * 
     * @return Contact as URL
     */
    public Uri toUrl() {
        // The url parameter is always empty; every name value is URL-encoded so separators inside
        // names do not break the query. The id is written raw, 0 when unset.
        String query = String
                .format("url=%s&mime=%s&lastname=%s&middlename=%s&firstname=%s&displayname=%s&id=%s",
                        "",
                        Encoder.encodeUrlParam(Contact.CONTENT_ITEM_TYPE),
                        Encoder.encodeUrlParam(getLastNameOrEmpty()),
                        Encoder.encodeUrlParam(getMiddleNameOrEmpty()),
                        Encoder.encodeUrlParam(getFirstNameOrEmpty()),
                        Encoder.encodeUrlParam(getDisplayName()), mId);

        // The same query keys are read back by fromUrl and toJSONfromUrl; renaming one here
        // requires changing those readers.
        return Uri.parse(String.format("memoires://net.velvero.dromoris/redirect/contact?%s", query));
    }

    /**
     * Transforms URI into the contact entity
     * 
     * @param uri
     *            Contact URI
     * @return Contact entity
     */
    public static Contact fromUrl(Uri uri) {
        // Each name is decoded separately because toUrl encodes each value separately.
        String lastName = Encoder.decodeUrl(uri.getQueryParameter("lastname"));
        String middleName = Encoder.decodeUrl(uri
                .getQueryParameter("middlename"));
        String firstName = Encoder.decodeUrl(uri.getQueryParameter("firstname"));
        String displayName = Encoder.decodeUrl(uri
                .getQueryParameter("displayname"));
        
        // Account type and icon are null, those values can not be obtained from the URI
        Contact c = new Contact(firstName, lastName, null, (Uri)null);
        // The constructor has no middle name parameter, so it is set afterwards.
        c.setMiddleName(middleName);

        // Apply contact ID when it is present in the URI
        String id = uri.getQueryParameter("id");
        // A missing or empty id leaves the ID at its default of 0.
        if (!TextUtils.isEmpty(id))
            try {
                c.setId(Long.parseLong(id));
            } catch (Exception ex) {
                Util.error(ex, "Incorrect contact ID in %s", uri);
                // A non-numeric id is logged and treated as 0 so the contact is still returned.
                c.setId(0);
            }

        // Applied last; an empty display name is stored as null and later rebuilt from first and
        // last name.
        return c.setDisplayName(displayName);
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    // JSON serialization
    // //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Transforms contact to the JSON object
     * 
     * @return JSON object
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject contact = new JSONObject();
        // Names are written through the OrEmpty getters, so the JSON never holds null for them.
        contact.put("lastname", getLastNameOrEmpty());
        contact.put("middlename", getMiddleNameOrEmpty());
        contact.put("firstname", getFirstNameOrEmpty());
        // Stores the derived display name, so a round trip through fromJSON keeps it as an
        // explicit value.
        contact.put("displayname", getDisplayName());
        contact.put("id", mId);
        return contact;
    }

    /**
     * Retrieves contact from JSON object
     * 
     * @param json
     *            JSON object
     * @return Contact entity instance
     */
    public static Contact fromJSON(JSONObject json) throws JSONException {
        // optString returns "" for missing keys, so absent names become empty strings rather than
        // null.
        String lastName = json.optString("lastname");
        String firstName = json.optString("firstname");
        String displayName = json.optString("displayname");
        
        // Account type and icon are null, those values can not be obtained from the JSON object
        Contact c = new Contact(firstName, lastName, null, (Uri)null);
        
        c.setMiddleName(json.optString("middlename"));
        // optLong yields 0 when id is missing or not a number.
        c.setId(json.optLong("id"));
        
        // A missing displayname arrives as "" and is stored as null, so the name is rebuilt from
        // first and last name.
        return c.setDisplayName(displayName);
    }

    /**
     * Retrieves JSON contact object from URI
     * 
     * @param uri
     *            Contact stored as URI
     * @return JSON object
     * @throws JSONException
     */
    public static JSONObject toJSONfromUrl(Uri uri) throws JSONException {
        // Produces the same keys as toJSON straight from the URL, without building a Contact.
        String lastName = Encoder.decodeUrl(uri.getQueryParameter("lastname"));
        String middleName = Encoder.decodeUrl(uri
                .getQueryParameter("middlename"));
        String firstName = Encoder.decodeUrl(uri.getQueryParameter("firstname"));
        String displayName = Encoder.decodeUrl(uri
                .getQueryParameter("displayname"));
        String id = uri.getQueryParameter("id");

        JSONObject result = new JSONObject();
        result.put("lastname", lastName);
        result.put("middlename", middleName);
        result.put("firstname", firstName);
        result.put("displayname", displayName);
        // The id stays a string here; "0" stands in when absent, which fromJSON reads back through
        // optLong.
        result.put("id", TextUtils.isEmpty(id) ? "0" : id);

        return result;
    }

    /**
     * Retrieves all contacts represented as JSON object from the span CharSequence
     * 
     * @param s
     *            Span with URLSpans
     * @return List of contacts
     */
    public static JSONArray parseContactsToJSON(Spanned s) {
        JSONArray result = new JSONArray();

        if (s != null) {
            // Every URLSpan in the text is treated as a contact link; order follows getSpans.
            URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);

            for (int i = 0; i < spans.length; i++)
                try {
                    JSONObject contact = toJSONfromUrl(Uri
                            .parse(spans[i].getURL()));

                    // A span whose URL cannot be converted is skipped silently, so the array may
                    // be shorter than the span count.
                    result.put(contact);
                } catch (Exception ex) {
                }
        }

        return result;
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    // Parsing contacts from Spanned (CharSequence) object and Contact URI
    // //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Retrieves all contacts from span CharSequence
     * 
     * @param s
     *            Span with URLSpans
     * @return List of contacts
     */
    public static List<Contact> parseContacts(Spanned s) {
        List<Contact> result = new ArrayList<Contact>();

        if (s != null) {
            // Same scan as parseContactsToJSON, but producing Contact objects.
            URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);

            // Zero-length spans are skipped, so a link whose text was deleted no longer counts as
            // a contact.
            for (int i = 0; i < spans.length; i++)
                if (s.getSpanStart(spans[i]) != s.getSpanEnd(spans[i]))
                    try {
                        // A malformed link is dropped silently rather than failing the whole
                        // parse.
                        result.add(Contact.fromUrl(Uri.parse(spans[i].getURL())));
                    } catch (Exception ex) {
                    }
        }

        return result;
    }

    /**
     * Creates spanned text from JSON array
     * 
     * @param contacts
     *            JSON array with contact items
     * @return CharSequence
     */
    public static Spanned toSpanned(JSONArray contacts) {
        // Returns null for a null array and empty text for an empty one.
        SpannableStringBuilder sb = null;

        if (contacts != null) {
            sb = new SpannableStringBuilder();

            URLSpan span;
            Contact contact;
            int start = 0;

            try {
                for (int i = 0; i < contacts.length(); i++) {
                    // Each element goes through fromJSON, so account type and icon are not carried
                    // into the text.
                    contact = Contact.fromJSON(contacts.getJSONObject(i));

                    // The span URL carries the full contact, so parseContacts can rebuild it from
                    // the text alone.
                    span = new URLSpan(contact.toUrl().toString());
                    sb.append(contact.getDisplayName());
                    sb.setSpan(span, start, sb.length(),
                               Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // Separator ", " is added after every item except the last. Example: three
                    // contacts give "A, B, C".
                    if (contacts.length() - i > 1)
                        sb.append(", ");

                    start = sb.length() - 1;
                }
            } catch (JSONException e) {
                // A malformed element stops the loop, and the text built so far is still returned.
                Util.error("Error building text from contacts JSON array", e);
            }
        }

        return sb;
    }

    /**
     * Creates spanned text from collection of contacts
     * 
     * @param contacts
     *            Contacts list to process
     * @return CharSequence
     */
    public static Spanned toSpanned(List<Contact> contacts) {
        // Returns null for a null list and empty text for an empty list.
        SpannableStringBuilder sb = null;

        if (contacts != null) {
            sb = new SpannableStringBuilder();

            URLSpan span;
            Contact contact;
            int start = 0;

            for (int i = 0; i < contacts.size(); i++) {
                contact = contacts.get(i);

                // The link encodes names and ID but not icon or account type.
                span = new URLSpan(contact.toUrl().toString());
                sb.append(contact.getDisplayName());
                sb.setSpan(span, start, sb.length(),
                           Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Separator is added only between items, never after the last.
                if (contacts.size() - i > 1)
                    sb.append(", ");

                start = sb.length() - 1;
            }
        }

        return sb;
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    // Parceble creator
    // //////////////////////////////////////////////////////////////////////////////////////

    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        @Override
        public Contact[] newArray(int size) {
            // Required by Parcelable to create typed arrays when unparcelling.
            return new Contact[size];
        }

        @Override
        public Contact createFromParcel(Parcel source) {
            // Delegates to the parcel constructor, which reads fields in writeToParcel order.
            return new Contact(source);
        }
    };

    // //////////////////////////////////////////////////////////////////////////////////////
    // Parceble implementation
    // //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        // The read order in readFromParcel must match this write order exactly.
        destination.writeString(mFirstName);
        destination.writeString(mMiddleName);
        destination.writeString(mLastName);
        // Writes the raw field, so a null display name stays null and is derived again after
        // unparcelling.
        destination.writeString(mDisplayName);
        destination.writeString(mAccountType);
        destination.writeLong(mId);
        // writeValue tags the type, so a null URI or bitmap round-trips as null.
        destination.writeValue(mIconUri);
        destination.writeValue(mIcon);
    }
    
    public void readFromParcel(Parcel source) {
        mFirstName = source.readString();
        mMiddleName = source.readString();
        mLastName = source.readString();
        mDisplayName = source.readString();
        mAccountType = source.readString();
        mId = source.readLong();
        
        // A null class loader is passed; readValue uses it only for types needing custom loading.
        mIconUri = (Uri)source.readValue(null);
        mIcon = (Bitmap)source.readValue(null);
    }
    
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		ois.defaultReadObject();
		// Reads the extra string written after the default fields in writeObject; null means no
		// icon URI.
		String iconUri = (String)ois.readObject();
		mIconUri = iconUri == null ? null : Uri.parse(iconUri);
	}
	
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();
		// Uri is transient and written as its string form; the bitmap is never serialized.
		oos.writeObject(mIconUri == null ? null : mIconUri.toString());
	}
}

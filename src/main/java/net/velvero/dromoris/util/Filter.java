/*
 * Holds one set of search criteria and converts it between three forms: URI query parameters
 * (updateUri, extendFrom, clearFilterFrom), an SQL WHERE fragment (getQuerySelection, extendQuery)
 * and SharedPreferences entries (save, dropFilter). The criteria are comma-separated locality and
 * tag patterns, a created-time range, a numeric flow value and a contact. Each field left null or
 * empty contributes nothing in any form. The tag-joining mode is a static field, so changing it
 * alters the selection built by every instance.
 */
package net.velvero.dromoris.util;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import net.velvero.commons.contacts.Contact;
import net.velvero.util.Util;

import org.json.JSONException;

public class Filter implements Serializable {
	private static final long serialVersionUID = -6683641399749500663L;

	/**
	 * Comma-separated patterns; '*' acts as a wildcard and becomes SQL '%'.
	 */
	public String locality;
    public String tags;
    
    /**
     * from and to are exclusive bounds on the created column; to is dropped whenever from is set
     * and to is not greater, e.g. from=100, to=50 emits only created>100.
     */
    public Long from = null;
    public Long to = null;
    public Long flow = null;

    public Contact contact = null;

    public static final String MODE_AND = " AND ";
    public static final String MODE_OR = " OR ";

    /**
     * Joins tag clauses inside their parentheses: MODE_AND requires every tag, MODE_OR any of
     * them. Locality clauses are always joined with OR.
     */
    public static transient String TAG_SEARCH_MODE = MODE_AND;

    public static String KEY_QUERYLOCALITY = "locality";
    public static String KEY_QUERY_TAGS = "tags";
    public static String KEY_QUERY_FLOW = "data1";
    public static String KEY_QUERY_FROM = "from";
    public static String KEY_QUERY_TO = "to";
    
    public static String KEY_QUERY_LAST_NAME = "lastname";
    public static String KEY_QUERY_MIDDLE_NAME = "middlename";
    public static String KEY_QUERY_FIRST_NAME = "firstname";
    
    public Filter() {
        ;
    }

    public Filter(String uriQuery) {
        extendFrom(uriQuery);
    }

    /**
     * Shallow copy: the new filter shares the same Contact object.
     */
    public Filter(Filter filter) {
        locality = filter.locality;
        tags = filter.tags;
        from = filter.from;
        to = filter.to;
        flow = filter.flow;
        contact = filter.contact;
    }

    /**
     * Writes the criteria under filter.* keys, commits synchronously and returns this for
     * chaining; flow is not stored. from is also copied to filter.from.default, which is never
     * removed here. If the contact cannot be turned into JSON, neither put nor remove runs, so the
     * previously stored contact stays.
     */
    public Filter save(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("filter.address", locality);
        editor.putString("filter.tags", tags);

        if (from != null) {
            editor.putLong("filter.from", from);
            editor.putLong("filter.from.default", from);
        }
        else {
            editor.remove("filter.from");
        }

        if (to != null) {
            editor.putLong("filter.to", to);
        }
        else {
            editor.remove("filter.to");
        }

        if (contact != null) {
            try {
                editor.putString("filter.contact", contact.toJSON().toString());
            } catch (JSONException e) {}
        }
        else {
            editor.remove("filter.contact");
        }

        prefs.getString("filter.tags.mode", Filter.TAG_SEARCH_MODE);
        editor.commit();
        return this;
    }

    /**
     * Whitespace-only locality or tags still count as defined here.
     */
    public boolean isDefined() {
        return !TextUtils.isEmpty(locality) || !TextUtils.isEmpty(tags) || from != null || to != null || flow != null || contact != null;
    }

    public boolean isFlow() {
        return TextUtils.isEmpty(locality) && TextUtils.isEmpty(tags) &&
                from == null && to == null && contact == null && flow != null;
    }

    /**
     * Adds one query parameter per set field to a copy of the URI; strings are trimmed and '*'
     * becomes '%'. Missing name parts go out as empty strings, so all three name keys are present
     * whenever a contact is set.
     */
    public Uri updateUri(Uri uri) {
        Uri.Builder b = uri.buildUpon();
        if (!TextUtils.isEmpty(locality)) {
            b.appendQueryParameter(KEY_QUERYLOCALITY, locality.trim().replace('*', '%'));
        }
        if (!TextUtils.isEmpty(tags)) {
            b.appendQueryParameter(KEY_QUERY_TAGS, tags.trim().replace('*', '%'));
        }
        if (from != null) {
            b.appendQueryParameter(KEY_QUERY_FROM, Long.toString(from));
        }
        if (to != null && ( from == null || to > from )) {
            b.appendQueryParameter(KEY_QUERY_TO, Long.toString(to));
        }
        if (flow != null) {
            b.appendQueryParameter(KEY_QUERY_FLOW, Long.toString(flow));
        }
        if (contact != null) {
            b.appendQueryParameter(KEY_QUERY_FIRST_NAME, contact.getFirstNameOrEmpty());
            b.appendQueryParameter(KEY_QUERY_MIDDLE_NAME, contact.getMiddleNameOrEmpty());
            b.appendQueryParameter(KEY_QUERY_LAST_NAME, contact.getLastNameOrEmpty());
        }
        return b.build();
    }

    public String getQuerySelection() {
    	return getQuerySelection(null);
    }

    /**
     * Builds the fragment clause by clause, inserting " AND " only once the buffer is non-empty,
     * and returns null if nothing was produced. With prefix "n" the columns become "n.locality"
     * and so on. Example: locality "Paris, Lyon" gives "( locality like '%Paris%' OR locality like
     * '%Lyon%')". Single quotes in values are doubled.
     */
    public String getQuerySelection(String tablePrefix) {
        int i;
        StringBuffer b = new StringBuffer();
        
        String s;
        if (tablePrefix == null) {
            s = "";
        } else {
            s = new StringBuilder(String.valueOf(tablePrefix)).append(".").toString();
        }

        if (!TextUtils.isEmpty(locality)) {
            // Blank pieces such as the middle one in "a,,b" are skipped, and i counts only entries
            // actually written, so no leading OR appears.
            String locs[] = locality.split(",");
            if (locs.length > 0) {
                if (b.length() > 0) {
                    b.append(Filter.MODE_AND);
                }
                b.append("( ");
            }
            i = 0;
            for (String loc : locs) {
            	loc = loc.trim();
                if (loc.length() != 0) {
                    if (i > 0) {
                        b.append(Filter.MODE_OR);
                    }
                    b.append(s).append("locality").append(" like '%")
                            .append(loc.replace('*', '%').replace("'", "''")).append("%'");
                    i++;
                }
            }
            // If every entry was blank, the buffer ends with the bare "( ". The delete removes it
            // together with a preceding " AND " (seven characters), or clears just those two
            // characters when they were the only content, since Math.max keeps the start at zero.
            if (b.length() > 1 && b.charAt(b.length() - 2) == '(') {
                b.delete(Math.max(0, b.length() - 7), b.length()); // " AND ( " the last AND
            }
            else if (locs.length > 0) {
                b.append(")");
            }
        }
        if (!TextUtils.isEmpty(tags)) {
            // Same pattern as locality, but with MODE_AND, "a,b" requires both tags.
            String[] aTags = tags.split(",");
            if (aTags.length > 0) {
                if (b.length() > 0) {
                    b.append(Filter.MODE_AND);
                }
                b.append("( ");
            }
            i = 0;
            for (String tag : aTags) {
            	tag = tag.trim();
                if (tag.length() != 0) {
                    if (i > 0) {
                        b.append(Filter.TAG_SEARCH_MODE);
                    }
                    b.append(s).append("tags").append(" like '%")
                            .append(tag.replace('*', '%').replace("'", "''")).append("%'");
                    i++;
                }
            }
            if (b.length() > 1 && b.charAt(b.length() - 2) == '(') {
                b.delete(Math.max(0, b.length() - 7), b.length()); // " AND ( " the last AND
            }
            else if (aTags.length > 0) {
                b.append(")");
            }
        }
        if (from != null) {
            if (b.length() > 0) {
                b.append(Filter.MODE_AND);
            }
            b.append(s).append("created").append(">").append(from);
        }
        if (to != null && ( from == null || to > from )) {
            if (b.length() > 0) {
                b.append(Filter.MODE_AND);
            }
            b.append(s).append("created").append("<").append(to);
        }
        if (flow != null) {
            if (b.length() > 0) {
                b.append(Filter.MODE_AND);
            }
            b.append(s).append("data1").append("=").append(flow);
        }
        if (contact != null) {
            if (b.length() > 0) {
                b.append(Filter.MODE_AND);
            }

            // Each name part must appear wrapped in double quotes inside the people column. A
            // missing part becomes an empty string and yields LIKE '%""%', so all three clauses
            // are always emitted.
            b.append(s).append("people").append(" LIKE '%\"").append(contact.getLastNameOrEmpty().replace("'", "''")).append("\"%'");
            b.append(Filter.MODE_AND).append(s).append("people").append(" LIKE '%\"").append(contact.getMiddleNameOrEmpty().replace("'", "''")).append("\"%'");
            b.append(Filter.MODE_AND).append(s).append("people").append(" LIKE '%\"").append(contact.getFirstNameOrEmpty().replace("'", "''")).append("\"%'");
        }

        return b.length() > 0 ? b.toString() : null;
    }

    /**
     * Drops the locality, tag, name and from/to parameters from the URI and rebuilds the rest,
     * keeping data1. Parameters are split on raw '&' and '=' and reassembled in HashMap order, so
     * their order is not preserved and duplicate keys collapse to the last value.
     */
    public static Uri clearFilterFrom(Uri uri) {
        String q = uri.getQuery();
        if (!TextUtils.isEmpty(q)) {
            String[] params = q.split("&");
            Map<String, String> map = new HashMap<String, String>();
            try {
                for (String s : params) {
                    String[] pair = s.split("=");
                    if (pair.length > 0) {
                        map.put(pair[0], pair.length > 1 ? pair[1] : null);
                    }
                }
            }
            catch (Exception ex) {
                Util.error("Invalid search criteria: " + q, ex);
            }

            map.remove(Filter.KEY_QUERYLOCALITY);
            map.remove(Filter.KEY_QUERY_TAGS);
            
            map.remove(Filter.KEY_QUERY_LAST_NAME);
            map.remove(Filter.KEY_QUERY_MIDDLE_NAME);
            map.remove(Filter.KEY_QUERY_FIRST_NAME);

        	map.remove(Filter.KEY_QUERY_FROM);
    		map.remove(Filter.KEY_QUERY_TO);

            q = "";
            for (Map.Entry<String, String> e : map.entrySet()) {
                q = new StringBuilder(String.valueOf(q)).append(e.getKey()).append("=").append(e.getValue()).append("&").toString();
            }
            if (q.endsWith("&")) {
                q = q.substring(0, q.length() - 1);
            }

            uri = uri.buildUpon().query(q).build();
        }
        return uri;
    }

    /**
     * Overwrites only the fields whose keys are present, so repeated calls merge queries. Only
     * pairs that split into exactly two parts count: "tags=" and "a=b=c" are ignored. Values are
     * used as written, without URL decoding, and a later duplicate key wins.
     */
    public void extendFrom(String uriQuery) {
        if (!TextUtils.isEmpty(uriQuery)) {
            String[] params = uriQuery.split("&");
            Map<String, String> map = new HashMap<String, String>();
            try {
                for (String s : params) {
                    String[] pair = s.split("=");
                    if (pair.length == 2) {
                        map.put(pair[0], pair[1]);
                    }
                }
            } catch (Exception ex) {
                Util.error("Invalid search criteria: " + uriQuery, ex);
            }
            if (map.containsKey(Filter.KEY_QUERYLOCALITY)) {
                locality = map.get(Filter.KEY_QUERYLOCALITY);
            }
            if (map.containsKey(Filter.KEY_QUERY_TAGS)) {
                tags = map.get(Filter.KEY_QUERY_TAGS);
            }
            
            String f = null;
            String m = null;
            String l = null;
            if (map.containsKey(KEY_QUERY_LAST_NAME)) {
            	l = map.get(KEY_QUERY_LAST_NAME);
            }
            if (map.containsKey(KEY_QUERY_FIRST_NAME)) {
            	f = map.get(KEY_QUERY_FIRST_NAME);
            }
            if (map.containsKey(KEY_QUERY_MIDDLE_NAME)) {
            	m = map.get(KEY_QUERY_MIDDLE_NAME);
            }

            // A contact is created as soon as any of the three name keys is present; the missing
            // parts stay null.
            if (l != null || f != null || m != null) {
                contact = new Contact(f, l, (String) null, (Uri) null).setMiddleName(m);
            }

            // Each number is parsed in its own try. A malformed value such as from=abc is logged
            // and its field keeps its earlier value, while the other numbers are still read.
            try {
                String temp = map.get(Filter.KEY_QUERY_FLOW);
                if (temp != null) {
                    flow = Long.parseLong(temp);
                }
            } catch (Exception ex) {
                Util.error("Invalid search criteria: " + uriQuery, ex);
            }
            try {
                String temp = map.get(Filter.KEY_QUERY_FROM);
                if (temp != null) {
                    from = Long.parseLong(temp);
                }
            } catch (Exception ex) {
                Util.error("Invalid search criteria: " + uriQuery, ex);
            }
            try {
            	String temp = map.get(Filter.KEY_QUERY_TO);
            	if (temp != null) {
            		to = Long.parseLong(temp);
            	}
            } catch (Exception ex) {
            	Util.error("Invalid search criteria: " + uriQuery, ex);
            }

            if (map.containsKey(Filter.KEY_QUERY_TAGS)) {
                tags = map.get(Filter.KEY_QUERY_TAGS);
            }
        }
    }

    /**
     * Prepends the filter's clauses to an existing selection: filter "created>100" and selection
     * "x=1" give "created>100 AND (x=1)". With no criteria the selection comes back unchanged,
     * even if null.
     */
    public String extendQuery(String selection) {
        String filterSelection = isDefined() ? getQuerySelection() : null;
        return filterSelection != null ? new StringBuilder(filterSelection)
        		.append(!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "")
        		.toString() : selection;
    }

    /**
     * Saves a fresh empty filter, which removes the from, to and contact keys and writes null
     * locality and tags, leaving filter.from.default in place.
     */
    public static final Filter dropFilter(SharedPreferences prefs) {
        return new Filter().save(prefs);
    }
}

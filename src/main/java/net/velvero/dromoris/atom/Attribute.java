/*
 * Holds one XML attribute's name, type, value and namespace, plus shared constants for attribute
 * names and values. toString renders it as prefix:name='value' followed by a space.
 */
package net.velvero.dromoris.atom;

import android.text.TextUtils;

public class Attribute {

	public static final String TYPE_CDATA = "CDATA";
    public static final String XHTML = "xhtml";
	public static final String REL = "rel";
	public static final String REL_ICON = "http://schemas.google.com/docs/2007#icon";
	public static final String SRC = "src";
	public static final String HREF = "href";
	public static final String TYPE = "type";
	public static final String NAME = "name";
	public static final String ETAG = "etag";

	public String type;
	public String name;
	public String value;

    public String namespace;

	public Attribute(String name, String type, String value, String namespace) {
		super();
		this.name = name;
		this.type = type;
		this.value = value;
		this.namespace =  namespace;
	}

	public String toString() {
	    // The prefix comes from Feed.PREFIXES by namespace; an empty namespace or an empty or
	    // missing lookup gives no prefix.
	    String ns = TextUtils.isEmpty(namespace) ? "" : Feed.PREFIXES.get(namespace);
		StringBuilder sb = new StringBuilder(TextUtils.isEmpty(ns) ? "" : ns + ":");
		// For example name "rel" and value "icon" with no prefix give "rel='icon' ".
		sb.append(name).append("=").append("'").append(value).append("' ");
		return sb.toString();
	}
}

/*
 * Represents an Atom entry element. Each instance gets a random UUID when it is constructed, and
 * Feed uses that UUID as its key for the entry. Accessors read the entry's Atom id, link hrefs by
 * rel, category labels and the app:edited time. removeContent strips the content, title and
 * spreadsheet field children.
 */
package net.velvero.dromoris.atom;

import java.util.UUID;

public class Entry extends Element {
	
	private UUID uuid;
	private String id;
	
	public Entry(String namespace) {
		this(ENTRY, namespace);
	}
	
	public Entry(String name, String namespace) {
		super(name, namespace);
		uuid = UUID.randomUUID();
	}
	
	public UUID uuid() {
		return uuid;
	}
	
	/**
	 * The first non-null id is cached. If the id child is changed after that, the change is not
	 * seen here. Returns "" when there is no id child.
	 */
	public String id() {
		if (id == null) {
			id = contentOf(ID);
		}
		return id == null ? "" : id;
	}
	
	/**
	 * Returns the href of the first child whose Atom-namespaced rel attribute equals aRel, or null
	 * if there is none.
	 */
	public String link(String aRel) {
		Element el = elementBy(LINK, Feed.SCHEMA_ATOM_2005, "rel", Feed.SCHEMA_ATOM_2005, aRel);
		return el == null ? null : el.attributeValue("href", Feed.SCHEMA_ATOM_2005);
	}
	
	public String getCategoryLabel(String categoryTerm, String categoryScheme) {
		String result = null;
		Element category = category(categoryTerm, categoryScheme);
		if (category != null) {
			Attribute scheme = category.attribute("scheme", Feed.SCHEMA_ATOM_2005);
			// A label is returned only when the found element has a scheme attribute and either no
			// scheme was requested or the requested scheme matches it.
			if (scheme != null && (categoryScheme == null || categoryScheme.equals(scheme.value))) {
				Attribute label = category.attribute("label", Feed.SCHEMA_ATOM_2005);
				if (label != null) {
					result = label.value;
				}
			}
		}
		return result;
	}
	
	public Element category(String aTerm, String aScheme) {
		return elementBy(CONTENT, Feed.SCHEMA_ATOM_2005, "term", Feed.SCHEMA_ATOM_2005, aTerm);
	}
	
	public String content() {
		return contentOf(CONTENT);
	}
	
	public long edited() {
		Element ea = element(EDITED, Feed.SCHEMA_APP_W3C);
		return ea == null ? 0 : parse3339(ea.content);
	}
	
	/**
	 * Returns this so that calls can be chained.
	 */
	public Entry removeContent() {
		remove(CONTENT, Feed.SCHEMA_ATOM_2005);
		remove(TITLE, Feed.SCHEMA_ATOM_2005);
		remove(FIELD, Feed.SCHEMA_GS_2006);
		return this;
	}
	
	public void setTitle(String title) {
		update(TITLE, title, Feed.SCHEMA_ATOM_2005);
	}
	
}

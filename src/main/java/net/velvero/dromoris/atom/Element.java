/*
 * Models an XML element as a tree node with a name, a namespace URI, text content, attributes and
 * child elements. Each child is stored twice: once in a document-order list and once in a map that
 * groups children by their key() string. The add and remove methods keep the two in step, and
 * lookups by name use the map while ordered scans and serialization use the list. toXML writes the
 * tree back out recursively, taking namespace prefixes from Feed.PREFIXES. Dates are read from RFC
 * 3339 text into epoch milliseconds.
 */
package net.velvero.dromoris.atom;

import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Element {
	
	public static final String DATA = "data";
	
	public static final String ITEMS_PER_PAGE = "itemsPerPage";
	public static final String START_INDEX = "startIndex";
	public static final String TOTAL_RESULTS = "totalResults";
	public static final String WORKSHEET = "worksheet";
	
	public static final String DELETED = "deleted";
	
	public static final String LINK = "link";
	public static final String ENTRY = "entry";
	public static final String FEED = "feed";
	public static final String ID = "id";
	public static final String TITLE = "title";
	public static final String SUBTITLE = "subtitle";
	public static final String SUMMARY = "summary";
	public static final String CONTENT = "content";
	public static final String CELL = "cell";
	public static final String FIELD = "field";
	public static final String COLUMN = "column";
	public static final String UPDATED = "updated";
	public static final String EDITED = "edited";
	public static final String CATEGORY = "category";
	
	/**
	 * Each element has one Time object, and every parse3339 call reuses it, so each call
	 * overwrites the fields left by the one before.
	 */
	private Time time = new Time();
	
	private static final String LOG_TAG = "net.velvero.atom";
	
	/**
	 * Keyed by namespace + "/" + name, or by the bare name when the namespace is null or empty.
	 * Adding an attribute with the same key replaces the old one. Because this is a HashMap, toXML
	 * writes attributes in no fixed order.
	 */
	private Map<String, Attribute> attributes = new HashMap<String, Attribute>();
	/**
	 * Keyed by key(name, namespace). Each list holds every child with that key, in the order they
	 * were added.
	 */
	private Map<String, List<Element>> elementsByName = new HashMap<String, List<Element>>();
	/**
	 * Document order. size, all, getElement, elementBy and toXML all read from this list.
	 */
	private List<Element> elementList = new ArrayList<Element>();
	
	public String namespace;
	public String name;
	public String content;
	
	
	public Element(String aName, String aNamespace) {
		name = aName;
		namespace = aNamespace;
	}
	
	public Element(String aName, String aContent, String aNamespace) {
		name = aName;
		namespace = aNamespace;
		content = aContent;
	}
	
	/**
	 * Returns 0 when the text cannot be parsed, the same value updated() returns when the element
	 * is absent. toMillis(false) keeps daylight-saving information when converting.
	 */
	protected long parse3339(String rfcString) {
		try {
			time.parse3339(rfcString);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Error parsing entry updated time", ex);
			return 0;
		}
		return time.toMillis(false);
	}
	
	public long updated() {
		Element updatedElm = element(UPDATED, Feed.SCHEMA_ATOM_2005);
		return updatedElm == null ? 0 : parse3339(updatedElm.content);
	}

	public String title() {
		return contentOf(TITLE);
	}
	
	public String etag() {
		return attributeValue("etag", Feed.SCHEMA_ATOM_2005);
	}
	
	public static final String key(String aKey, String aNamespace) {
		return ((TextUtils.isEmpty(aNamespace) ? "" : (aNamespace + "/")) + aKey).replace("//", "/");
	}
	
	/**
	 * Builds its key inline without the "//" collapse that key() applies, so attribute keys and
	 * child keys are formed differently.
	 */
	public void addAttribute(Attribute attr) {
		
		attributes.put(
			(TextUtils.isEmpty(attr.namespace) ? "" : (attr.namespace + "/"))
			+ attr.name, attr);
		
	}
	
	public Attribute attribute(String name, String namespace) {
		return attributes.get(
			(TextUtils.isEmpty(namespace) ? "" : (namespace + "/"))
			+ name);
	}
	
	public void removeAttribute(String name, String namespace) {
		attributes.remove(
			(TextUtils.isEmpty(namespace) ? "" : (namespace + "/"))
			+ name);
	}
	
	public String attributeValue(String aName, String aNamespace) {
		Attribute attr = attributes.get(
			(TextUtils.isEmpty(aNamespace) ? "" : (aNamespace + "/"))
			+ aName);
		return attr != null ? attr.value : null;
	}
	
	public int size() {
		return elementList.size();
	}
	
	public Collection<Attribute> attributes() {
		return attributes.values();
	}
	
	public Element[] all() {
		return elementList.toArray(new Element[elementList.size()]);
	}
	
	public Element[] all(String aNamespace) {
		
		List<Element> result = new LinkedList<Element>();
		
		for (Element element : elementList) {
			if (aNamespace.equals(element.namespace)) {
				result.add(element);
			}
		}
		
		return result.toArray(new Element[result.size()]);
		
	}
	
	/**
	 * Returns the new child's index in document order. -1 is returned only if the list refuses the
	 * add. Adding the same element object twice stores it twice in both the list and the map.
	 */
	public int add(Element element) {
		
		int result = -1;
		
		if (elementList.add(element)) {
			
			String key = key(element.name, element.namespace);
		
			List<Element> elms = elementsByName.get(key);
			// Creates the list for a key the first time a child with that key is added.
			if (elms == null) {
				elms = new ArrayList<Element>();
			}
			
			if (elms.add(element)) {
				elementsByName.put(key, elms);
			}
			
			result = elementList.size() - 1;
			
		}
		
		return result;
				
	}
	
	/**
	 * Removes every child with this name and namespace from both structures and returns them, or
	 * an empty list when there were none. List removal relies on Element's equals, which is not
	 * overridden here, so matching is by object identity.
	 */
	public List<Element> remove(String aName, String aNamespace) {
		
		String key = key(aName, aNamespace);
		List<Element> elms = elementsByName.remove(key);
		
		if (elms == null) {
			elms = new ArrayList<Element>(0);
		} else {
			for(Element elm : elms) {
				elementList.remove(elm);
			}
		}
		
		return elms;
		
	}
	
	public Element getElement(int index) {
		return elementList.get(index);
	}
	
	/**
	 * Returns the only child with this key, or null when there is none. If there are two or more,
	 * it throws IllegalAccessError, and so do contentOf, update, isEmpty and updated, which all
	 * call it.
	 */
	public Element element(String aName, String aNamespace) {
		
		Element result = null;
		
		List<Element> elms = elementsByName.get(key(aName, aNamespace));
		
		if (elms != null) {
			if (elms.size() == 1) {
				result = elms.get(0);
			} else if (elms.size() != 0) {
				throw new IllegalAccessError("There are more than one element with name " + aName);
			}
		}
		
		return result;
		
	}
	
	public Element[] elements(String name, String namespace) {
		
		Element result[] = new Element[0];
		
		List<Element> elms = elementsByName.get(key(name, namespace));
		if (elms != null) {
			result = elms.toArray(new Element[elms.size()]);
		}
		
		return result;
		
	}
	
	public int amountOf(String name, String namespace) {
		
		int result = 0;
		
		List<Element> elms = elementsByName.get(key(name, namespace));
		if (elms != null) {
			result = elms.size();
		}
			
		return result;
		
	}
	
	/**
	 * Scans children in document order and returns the first one whose attrName/attrNs attribute
	 * equals value, or null if none does. value must be non-null.
	 */
	public Element elementBy(String elmName, String elmNS, String attrName, String attrNs, String value) {
		
		Element result = null;
		
		Iterator<Element> elmsIterator = elementList.iterator();
		Element elm = null;
		
		while(elmsIterator.hasNext()) {
			elm = elmsIterator.next();
			if (value.equals(elm.attributeValue(attrName, attrNs))) {
				result = elm;
				break;
			}
		}
		
		return result;
		
	}
	
	protected String contentOf(String aName) {
		return contentOf(aName, Feed.SCHEMA_ATOM_2005);
	}
	
	public String contentOf(String aName, String aNamespace) {
		
		Element element = element(aName, aNamespace);
		
		return element == null ? null : element.content;
		
	}
	
	/**
	 * Sets the content of the single matching child, or appends a new child with that content if
	 * none exists. It fails through element() when there are duplicates.
	 */
	public Element update(String name, String content, String namespace) {
		
		Element el = element(name, namespace);
		
		if (el == null) {
			el = new Element(name, namespace);
			add(el);
		}
		
		el.content = content;
		
		return el;
		
	}
	
	public boolean isEmpty(String aName, String aNamespace) {
		
		Element elm = element(aName, aNamespace);
		
		return elm == null || TextUtils.isEmpty(elm.content);
		
	}
	
	@Override
	public String toString() {
		return toXML();
	}
	
	public String toXML() {
		return toXML(false);
	}
	
	/**
	 * Resolves the prefix as follows. A namespace that is null or empty, one that maps to ""
	 * (Atom), or one missing from PREFIXES (get returns null) all give no prefix. For example, a
	 * cell element in SCHEMA_GS_2006 opens as "<gs:cell". When mainElm is true, an xmlns
	 * declaration is added for every PREFIXES entry, and the empty Atom prefix produces a plain
	 * xmlns="...".
	 */
	public String toXML(boolean mainElm) {
		
		String prefix = TextUtils.isEmpty(namespace) ? "" : Feed.PREFIXES.get(namespace);
		prefix = TextUtils.isEmpty(prefix) ? "" : prefix.concat(":");
		
		StringBuilder result = new StringBuilder("<");
		result.append(prefix).append(name);
		if (mainElm) {
			Set<Map.Entry<String, String>> pref = Feed.PREFIXES.entrySet(); 
			for (Map.Entry<String, String> entry : pref) {
				result.append(" xmlns");
				String theName = entry.getValue();
				if (!TextUtils.isEmpty(theName)) {
					result.append(":").append(theName);
				}
				result.append("=").append("\"").append(entry.getKey()).append("\"");
			}
		}
		if (attributes.size() > 0) {
			result.append(" ");
		}
		
		Collection<Attribute> attrs = attributes.values();
		for (Attribute attr : attrs) {
			result.append(attr.toString());
		}
		result.append(">");
		
		// An element that has children writes only those children and drops its own content.
		// Children are serialized with toXML(), which has no xmlns declarations in Element. Leaf
		// content is appended exactly as stored.
		if (size() > 0) {
			for(Element entry : elementList) {
				result.append(entry.toXML());
			}
		} else {
			result.append(content != null ? content : "");
		}
		
		result.append("</").append(prefix).append(name).append(">");
		
		return result.toString();
		
	}
	
	public static Element createId(String content) {
		return new Element("id", content, Feed.SCHEMA_ATOM_2005);
	}
	
	public static Element createTitle(String content) {
		return new Element("title", content, Feed.SCHEMA_ATOM_2005);
	}
	
	public static Element createSummary(String content) {
		return new Element("summary", content, Feed.SCHEMA_ATOM_2005);
	}
	
	public static Element createLink(String rel, String type, String href) {
		Element result = new Element("link", Feed.SCHEMA_ATOM_2005);
		result.addAttribute(new Attribute("rel", "CDATA", rel, Feed.SCHEMA_ATOM_2005));
		result.addAttribute(new Attribute("type", "CDATA", type, Feed.SCHEMA_ATOM_2005));
		result.addAttribute(new Attribute("href", "CDATA", href, Feed.SCHEMA_ATOM_2005));
		return result;
	}
	
	/**
	 * The row, col and inputValue attributes have a null namespace, so they are stored and found
	 * under their bare names.
	 */
	public static Element createCell(int row, int col, String content) {
		Element result = new Element("cell", Feed.SCHEMA_GS_2006);
		result.addAttribute(new Attribute("row", "CDATA", Integer.toString(row), null));
		result.addAttribute(new Attribute("col", "CDATA", Integer.toString(col), null));
		result.addAttribute(new Attribute("inputValue", "CDATA", content, null));
		return result;
	}
	
	public static Element createElement(String name, String namespace, String content) {
		Element result = new Element(name, namespace);
		result.content = content;
		return result;
	}
	
}

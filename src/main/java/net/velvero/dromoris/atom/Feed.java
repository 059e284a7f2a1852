/*
 * Represents the root feed element and defines the namespace URIs and the PREFIXES table that
 * Element.toXML serializes with. On top of Element's child tree, Feed indexes Entry children three
 * ways: by UUID, by Atom id and by the order in which they were added. The add and remove
 * overrides first update the superclass tree and then bring these maps into line. toXML serializes
 * the feed as the root, with every namespace declared.
 */
package net.velvero.dromoris.atom;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Feed extends Element {
	
	public static final String SCHEMA_ATOM_2005 = "http://www.w3.org/2005/Atom";
	public static final String SCHEMA_OPENSEARCH_1_1 = "http://a9.com/-/spec/opensearch/1.1";
	public static final String SCHEMA_GS_2006 = "http://schemas.google.com/spreadsheets/2006";
	public static final String SCHEMA_GS_2006_CELLS = "http://schemas.google.com/spreadsheets/2006#cellsfeed";
	public static final String SCHEMA_GD_2005 = "http://schemas.google.com/g/2005";
	public static final String SCHEMA_GS_2006_EXT = "http://schemas.google.com/spreadsheets/2006/extended";
	public static final String SCHEMA_APP_W3C = "http://www.w3.org/2007/app";
	public static final String SCHEMA_BATCH = "http://schemas.google.com/gdata/batch";
	public static final String SCHEMA_MEDIA = "http://search.yahoo.com/mrss/";
	public static final String SCHEMA_GPHOTO = "http://schemas.google.com/photos/2007";
	public static final String SCHEMA_GEORSS = "http://www.georss.org/georss";
	public static final String SCHEMA_GML = "http://www.opengis.net/gml";
	
	/**
	 * Maps a namespace URI to its prefix. Atom maps to "" so that it becomes the default
	 * namespace. Namespaces that are not listed, such as SCHEMA_GS_2006_CELLS, are serialized
	 * without a prefix. Declarations come out in HashMap order.
	 */
	public static final Map<String, String> PREFIXES = new HashMap<String, String>();
	
	static {
		
		PREFIXES.put(SCHEMA_ATOM_2005, "");
		PREFIXES.put(SCHEMA_OPENSEARCH_1_1, "openSearch");
		PREFIXES.put(SCHEMA_GS_2006, "gs");
		PREFIXES.put(SCHEMA_GD_2005, "gd");
		PREFIXES.put(SCHEMA_GS_2006_EXT, "gsx");
		PREFIXES.put(SCHEMA_APP_W3C, "app");
		PREFIXES.put(SCHEMA_BATCH, "batch");
		PREFIXES.put(SCHEMA_MEDIA, "media");
		PREFIXES.put(SCHEMA_GPHOTO, "gphoto");
		PREFIXES.put(SCHEMA_GEORSS, "georss");
		PREFIXES.put(SCHEMA_GML, "gml");
		
	}
	
	/**
	 * Hashtable order, so entries() and both findEntryBy methods do not follow document order.
	 */
	private Map<UUID, Entry> entries = new Hashtable<UUID, Entry>();
	/**
	 * Filled only with ids that are non-empty at the moment the entry is added.
	 */
	private Map<String, UUID> idMapping = new HashMap<String, UUID>();
	/**
	 * uuidIndices and uuidIndicesInverted are inverse maps between an entry's position and its
	 * UUID.
	 */
	private Map<Integer, UUID> uuidIndices = new HashMap<Integer, UUID>();
	private Map<UUID, Integer> uuidIndicesInverted = new HashMap<UUID, Integer>();
	protected Map<String, String> namespaces = new HashMap<String, String>();
	
	public Feed() {
		super(FEED, null);
	}
	
	public String id() {
		Element idElm = element(ID, SCHEMA_ATOM_2005);
		return idElm == null ? null : idElm.content;
	}
	
	public String title() {
		return contentOf(TITLE);
	}
	
	public Entry[] entries() {
		return entries.values().toArray(new Entry[entries.size()]);
	}

	public int entriesAvailable() {
		return entries.size();
	}
	
	/**
	 * Returns an entry with a child whose content equals value. If several entries match, which
	 * one comes back depends on the Hashtable's iteration order. value must be non-null.
	 */
	public Entry findEntryBy(String elementName, String elementNS, String value) {
		
		Iterator<Entry> entriesIterator = entries.values().iterator();
		
		while(entriesIterator.hasNext()) {
			Entry entry = entriesIterator.next();
			Element[] elms = entry.elements(elementName, elementNS);
			for (Element elm : elms) {
				if (value.equals(elm.content)) {
					return entry;
				}
			}
		}
		
		return null;
			
	}
	
	public Entry entry(UUID key) {
		return entries.get(key);
	}
	
	/**
	 * A mapping whose UUID no longer has an entry is removed the first time this method runs into
	 * it.
	 */
	public Entry entry(String id) {
		
		Entry result = null;
		UUID uuid = idMapping.get(id);
		
		if (uuid != null) {
			result = entries.get(uuid);
			if (result == null) {
				idMapping.remove(id);
			}
		}
		
		return result;
		
	}

	public Entry findEntryBy(String elementName, String elementNS, String attrName, String attrNS, String value) {
		
		Iterator<Entry> entriesIterator = entries.values().iterator();
		
		while(entriesIterator.hasNext()) {
			Entry entry = entriesIterator.next();
			Element[] elms = entry.elements(elementName, elementNS);
			for (Element elm : elms) {
				if (value.equals(elm.attributeValue(attrName, attrNS))) {
					return entry;
				}
			}
		}
		
		return null;
		
	}
	
	@Override
	public int add(Element element) {
		
		// Updates the superclass list first, and touches the indexes only if that succeeds and the
		// element is an Entry.
		int result = super.add(element);
		
		if (result >= 0) {
			
			if (element instanceof Entry) {
				
				Entry entry = (Entry) element;
				
				if (entry != null) {
					
					entries.put(entry.uuid(), entry);
					
					// Numbered by the entry count after the put, so the first entry gets 0 and the
					// second gets 1. Adding the same entry again leaves the count unchanged and
					// reuses the last index.
					int idx = entries.size() - 1;
					uuidIndices.put(idx, entry.uuid());
					uuidIndicesInverted.put(entry.uuid(), idx);
					
					// If an entry's id child is added after the entry joins the feed, that id
					// never reaches idMapping.
					if (!TextUtils.isEmpty(entry.id())) {
				    	idMapping.put(entry.id(), entry.uuid());
				    }
					
				}
				
			}
			
		}
		
		return result;
		
	}
	
	@Override
	public List<Element> remove(String name, String namespace) {
		
		List<Element> result = super.remove(name, namespace);
		
		// Clears all three indexes for each removed Entry. uuidIndices keeps a gap at the removed
		// position, so entry(int) returns null for that index.
		for(Element e : result) {
			if (e instanceof Entry) {
				entries.remove(((Entry) e).uuid());
				idMapping.remove(((Entry) e).id());
				Integer ui = uuidIndicesInverted.remove(((Entry) e).uuid());
				if (ui != null) {
					uuidIndices.remove(ui);
				}
			}
		}
		
		return result;
		
	}
	
	/**
	 * Looks up by position of addition, not by document order. Returns null for an index that was
	 * never assigned or that has been removed.
	 */
	public Entry entry(int index) {
		
		Entry result = null;
		UUID uuid = uuidIndices.get(index);
		
		if (uuid != null) {
			result = entries.get(uuid);
		}
		
		return result;
		
	}
	
	/**
	 * Only the root writes the xmlns declarations. Its children are serialized without them.
	 */
	@Override
	public String toXML() {
		return toXML(true);
	}
	
}

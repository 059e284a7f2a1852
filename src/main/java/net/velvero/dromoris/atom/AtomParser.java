/*
 * SAX handler that builds a Feed tree of Element objects from an Atom-style XML stream.
 * startElement pushes the current element onto mStack and opens a new one, and endElement pops the
 * parent and attaches the finished child, so the stack holds the open ancestors. Elements outside
 * an optional projection, and everything nested in them, are tracked only by name in
 * mIgnoreElements and yield no objects. A content element of type xhtml has its inner markup
 * rebuilt as text instead of child elements. parse runs Xml.parse with this handler and returns
 * mFeed; the state is set up in the constructors and is not reset by parse.
 */
package net.velvero.dromoris.atom;

import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import net.velvero.util.Util;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AtomParser extends DefaultHandler {
	/**
	 * Root of the result; it also starts as mElement, so top-level children attach to it.
	 */
	protected Feed mFeed = null;
    protected Stack<Element> mStack = new Stack<Element>();
	protected Element mElement;
    protected Stack<String> mIgnoreElements = new Stack<String>();
    /**
     * Keys have the form uri + "/" + localName; null keeps every element.
     */
    protected Set<String> mProjection = null;

	/**
	 * Scratch buffer reused for joining character chunks.
	 */
	private StringBuilder sb = new StringBuilder();
	private StringBuffer xhtmlCollector = new StringBuffer();
	/**
	 * True between the start and end of a content element whose type attribute is "xhtml".
	 */
	private boolean isXHTML = false;

	public AtomParser() {
	    super();
	    init();
	}

	public AtomParser(String[] projection) {
	    super();
	    init();
	    if (projection != null) {
	        mProjection = new HashSet<String>(projection.length);
	        for (String name : projection) {
	            mProjection.add(name);
	        }
	    }
	}

	private void init() {
	    mFeed = new Feed();
	    mElement = mFeed;
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) {
		// Stores URI to prefix, the reverse of the callback's argument order.
		mFeed.namespaces.put(uri, prefix);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

	    // Inside xhtml content a tag is rebuilt as text with single-quoted attributes, such as <b
	    // class='x'>, and no Element is created.
	    if (isXHTML) {
	        xhtmlCollector.append("<").append(localName);
	        int attributesLength = atts.getLength();
            for (int i = 0; i < attributesLength; i++) {
                xhtmlCollector.append(" ").append(atts.getLocalName(i))
                        .append("=").append("'").append(atts.getValue(i)).append("'");
            }
            xhtmlCollector.append(">");
	        return;
	    }

	    // Inside an ignored subtree mElement stays null, so nothing more is pushed until that
	    // subtree closes.
	    if (mElement != null) {
	        mStack.push(mElement);
	        mElement = null;
	    }

	    // Once an ignored element is open, all its descendants are ignored too, even if they are
	    // in the projection.
	    if ((mProjection != null && !mProjection.contains(uri + "/" + localName))
	                || !mIgnoreElements.isEmpty()) {
	        mIgnoreElements.push(localName);
	    } else {
	        // The feed element takes over the Feed pushed as the root instead of nesting a second
	        // one.
	        if ("feed".equals(localName)) {
	            if (!mStack.isEmpty()) {
	                mFeed = (Feed) mStack.pop();
	            }
	            mElement = mFeed;
	        } else if ("entry".equals(localName)) {
	            mElement = new Entry(localName, uri);
	        } else {
	            mElement = new Element(localName, uri);
	            if ("content".equals(localName)
	                    && TextUtils.equals("xhtml", atts.getValue("type"))) {
	                isXHTML = true;
	            }
	        }
	        int attributesLength = atts.getLength();
	        for (int i = 0; i < attributesLength; i++) {
	            // Each attribute is given the element's namespace URI.
	            mElement.addAttribute(new Attribute(atts.getLocalName(i), atts.getType(i),
	                    atts.getValue(i), uri));
	        }
	    }
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
	    // Closing the xhtml content stores the collected markup and attaches the element to its
	    // parent as a normal end would.
	    if ("content".equals(localName) && isXHTML) {
            isXHTML = false;
            mElement.content = xhtmlCollector.toString();
            xhtmlCollector.delete(0, xhtmlCollector.length());
            if (!mStack.empty()) {
                Element parent = mStack.pop();
                parent.add(mElement);
                mElement = parent;
            }
            return;
        } else if (isXHTML) {
            xhtmlCollector.append("</").append(localName).append(">");
            return;
        }
		// Popping the last ignored name restores the element that was pushed before the ignored
		// subtree began.
		if (!mIgnoreElements.isEmpty()) {
		    mIgnoreElements.pop();

	        // Top most ignored element
	        if (mIgnoreElements.isEmpty() && !mStack.empty()) {
	            mElement = mStack.pop();
	        }
		} else if (mElement != null && !mStack.empty()) {
			Element parent = mStack.pop();
			parent.add(mElement);
			mElement = parent;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text is HTML-encoded so it stays text inside the rebuilt markup.
		if (isXHTML) {
			xhtmlCollector.append(TextUtils.htmlEncode(new String(ch, start, length)));
		} else if (mElement != null
		        && (start >= 0 && ch != null)
				&& start + length <= ch.length) {
		    // Text is appended, not replaced, because SAX may split it into several chunks; text
		    // between child tags is also added to the parent's content.
		    sb.delete(0, sb.length());
			mElement.content = sb.append(mElement.content == null ? "" :  mElement.content)
			        .append(ch, start, length).toString();
		}
	}

	public Feed parse(InputStream content) throws IOException, SAXException {
	    return parse(content, Xml.Encoding.UTF_8);
	}

	public Feed parse(InputStream content, Xml.Encoding encoding) throws IOException, SAXException {
	    try {
	        Xml.parse(content, encoding, this);
	    } catch (AssertionError ex) {
	        Util.error("Assertion error", ex);
	        throw new IOException(ex.getMessage());
	    }
	    return mFeed;
	}

}

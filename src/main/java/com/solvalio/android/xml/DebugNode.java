/*
 * Holds an XML element tree in memory, each node with a name, ordered attributes, one text value
 * and child nodes. parse feeds a SAX parser into TreeBuilder, which builds a fresh tree on a stack
 * of open elements, then copies its root's fields into this node. writeElement writes the tree
 * recursively, escaping text and attribute values, and write, save and toString all wrap it.
 * Attribute lookups try the exact key before a case-insensitive scan, and the many alias getters
 * all lead to a few core methods.
 */
package com.solvalio.android.xml;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * An XML element: name, attributes in insertion order, text and child elements. It holds the
 * debug tree of PDF objects, XFDF/XDP form data, XFA packets and annotation properties, and it
 * reads and writes them as XML. Element and attribute names are matched ignoring case, so a
 * lookup of "Value" finds a "value" element.
 */
public class DebugNode {
	private String name;
	/**
	 * LinkedHashMap keeps insertion order, so attributes are written in the order first set. Keys
	 * are stored as given, so two keys differing only in case can both exist.
	 */
	private final LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
	private String text;
	private final Vector<DebugNode> children = new Vector<DebugNode>();

	/**
	 * A node built this way has a null name until parse sets one.
	 */
	public DebugNode() {
	}

	public DebugNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getTag() {
		return name;
	}

	/*** attributes ***/

	/**
	 * Stores the value's string form; a null value removes the attribute.
	 */
	public void setAttribute(String key, Object value) {
		if (value == null) {
			attributes.remove(key);
		} else {
			// Any object is stored as its String.valueOf text, so a float 1.5f reads back as
			// "1.5".
			attributes.put(key, String.valueOf(value));
		}
	}

	/**
	 * Stores bytes as the characters of the same codes 0..255.
	 */
	public void setAttribute(String key, byte[] value) {
		// The cast to Object picks the general overload. Each byte becomes the char with the same
		// unsigned value, so encoding the string back as ISO-8859-1 restores the bytes.
		setAttribute(key, value == null ? null : (Object) new String(value, StandardCharsets.ISO_8859_1));
	}

	public void put(String key, Object value) {
		setAttribute(key, value);
	}

	public String getAttribute(String key) {
		// Exact match first; only on a miss is the map scanned ignoring case, returning the first
		// match in insertion order.
		String value = attributes.get(key);
		if (value == null) {
			for (Map.Entry<String, String> e : attributes.entrySet()) {
				if (e.getKey().equalsIgnoreCase(key)) {
					return e.getValue();
				}
			}
		}
		return value;
	}

	public String getAttr(String key) {
		return getAttribute(key);
	}

	public String getString(String key) {
		return getAttribute(key);
	}

	public String getAttributeValue(String key) {
		return getAttribute(key);
	}

	public String getAttributeOrDefault(String key, String defaultValue) {
		String value = getAttribute(key);
		return value != null ? value : defaultValue;
	}

	public int getIntAttribute(String key, int defaultValue) {
		String value = getAttribute(key);
		if (value != null) {
			try {
				// Surrounding whitespace is trimmed, so "12 " gives 12, while "12.5" or a missing
				// key gives the default.
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				// not a number: the default
			}
		}
		return defaultValue;
	}

	public int getIntAttr(String key) {
		return getIntAttribute(key, 0);
	}

	public float getFloatAttr(String key) {
		String value = getAttribute(key);
		if (value != null) {
			try {
				// Unlike getIntAttribute, the only fallback is 0: "abc" or a missing key gives 0.
				return Float.parseFloat(value.trim());
			} catch (NumberFormatException e) {
				// not a number: 0
			}
		}
		return 0;
	}

	/**
	 * True when the attribute equals trueValue, false when it equals falseValue (both ignoring
	 * case); otherwise, also when it is missing, the default.
	 */
	public boolean getBoolAttr(String key, String trueValue, String falseValue, boolean defaultValue) {
		String value = getAttribute(key);
		if (value != null) {
			// Checked before falseValue, so when both names match the value the result is true.
			if (value.equalsIgnoreCase(trueValue)) {
				return true;
			} else if (value.equalsIgnoreCase(falseValue)) {
				return false;
			}
		}
		return defaultValue;
	}

	public boolean getBoolean(String key, String trueValue, String falseValue, boolean defaultValue) {
		return getBoolAttr(key, trueValue, falseValue, defaultValue);
	}

	/*** text ***/

	public String getText() {
		return text;
	}

	/**
	 * A null text lets writeElement self-close an element that also has no children.
	 */
	public void setText(String text) {
		this.text = text;
	}

	public String getValue() {
		return text;
	}

	public void setValue(String value) {
		this.text = value;
	}

	/*** children ***/

	public void addChild(DebugNode child) {
		children.add(child);
	}

	public void removeChild(DebugNode child) {
		// DebugNode does not override equals, so only this exact instance is removed.
		children.remove(child);
	}

	/**
	 * The first child element with the given name, or null.
	 */
	public DebugNode getChild(String childName) {
		for (int i = 0; i < children.size(); i++) {
			DebugNode child = children.get(i);
			// Children with a null name are skipped rather than causing an exception.
			if (child.name != null && child.name.equalsIgnoreCase(childName)) {
				return child;
			}
		}
		return null;
	}

	public DebugNode child(String childName) {
		return getChild(childName);
	}

	public DebugNode findChild(String childName) {
		return getChild(childName);
	}

	public DebugNode getChildAt(int index) {
		// Vector.get throws ArrayIndexOutOfBoundsException for an index outside
		// 0..getChildCount()-1.
		return children.get(index);
	}

	public int getChildCount() {
		return children.size();
	}

	/**
	 * A copy of the child list, so children can be removed while it is walked.
	 */
	public Vector<DebugNode> getChildren() {
		// Changes to the returned Vector do not affect this node, but the nodes in it are the same
		// objects, not copies.
		return new Vector<DebugNode>(children);
	}

	public Vector<DebugNode> getChildElements() {
		return getChildren();
	}

	public Vector<DebugNode> getChildList() {
		return getChildren();
	}

	/**
	 * The child elements with the given name, in document order; empty if there are none.
	 */
	public Vector<DebugNode> getChildren(String childName) {
		Vector<DebugNode> named = new Vector<DebugNode>();
		for (int i = 0; i < children.size(); i++) {
			DebugNode child = children.get(i);
			if (child.name != null && child.name.equalsIgnoreCase(childName)) {
				named.add(child);
			}
		}
		return named;
	}

	public Vector<DebugNode> getChildrenNamed(String childName) {
		return getChildren(childName);
	}

	/*** reading ***/

	/**
	 * Makes this node the root element of the XML document: its name, attributes, text and
	 * children replace the current ones.
	 * 
	 * @throws DebugParseException if the document is not well-formed
	 */
	public void parse(InputStream in) throws IOException {
		parse(new InputSource(in));
	}

	public void parse(byte[] xml) throws IOException {
		parse(new ByteArrayInputStream(xml));
	}

	public void parse(String xml) throws IOException {
		parse(new InputSource(new StringReader(xml)));
	}

	public void parse(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			parse(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Every public parse form ends here, and any SAX or configuration failure is rethrown as
	 * DebugParseException.
	 */
	private void parse(InputSource source) throws IOException {
		TreeBuilder builder = new TreeBuilder();
		try {
			// A new factory with default settings is made on each call; entity lookups go through
			// TreeBuilder.resolveEntity.
			SAXParserFactory.newInstance().newSAXParser().parse(source, builder);
		} catch (SAXException e) {
			throw new DebugParseException(e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			throw new DebugParseException(e.getMessage(), e);
		}
		// The root's fields are copied rather than replacing this node, so references held
		// elsewhere see the new content, and the old children are dropped.
		DebugNode root = builder.root;
		name = root.name;
		text = root.text;
		attributes.clear();
		attributes.putAll(root.attributes);
		children.clear();
		children.addAll(root.children);
	}

	/**
	 * Builds the element tree from the parser's events. Text made only of whitespace, such as
	 * line breaks between elements, is not kept.
	 */
	private static class TreeBuilder extends DefaultHandler {
		DebugNode root;
		/**
		 * open holds the chain of elements from the root to the one being read; texts holds one
		 * buffer per open element, kept in step with it.
		 */
		private final Stack<DebugNode> open = new Stack<DebugNode>();
		private final Stack<StringBuilder> texts = new Stack<StringBuilder>();

		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// external entities and DTDs are read as empty
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attrs) {
			// The qualified name is preferred, with the local name used when the parser reports an
			// empty one; any prefix stays part of the name.
			DebugNode node = new DebugNode(qName.length() > 0 ? qName : localName);
			for (int i = 0; i < attrs.getLength(); i++) {
				String attrName = attrs.getQName(i);
				node.attributes.put(attrName.length() > 0 ? attrName : attrs.getLocalName(i), attrs.getValue(i));
			}
			// The first element becomes the root; later ones attach to the innermost open element,
			// which keeps document order.
			if (open.isEmpty()) {
				root = node;
			} else {
				open.peek().children.add(node);
			}
			open.push(node);
			texts.push(new StringBuilder());
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (!texts.isEmpty()) {
				// Characters go to the innermost open element, so text split across several
				// callbacks or around child elements is joined into one string.
				texts.peek().append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			DebugNode node = open.pop();
			String s = texts.pop().toString();
			// Text with any non-whitespace is kept untrimmed, so "  a " stays "  a ".
			node.text = s.trim().length() > 0 ? s : null;
		}
	}

	/*** writing ***/

	public void write(OutputStream out) throws IOException {
		write(out, true);
	}

	/**
	 * Writes this element and its children as UTF-8 XML, with an XML declaration in front when
	 * header is true. The stream is flushed, not closed.
	 */
	public void write(OutputStream out, boolean header) throws IOException {
		// The writer is not closed because that would close the caller's stream; flushing pushes
		// the buffered encoder output into it.
		Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		if (header) {
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		}
		writeElement(w);
		w.flush();
	}

	public void save(File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			write(out, true);
		} finally {
			out.close();
		}
	}

	private void writeElement(Writer w) throws IOException {
		w.write('<');
		w.write(name);
		for (Map.Entry<String, String> e : attributes.entrySet()) {
			w.write(' ');
			w.write(e.getKey());
			w.write("=\"");
			w.write(escape(e.getValue(), true));
			w.write('"');
		}
		// An element with no text and no children is self-closed; an empty-string text still gets
		// an open and close tag pair.
		if (text == null && children.isEmpty()) {
			w.write("/>");
			return;
		}
		w.write('>');
		if (text != null) {
			// Text is written before all children, so text that stood between child elements when
			// parsed is written ahead of them.
			w.write(escape(text, false));
		}
		for (int i = 0; i < children.size(); i++) {
			children.get(i).writeElement(w);
		}
		w.write("</");
		w.write(name);
		w.write('>');
	}

	private static String escape(String s, boolean attribute) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&') {
				sb.append("&amp;");
			} else if (c == '<') {
				sb.append("&lt;");
			} else if (c == '>') {
				sb.append("&gt;");
			} else if (attribute && c == '"') {
				// Quotes are escaped only in attributes, whose values are written inside double
				// quotes.
				sb.append("&quot;");
			} else if (attribute && (c == '\n' || c == '\r' || c == '\t')) {
				// kept as character references, or the parser would turn them into spaces
				sb.append("&#").append((int) c).append(';');
			} else if (!attribute && c == '\r') {
				// A bare CR in text would become LF when read back under XML line-end rules, so it
				// is written as a character reference.
				sb.append("&#13;");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The element as XML text, without a declaration.
	 */
	@Override
	public String toString() {
		// Goes straight to writeElement, so no declaration is written.
		StringWriter w = new StringWriter();
		try {
			writeElement(w);
		} catch (IOException e) {
			// a StringWriter does not fail
		}
		return w.toString();
	}
}

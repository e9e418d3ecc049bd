/*
 * Reads a product name and version from an XML file into fields that start with defaults. load
 * runs a SAX parse with the inner handler, which gathers each element's text and, when a direct
 * child of the root closes, maps its tag to a key and calls the matching setter by reflection.
 * Other tags, deeper elements and the root itself leave the fields unchanged.
 */
package solrafen.frameworks.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Holds a product name and version read from an XML file, with "Solrafen Unknown Product" and "0" as
 * defaults when tags are missing.
 */
public class ProductInfo {

	private enum Key {
		NAME("NAME"), VERSION("VERSION");

		/**
		 * Matching ignores case, so "name" and "Name" both give NAME; any other tag gives null,
		 * which the handler skips.
		 */
		public static final Key fromXMLTag(String pXMLTag) {
			for (Key value : Key.values()) {
				if (value.xmlTag.equalsIgnoreCase(pXMLTag)) {
					return value;
				}
			}
			return null;
		}

		public final String xmlTag;

		private Key(String pXMLTag) {
			xmlTag = pXMLTag;
		}
	};

	private class MyHandler extends DefaultHandler {

		private String				currentValue	= "";
		private ArrayList<String>	path			= new ArrayList<String>();

		@Override
		public void characters(char pCharBuffer[], int pStart, int pLength) throws SAXException {
			// The parser may deliver one element's text in several calls, so the pieces are
			// appended rather than assigned.
			currentValue += new String(pCharBuffer, pStart, pLength);
		}

		@Override
		public void endElement(String pUri, String pLocalName, String pName) throws SAXException {
			String value = currentValue.trim();
			currentValue = "";
			path.remove(pName);
			// After the closing tag is removed, only the root is left in the path for a direct
			// child of the root; for <product><NAME>X</NAME></product> the path goes from
			// [product, NAME] to [product] and setName("X") runs, while the root's own end leaves
			// the path empty and is skipped.
			if (path.size() != 1) {
				return;
			}
			Key key = Key.fromXMLTag(pName);
			if (key == null) {
				return;
			}
			try {
				// look up the matching setter (e.g. SET_NAME -> setName) and pass it the value.
				Method method = ProductInfo.class.getDeclaredMethod(
						StringUtils.camelizeUnderscored("SET_" + key.xmlTag, false), new Class<?>[] { String.class });
				method.invoke(ProductInfo.this, new Object[] { value });
			} catch (NoSuchMethodException e) {
				// this needs to be a runtime problem.  an error is appropriate since it indicates a programming problem.
				LOGGER.error(e.getLocalizedMessage(), e);
			} catch (InvocationTargetException e) {
				LOGGER.error(e.getLocalizedMessage(), e);
			} catch (IllegalAccessException e) {
				LOGGER.error(e.getLocalizedMessage(), e);
			}
		}

		@Override
		public void startElement(String pUri, String pLocalName, String pName, Attributes pAttributes) throws SAXException {
			// Dropping text seen before a child starts keeps the parent's leading whitespace out
			// of the child's value.
			currentValue = "";
			path.add(pName);
		}

	}

	private final Logger LOGGER	= LoggerFactory.getLogger(ProductInfo.class);

	private String	name		= "Solrafen Unknown Product";
	private String	version		= "0";

	public String getName() {
		return name;
	}

	public String getNameAndVersion() {
		return getName() + " " + getVersion();
	}

	/**
	 * For the default name "Solrafen Unknown Product" this removes the match and trims to "Unknown
	 * Product".
	 */
	public String getShortName() {
		return name.replaceAll("(?i)solrafen", "").trim();
	}

	public String getVersion() {
		return version;
	}

	public void load(String pFullPath) throws SAXException, IOException {
		XMLReader parser = XMLReaderFactory.createXMLReader();
		// do not resolve external entities or DTDs
		try {
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// A parser that rejects a feature throws SAXException; it is logged and load continues
			// without setting the features after it.
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			LOGGER.warn(e.getLocalizedMessage(), e);
		}
		MyHandler handler = new MyHandler();
		parser.setContentHandler(handler);
		parser.setErrorHandler(handler);
		// Malformed XML or an unreadable file makes parse throw out of load, keeping whatever
		// values elements closed before the failure already set.
		parser.parse(new InputSource(new BufferedReader(
				new InputStreamReader(new FileInputStream(pFullPath), "UTF-8"))));
		LOGGER.info("Product: " + getNameAndVersion());
	}

	/**
	 * The handler finds this by the name setName, so renaming it leaves NAME unset and only logs
	 * NoSuchMethodException.
	 */
	protected void setName(String pName) {
		name = pName;
	}

	protected void setVersion(String pVersion) {
		version = pVersion;
	}

}

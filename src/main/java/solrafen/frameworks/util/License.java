/*
 * Holds the limits and feature switches of a product license and fills them from a license file or
 * string. loadFile reads the raw bytes, and loadString encodes a string as UTF-8; both pass the
 * bytes to parseLicense. parseLicense Base64-decodes them, cuts off everything from the signature
 * marker on, and SAX-parses the rest with the inner MyHandler. The handler maps each known element
 * to a Key and calls the matching setter by reflection, writing straight into this License's
 * fields. Only initFields, run by the constructor and reload, restores the defaults, so parsing a
 * second license into the same object keeps values it does not mention.
 */
package solrafen.frameworks.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/** Solrafen License Manager API.
 * Encapsulates the Solrafen Server or Client License file functionality. 
 *
 * Normal use is as follows: load the license file with loadFile, then check parameters.
 */
public class License {
    /**
     * Each constant pairs the XML element it is read from with the parameter type of its setter.
     * That type selects how endElement converts the element text. The setter name is built from
     * the constant name, not the tag, so a constant needs a setter of matching name and type.
     */
    private enum Key { ACCOUNTS                       ("ACCOUNTS", int.class),
                       CONC_CLIENTS                   ("UNIQUE_CONCURRENT_LOGINS", int.class),
                       CONNECT                        ("CONNECT_ENABLED", boolean.class),
                       CUSTOMER_ID                    ("CUSTOMER_ID", String.class),
                       EXPIRATION_DATE                ("EXPIRATION_DATE", String.class),
                       GROUP_CONF                     ("GROUP_CONFIGURATION_ENABLED", boolean.class),
                       GUI                            ("DESKTOP_GUI_ENABLED", boolean.class),
                       LICENSE_ID                     ("LICENSE_ID", String.class),    // something to uniquely identify the license
                       MAX_BW_KBPS                    ("MAXIMUM_BANDWIDTH", long.class),
                       PRODUCT_ID                     ("PRODUCT_ID", String.class),    // something to uniquely identify the product
                       
                       SHARED_CONN                    ("SHARED_ENDPOINTS_ENABLED", boolean.class),
                       HTTP_FALLBACK_SERVER_ENABLED   ("HTTP_FALLBACK_SERVER_ENABLED", boolean.class)
                       ;

        public final Class<?> clazz;
        public final String xmlTag;

        /**
         * Case-insensitive linear scan over all constants; an unknown tag yields null, which makes
         * endElement ignore that element.
         */
        public static final Key fromXMLTag(String xmlTag) {
            for (Key key : values()) {
                if (key.xmlTag.equalsIgnoreCase(xmlTag)) {
                    return key;
                }
            }
            return null;
        }
        
        Key(String xmlTag, Class<?> clazz) {
            this.xmlTag = xmlTag;
            this.clazz = clazz;
        }
    }
    
    /**
     * SAX callbacks that track where the parser is in the license document and apply each finished
     * element's text to the enclosing License. The first element seen becomes the root. Under a
     * LICENSES root, only a LICENSE child whose state attribute is default, in any case, is read.
     * A LICENSE root is read directly.
     */
    private class MyHandler extends DefaultHandler
    {
        private String mRootElement = null;
        /**
         * Set once the root element closes; parseLicense then treats a later parse error as
         * trailing content and ignores it.
         */
        private boolean mEolReached = false;
        private boolean mLicenseV3 = false;
        /**
         * True only while inside the selected license; elements outside it are skipped in
         * endElement.
         */
        private boolean mLicenseStarted = false;
        private String currentValue = "";
        
        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // The parser may deliver one element's text in several chunks, so they are appended
            // here and read only at endElement.
            currentValue += new String(ch, start, length);
        }
        
        @Override
        public void endElement(String uri,
                               String localName,
                               String name) throws SAXException {
            // Checked before the mLicenseStarted test, so the end of the document is noted even
            // when no license was selected.
            if (localName.equals(mRootElement)) {
                mEolReached = true;
            }

            if (!mLicenseStarted) {
                return;
            }

            if (localName.equalsIgnoreCase("LICENSE")) {
                mLicenseStarted = false;
            }

            currentValue = currentValue.trim();
            // The lookup uses the qualified name; the closing LICENSE tag itself matches no Key
            // and returns here.
            Key key = Key.fromXMLTag(name);
            if (key == null) {
                return;
            }
            try {
                // The setter is looked up among License's declared methods, by a name derived from
                // SET_ plus the constant name and with key.clazz as its parameter. A missing
                // setter is only logged, and the field keeps its previous value.
                Method method = License.class.getDeclaredMethod(
                        StringUtils.camelizeUnderscored("SET_" + key.name(), false), key.clazz);
                if (key.clazz == int.class) {
                    method.invoke(License.this, ConversionUtils.intFromString(currentValue, Integer.MAX_VALUE, false));
                } else if (key.clazz == long.class) {
                    method.invoke(License.this, ConversionUtils.longFromString(currentValue, Long.MAX_VALUE, false));
                    // The clamp value is Long.MAX_VALUE divided by 1000, rounded down:
                    // 9223372036854775807 / 1000 = 9223372036854775.807, so multiplying the stored
                    // value by 1000 still fits in a long.
                    if (key == Key.MAX_BW_KBPS && getMaxBwKbps() > 9223372036854775L) {
                        // Clamp max bandwidth so that it does not overflow
                        // when converted to bits per second
                        setMaxBwKbps(9223372036854775L);
                    }
                } else if (key.clazz == boolean.class) {
                    // Only yes, in any letter case, enables a feature; no, empty text or anything
                    // else sets false.
                    method.invoke(License.this, currentValue.equalsIgnoreCase("yes"));
                } else {
                    method.invoke(License.this, currentValue);
                }
            } catch (NoSuchMethodException e) {
                LOGGER.error(e.getLocalizedMessage(), e);
            } catch (InvocationTargetException e) {
                LOGGER.error(e.getLocalizedMessage(), e);
            } catch (IllegalAccessException e) {
                LOGGER.error(e.getLocalizedMessage(), e);
            }
            currentValue = "";
        }
        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
            // The first call fixes the root element, and with it the layout, for the whole parse.
            if (mRootElement == null) {
                mRootElement = localName;
                if (localName.equalsIgnoreCase("LICENSES")) {
                    mLicenseV3 = true;
                } else if (localName.equalsIgnoreCase("LICENSE")) {
                    mLicenseStarted = true;
                }
            } else if (mLicenseV3 && localName.equalsIgnoreCase("LICENSE")) {
                // In the multi-license layout only an entry marked default is applied; the others
                // are parsed but their values are dropped.
                if ("default".equalsIgnoreCase(attributes.getValue("state"))) {
                    mLicenseStarted = true;
                }
            }
            // A version attribute is taken from every LICENSE or LICENSES element, selected or
            // not, so the last one seen wins.
            if (localName.equalsIgnoreCase("LICENSE") || localName.equalsIgnoreCase("LICENSES")) {
                String v = attributes.getValue("version");
                if (v != null) {
                    setVersion(v);
                }
            }
            // Clearing here drops whitespace between tags, so an element's value holds only its
            // own text.
            currentValue = "";
        }
    };

    private static final Logger LOGGER = LoggerFactory.getLogger(License.class);
    /**
     * Separates the XML from whatever follows it in the decoded license; see retrieveXmlLicense.
     */
    static final String LICENSE_SIGNATURE = "==SIGNATURE==";
    /**
     * Default for count limits that the license leaves unset.
     */
    public static final int UNLIMITED = Integer.MAX_VALUE;
    public static final long UNLIMITEDL = Long.MAX_VALUE;
    
    private int accounts = UNLIMITED;
    private int concClients = UNLIMITED;
    private boolean connect = true;
    private String customerId = "";
    private String expirationDate = "";
    private boolean groupConf = true;
    private boolean gui = true;
    /**
     * Raw, still Base64-encoded bytes of the last license that passed isValid. Null until then;
     * this is what writeLicense writes.
     */
    private byte[] licenseContents = null;
	private String licenseId = "";
	/**
	 * Default bandwidth ceiling, equal to the clamp endElement applies, so that kbps times 1000
	 * cannot overflow a long.
	 */
	private long maxBwKbps = 9223372036854775L;
    /**
     * Set by loadFile before the file is read, and reused by reload.
     */
    private String path = null;
    private String productId = "";
    private boolean sharedConn = true;
    private boolean httpFallbackServerEnabled = true;
    private String version = "";

    public License() {
        initFields();
    }
    
    public int getAccounts() {
		return accounts;
	}
    public int getConcClients() {
		return concClients;
	}
    public String getCustomerId() {
		return customerId;
	}
    public String getExpirationDate() {
		return expirationDate;
	}
    public String getLicenseId() {
        return licenseId;
    }
    public long getMaxBwKbps() {
		return maxBwKbps;
	}
    public String getPath() {
		return path;
	}
    public String getProductId() {
        return productId;
    }
    public String getVersion() {
        return version;
    }
    
    /**
     * Restores the field defaults but leaves path, licenseContents and version untouched.
     */
    private void initFields() {
        accounts = UNLIMITED;
        concClients = UNLIMITED;
        connect = true;
        customerId = "";
        expirationDate = "";
        groupConf = true;
        gui = true;
        licenseId = "";
        maxBwKbps = 9223372036854775L;
        productId = "";
        sharedConn = true;
        httpFallbackServerEnabled = true;
    }
    
	public boolean isConnect() {
		return connect;
	}

	public boolean isGroupConf() {
		return groupConf;
	}

	public boolean isGui() {
		return gui;
	}

	public boolean isSharedConn() {
		return sharedConn;
	}
	
    /**
     * @return whether HTTP fallback server is enabled or not.
     */
	public boolean isHttpFallbackServerEnabled() {
		return httpFallbackServerEnabled;
	}

    /**
     * A license is valid only when it names a non-empty LICENSE_ID and keeps the desktop GUI
     * enabled. With the defaults, an empty id, it is invalid.
     */
    public boolean isValid() {
        return ((getLicenseId().length() > 0 && isGui()));
    }

    public void loadFile(String path) throws SAXException, IOException {
		// Stored first, so getPath and reload see it even when reading or parsing then fails.
		this.path = path;

		File file = new File(path);
		if (file.length() > Integer.MAX_VALUE) {
		    assert false;
		    LOGGER.warn("Unexpectedly large license file: " + path);
		}
		byte[] buffer;

		InputStream inputStream = new FileInputStream(file);
		// Must use int to get array size.  Warning: loss of precision possible
		buffer = new byte[(int) file.length()];
		try {
		    inputStream.read(buffer);
		} catch (IOException e) {
		    throw e;
		} finally {
		    inputStream.close();
		}

		parseLicense(buffer);
	}
	
	public void loadString(String license) throws SAXException, IOException {
		// The string must be in the same Base64 form as file contents, not plain XML, because
		// parseLicense decodes it first.
		parseLicense(license.getBytes("UTF-8"));
	}

	/**
	 * Decodes the whole buffer as Base64, reads the result as UTF-8 and trims surrounding
	 * whitespace. An ArrayIndexOutOfBoundsException from the decoder becomes a SAXException, so
	 * callers see corruption as a parse error.
	 */
	protected String decodeLicense(byte[] buffer) throws SAXException {
		Base64 decode = new Base64();
		String result = null;
		
		try {
			result = new String(decode.decode(buffer), "UTF-8").trim();
		} catch (UnsupportedEncodingException e) {
			//All Java implementations are supposed to handle "UTF-8", so this should never happen
			throw new Error(e);
		} catch (java.lang.ArrayIndexOutOfBoundsException e){  //Thrown by decode on corrupted input
			throw new SAXException("Corrupted License");
		}

		LOGGER.debug("License: " + result);
		
		return result;
	}

	protected String retrieveXmlLicense(String pDecoded) {
		// Keeps only the text before the first marker. For example,
		// <LICENSE>...</LICENSE>==SIGNATURE==abc yields <LICENSE>...</LICENSE>; without a marker
		// the whole text is returned.
		int pos = pDecoded.indexOf(LICENSE_SIGNATURE);
		return pos>=0 ? pDecoded.substring(0, pos) : pDecoded;
	}

	/**
	 * 
	 * @param buffer  contents of the license file
	 * @throws SAXException
	 * @throws IOException
	 */
	protected void parseLicense(byte[] buffer) throws SAXException, IOException {
	    String strippedLicense = retrieveXmlLicense(decodeLicense(buffer));
	    XMLReader reader = XMLReaderFactory.createXMLReader();
	    // Do not resolve external entities
	    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    MyHandler handler = new MyHandler(); // Parse only until the end of its internal wrapped license
	    reader.setContentHandler(handler);
	    // As error handler, DefaultHandler ignores warnings and recoverable errors and throws
	    // fatal errors as SAXParseException.
	    reader.setErrorHandler(handler);
	    try {
	        reader.parse(new InputSource(new StringReader(strippedLicense))); // uses internal license wrapper instead of whole contents
	    } catch (SAXParseException sex) {
	        // A fatal error after the root element has closed is logged and ignored; one raised
	        // before that propagates to the caller.
	        if (!handler.mEolReached) {
	              throw sex;
	        }
	        LOGGER.debug("End of license reached, ignoring: " + sex);
	      }
	    // Fields set by the handler stay in place even for an invalid license; only the stored
	    // bytes depend on validity.
	    if (isValid()) {
	        licenseContents = buffer;
	    }
	}
	
	public void reload() throws SAXException, IOException {
	    assert getPath() != null;  // cannot reload a file that was not previously loaded
	    initFields();
	    // Unlike the initFields default, bandwidth starts at -1, so after reload it stays -1
	    // unless the file has a MAXIMUM_BANDWIDTH element.
	    maxBwKbps = -1;
	    loadFile(getPath());
	}

	/**
	 * MyHandler calls these protected setters through reflection, so each needs exactly the
	 * parameter type its Key declares. Renaming one only logs a NoSuchMethodException at parse
	 * time.
	 */
	protected void setAccounts(int accounts) {
	    this.accounts = accounts;
	}
	protected void setConcClients(int concClients) {
        this.concClients = concClients;
    }
	protected void setConnect(boolean connect) {
        this.connect = connect;
    }
	protected void setCustomerId(String customerId) {
        this.customerId = customerId;
    }
	protected void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }
	protected void setGroupConf(boolean groupConf) {
        this.groupConf = groupConf;
    }
	protected void setGui(boolean gui) {
        this.gui = gui;
    }
	protected void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }
	protected void setMaxBwKbps(long maxBwKbps) {
        this.maxBwKbps = maxBwKbps;
    }
	protected void setPath(String path) {
        this.path = path;
    }
	protected void setProductId(String productId) {
        this.productId = productId;
    }
	protected void setSharedConn(boolean sharedConn) {
        this.sharedConn = sharedConn;
    }
	
	/**
	 * 
	 * @param p_Enabled  whether HTTP fallback server is enabled or not.
	 */
	protected void setHttpFallbackServerEnabled(boolean p_Enabled) {
		this.httpFallbackServerEnabled = p_Enabled;
	}
	protected void setVersion(String version) {
        this.version = version;
    }
	
	/**
	 * Overwrites the file at path with the stored license bytes, so a valid license must have been
	 * loaded first. On Linux and Mac it then runs chmod 664 and logs a non-empty second element of
	 * the process result as an error, without throwing. The stream is closed in finally either
	 * way.
	 */
	public void writeLicense(String path) throws IOException, ProcessException {
	    assert licenseContents != null;
	    FileOutputStream fos = new FileOutputStream(path, false);
	    try {
	        fos.write(licenseContents);
	        if (MiscUtils.isLinux() || MiscUtils.isMac()) {
	            String result[] = ProcessUtils.execProcessAndWait (new String[]{"chmod", "664", path}, null);			
	            if (result[1].length()!= 0) {
	                LOGGER.error("Error setting file permissions for " + path + ": " + result[1]);
	            }
	        }
	    } finally {
	        fos.close();
	    }
	}
}

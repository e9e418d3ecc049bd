/*
 * Loads product data and licenses from files written into a temporary folder. The product test
 * expects the name from <Name> and the version from <VERSION>2.1</VERSION> rather than the nested
 * <version>9</version>, and expects fixed defaults when neither element is present. The license
 * tests expect loadString and loadFile to take Base64-encoded XML. Decoded XML without a LICENSE
 * root loads but stays invalid, while input that is not Base64 XML throws SAXException.
 */
package solrafen.frameworks.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.codec.binary.Base64;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXException;

/**
 * U5, U6: product information from XML, and licenses it rejects.
 */
public class ProductInfoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the contents as UTF-8 to a new file and returns its path; newFile fails if the name
     * is already used within the same test.
     */
    private String xml(String name, String contents) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    @Test
    public void loadsNameAndVersionFromXml() throws Exception {
        ProductInfo info = new ProductInfo();
        info.load(xml("product.xml", "<product><Name>Solrafen Widget</Name><info><version>9</version></info>"
                + "<VERSION>2.1</VERSION></product>"));
        assertEquals("Solrafen Widget 2.1", info.getNameAndVersion());
        // getShortName is expected to give the name without its "Solrafen" prefix.
        assertEquals("Widget", info.getShortName());

        ProductInfo defaults = new ProductInfo();
        defaults.load(xml("empty.xml", "<product><other>x</other></product>"));
        // load must not throw on a file lacking both elements, and the getters fall back to
        // defaults.
        assertEquals("Solrafen Unknown Product", defaults.getName());
        assertEquals("0", defaults.getVersion());
    }

    @Test
    public void licensesWithoutALicenseElementOrNotInBase64AreRejected() throws Exception {
        License license = new License();
        // This is valid Base64 of well-formed XML, but the root is <config> rather than <LICENSE>.
        // The LICENSE_ID inside is therefore not taken, and the id stays empty.
        license.loadString(Base64.encodeBase64String(
                "<config><LICENSE_ID>id-1</LICENSE_ID><CUSTOMER_ID>c</CUSTOMER_ID></config>".getBytes("UTF-8")));
        assertFalse(license.isValid());
        assertEquals("", license.getLicenseId());

        try {
            // Plain text is not Base64-encoded XML, so parsing must fail with SAXException.
            new License().loadString("this is not a license");
            fail("accepted text that is not Base64 XML");
        } catch (SAXException e) {
            // expected
        }
        License fromFile = new License();
        String path = xml("license.txt", "<LICENSE><LICENSE_ID>plain</LICENSE_ID></LICENSE>");
        try {
            fromFile.loadFile(path);
            fail("accepted a license file that is not Base64");
        } catch (SAXException e) {
            // Even a failed loadFile must record the path it was given, and the license must stay
            // invalid.
            assertEquals(path, fromFile.getPath());
            assertFalse(fromFile.isValid());
        }
    }
}

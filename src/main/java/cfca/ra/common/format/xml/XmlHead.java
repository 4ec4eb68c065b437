/*
 * Writes and skips the XML declaration. parse builds the declaration text once from the version,
 * encoding and optional standalone attributes. format appends it and the wrap, ignoring the input
 * object. unformat drops everything up to and including the first "?>".
 */
package cfca.ra.common.format.xml;

import cfca.ra.common.format.FormatElement;
import cfca.ra.common.format.FormatException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlHead extends XmlFormatElement {

    private static final String ATTR_VERSION = "version";
    private static final String ATTR_ENCODING = "encoding";
    private static final String ATTR_STANDALONE = "standalone";

    private String version;
    private String encoding;
    private String standalone;
    private String tag;

    /**
     * Changes the field only; the declaration text is built in parse, so calling this afterwards
     * does not alter the output.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @Override
    protected void addElement(FormatElement e) throws FormatException {
        throw new FormatException("cannot add element to XmlHead");
    }

    @Override
    public void format(Object obj, StringBuilder sb) {
        sb.append(tag);
        if (wrap != null) {
            sb.append(wrap);
        }
    }

    @Override
    public String unformat(String doc, Object obj) {
        // Example: for "<?xml version=\"V\"?><a/>" the two characters of "?>" are skipped too,
        // leaving "<a/>"; text without "?>" comes back unchanged.
        int index = doc.indexOf("?>");
        if (index == -1) {
            return doc;
        }
        return doc.substring(index + 2);
    }

    @Override
    public void parse(Node node) {
        NamedNodeMap attr = node.getAttributes();
        // version and encoding are required; a missing one throws a NullPointerException.
        version = attr.getNamedItem(ATTR_VERSION).getNodeValue();
        encoding = attr.getNamedItem(ATTR_ENCODING).getNodeValue();
        try {
            standalone = attr.getNamedItem(ATTR_STANDALONE).getNodeValue();
        } catch (Exception e) {
        }
        // With version V, encoding E and no standalone this yields <?xml version="V"
        // encoding="E"?>; a standalone value S is inserted as standalone="S" before the closing.
        StringBuilder sb = new StringBuilder().append("<?xml version=\"").append(version).append("\" encoding=\"")
                .append(encoding);
        if (standalone != null) {
            sb.append("\" standalone=\"").append(standalone);
        }
        tag = sb.append("\"?>").toString();
    }

}

/*
 * Embeds another named format inside this one, looking it up through Format.getFormat on every
 * call rather than once in parse. format accepts only an XmlFormat and adds back the wrap that
 * XmlFormat.format strips, so the embedded text ends with a wrap like its siblings. unformat hands
 * the text and target object to the referenced format.
 */
package cfca.ra.common.format.xml;

import cfca.ra.common.format.Format;
import cfca.ra.common.format.FormatElement;
import cfca.ra.common.format.FormatException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlRef extends XmlFormatElement {
    private static final String ATTR_NAME = "name";

    private String name;

    
    @Override
    protected void addElement(FormatElement e) throws FormatException {
        throw new FormatException("cannot add element to XmlRef[" + name + "]");
    }

    @Override
    public void format(Object obj, StringBuilder sb) throws FormatException {
        Format f = Format.getFormat(name);
        if (f instanceof XmlFormat) {
            sb.append(((XmlFormat) f).appendWrap(f.format(obj)));
        } else {
            throw new FormatException("XmlRef[" + name + "]: not ref to XmlFormat");
        }
    }

    @Override
    public String unformat(String doc, Object obj) throws FormatException {
        return Format.getFormat(name).unformat(doc, obj);
    }

    @Override
    public void parse(Node node) {
        NamedNodeMap attr = node.getAttributes();
        // The name attribute is required; without it parse throws a NullPointerException.
        name = attr.getNamedItem(ATTR_NAME).getNodeValue();
    }

}

/*
 * Base for the XML elements: it holds the wrap and skip flags that a parent copies in through
 * addElement, and parse lets a node's own formatSkip or unformatSkip attribute override the
 * inherited value, but only when that attribute is present.
 */
package cfca.ra.common.format.xml;

import cfca.ra.common.format.FormatElement;
import cfca.ra.common.format.FormatException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class XmlFormatElement extends FormatElement {
    private static final String ATTR_FORMAT_SKIP = "formatSkip";
    private static final String ATTR_UNFORMAT_SKIP = "unformatSkip";

    /**
     * 在标签内容后增加换行字符
     */
    protected String wrap;
    /**
     * 是否跳过不匹配的属性
     */
    protected boolean formatSkip = false;
    /**
     * When set, an element whose begin tag is not at the front of the text returns the text
     * unchanged instead of throwing.
     */
    protected boolean unformatSkip = false;

    @Override
    public void parse(Node node) throws FormatException, InstantiationException, IllegalAccessException,
            ClassNotFoundException {
        NamedNodeMap attr = node.getAttributes();
        try {
            formatSkip = Boolean.parseBoolean(attr.getNamedItem(ATTR_FORMAT_SKIP).getNodeValue());
        } catch (Exception e) {
        }
        try {
            unformatSkip = Boolean.parseBoolean(attr.getNamedItem(ATTR_UNFORMAT_SKIP).getNodeValue());
        } catch (Exception e) {
        }
    }

}

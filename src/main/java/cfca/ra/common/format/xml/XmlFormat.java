/*
 * Top-level XML format: parse reads wrap and the two skip flags from the config node, then builds
 * one child element for each element child node. format takes the text produced by the base Format
 * and removes the final wrap. Both unformat methods strip whitespace between tags before handing
 * the text on, since XmlField, XmlItem and XmlList look for their tags only at the front of the
 * text. appendWrap lets an XmlRef that embeds this format put that wrap back.
 */
package cfca.ra.common.format.xml;

import cfca.ra.common.format.Format;
import cfca.ra.common.format.FormatElement;
import cfca.ra.common.format.FormatException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * xml格式组装类
 * wrap属性只作用于XmlFormat的子元素
 */
public class XmlFormat extends Format {
   
    private static final String ATTR_WRAP = "wrap";
    private static final String ATTR_FORMAT_SKIP = "formatSkip";
    private static final String ATTR_UNFORMAT_SKIP = "unformatSkip";
    private static final String DEFAULT = "default";

    /**
     * 子元素后追加的换行字符
     */
    private String wrap;
    private boolean formatSkip = false;
    private boolean unformatSkip = false;

    /**
     * 在doc后增加换行 
     */
    String appendWrap(String doc) {
        if (wrap == null) {
            return doc;
        }
        return new StringBuilder(doc).append(wrap).toString();
    }

    @Override
    public String format(Object obj) throws FormatException {
    	String doc = super.format(obj);
        // Children append wrap after what they write, so the text normally ends with one wrap;
        // cutting wrap.length() characters removes it. With wrap "\r\n" the last two characters
        // go.
        if (wrap != null) {
            doc = doc.substring(0, doc.length() - wrap.length());
        }
        return doc;
    }

    @Override
    protected void addElement(FormatElement e) throws FormatException {
        // The settings are copied before the child's parse runs, so a child's own formatSkip or
        // unformatSkip attribute overrides them; none of the element parse methods reads wrap, so
        // it comes only from the parent.
        if (e instanceof XmlFormatElement) {
            ((XmlFormatElement) e).wrap = wrap;
            ((XmlFormatElement) e).formatSkip = formatSkip;
            ((XmlFormatElement) e).unformatSkip = unformatSkip;
            super.addElement(e);
        } else {
            throw new FormatException("only xml element can add to XmlFormat[" + name + "]");
        }
    }

    /**
     * 解析请求报文 ，删除标签之间所有的空格和回车 
     * @throws FormatException 
     */
    @Override
    public Object unformat(String doc) throws FormatException {
        // Example: "<a>1</a>\n  <b/>" becomes "<a>1</a><b/>"; a value made only of whitespace, as
        // in "<a> </a>", also becomes empty.
        doc = doc.trim().replaceAll(">\\s*<", "><");
        return super.unformat(doc);
    }

    @Override
    public String unformat(String doc, Object obj) throws FormatException {
        // Same cleanup for nested use, as through XmlRef.
        doc = doc.trim().replaceAll(">\\s*<", "><");
        return super.unformat(doc, obj);
    }

    @Override
    public void parse(Node node) throws FormatException, InstantiationException, IllegalAccessException,
            ClassNotFoundException {
        super.parse(node);
        NamedNodeMap attr = node.getAttributes();
        try {
            wrap = attr.getNamedItem(ATTR_WRAP).getNodeValue();
            // The value "default" means the platform line separator; otherwise the two-character
            // sequences \r and \n typed in the config become real control characters. A missing
            // attribute leaves wrap null.
            if (DEFAULT.equals(wrap)) {
                wrap = System.getProperty("line.separator");
            } else {
                wrap = wrap.replace("\\r", "\r").replace("\\n", "\n");
            }
        } catch (Exception e) {
        }
        try {
            // Only the text "true", ignoring case, turns a flag on; a missing attribute leaves it
            // false.
            formatSkip = Boolean.parseBoolean(attr.getNamedItem(ATTR_FORMAT_SKIP).getNodeValue());
        } catch (Exception e) {
        }
        try {
            unformatSkip = Boolean.parseBoolean(attr.getNamedItem(ATTR_UNFORMAT_SKIP).getNodeValue());
        } catch (Exception e) {
        }
        if (node.hasChildNodes()) {
            NodeList childList = node.getChildNodes();
            for (int i = 0; i < childList.getLength(); i++) {
                Node childNode = childList.item(i);
                if (childNode.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                String nodeName = childNode.getNodeName();
                // addElement runs before the child's parse, so the child already holds wrap when
                // it hands the settings on to its own children.
                FormatElement e = (FormatElement) createTag(nodeName);
                addElement(e);
                e.parse(childNode);
            }
        }
    }

}

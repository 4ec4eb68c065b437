/*
 * Writes and reads one leaf XML element holding a single value. format takes the value either from
 * the input object itself or from its field dataName through FormatUtil, padded to the configured
 * minimum length. It appends a begin tag, value and end tag, or an empty tag. unformat consumes
 * that element from the front of the text, converts the content back to the configured type, and
 * either stores it in the field or appends it to a list passed as obj, then returns the rest.
 * parse must run first because it builds the three tag strings; the parent copies in wrap and the
 * skip flags before parse, and the node's own skip attributes then override them.
 */
package cfca.ra.common.format.xml;

import cfca.ra.common.format.FormatElement;
import cfca.ra.common.format.FormatException;
import cfca.ra.common.format.FormatUtil;

import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlField extends XmlFormatElement {

    private static final String ATTR_TAG_NAME = "tagName";
    private static final String ATTR_DATA_NAME = "dataName";
    private static final String ATTR_TYPE = "type";
    private static final String ATTR_DESC = "desc";
    private static final String ATTR_LENGTH = "length";
    private static final String ATTR_LPAD = "lpad";
    private static final String ATTR_RPAD = "rpad";

    /**
     * Required: parse reads it outside any try, so a node without tagName fails with a
     * NullPointerException.
     */
    private String tagName;

    /**
     * 属性的数据字段名，如果为null，直接取输入数据
     */
    private String dataName;

    /**
     * 数据类型
     */
    private String type = "java.lang.String";

    /**
     * When set, error messages use it in place of the dataName or tagName text.
     */
    private String desc;

    /**
     * 结果字符串最小长度，length=-1表示不限制长度 
     */
    private int length = -1;
    /**
     * 左扩字符，表示扩至最小长度 
     */
    private char lpad = '\0';
    /**
     * 右扩字符，表示扩至最小长度 
     */
    private char rpad = '\0';

    /**
     * Built once in parse from tagName; for tagName "id" these are "<id>", "</id>" and "<id/>".
     */
    private String beginTag;
    private String endTag;
    private String emptyTag;

    @Override
    protected void addElement(FormatElement e) throws FormatException {
        throw new FormatException("cannot add element to XmlField[" + tagName + "][" + dataName + "]");
    }

    @Override
    public void format(Object obj, StringBuilder sb) throws FormatException {
        String value = null;
        try {
            if (dataName == null) {
                // With no dataName the input object itself is the value, as when a parent list
                // hands each entry to this field.
                value = FormatUtil.getValue(obj, length, lpad, rpad, true);
            } else {
                value = FormatUtil.getFieldValue(obj, dataName, type, length, lpad, rpad, true, formatSkip);
            }
        } catch (Exception e) {
            // Any failure in reading or converting is reported under desc, or under dataName when
            // desc is absent.
            throw new FormatException((desc == null ? "dataName[" + dataName + "]" : desc) + " wrong value", e);
        }
        if (value == null) {// 空值：跳过或生成空标签
            // A null value with formatSkip set writes nothing at all, not even the wrap.
            if (formatSkip) {
                return;
            }
            sb.append(emptyTag);
        } else {
            // beginTag，必定不含wrap
            sb.append(beginTag).append(value).append(endTag);
        }
        // wrap，在beginTag和endTag之后添加
        if (wrap != null) {
            sb.append(wrap);
        }
    }

    @Override
    public String unformat(String doc, Object obj) throws FormatException {
        // An empty tag consumes only itself; in list mode a null entry is appended, and for an
        // object the field is left unchanged.
        if (doc.startsWith(emptyTag)) {
            if (obj instanceof List) {
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>) obj;
                list.add(null);
            }
            return doc.substring(emptyTag.length());
        }
        // Tags are matched only at the front of the text, so fields must appear in configured
        // order; with unformatSkip the text is returned untouched for the next sibling to try.
        if (!doc.startsWith(beginTag)) {
            if (unformatSkip) {
                return doc;
            }
            throw new FormatException((desc == null ? "tagName[" + tagName + "]" : desc)
                    + " not found or wrong order");
        }
        // Example: with tagName id and text "<id>42</id><x/>", endIndex is 6, the value is "42"
        // and "<x/>" is returned.
        int endIndex = doc.indexOf(endTag);
        if (endIndex == -1) {
            throw new FormatException(endTag + " not found");
        }
        String value = doc.substring(beginTag.length(), endIndex);
        try {
            if (obj instanceof List) {
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>) obj;
                // A list receives a new value converted to type; otherwise the value is written
                // into the field dataName of obj.
                obj = FormatUtil.getObject(type, value, lpad, rpad);
                list.add(obj);
            } else {
                FormatUtil.setFieldValue(obj, dataName, type, value, lpad, rpad, unformatSkip);
            }
        } catch (Exception e) {
            throw new FormatException((desc == null ? "tagName[" + tagName + "]" : desc) + " wrong value", e);
        }
        return doc.substring(endIndex + endTag.length());
    }

    @Override
    public void parse(Node node) throws FormatException, InstantiationException, IllegalAccessException,
            ClassNotFoundException {
        super.parse(node);
        NamedNodeMap attr = node.getAttributes();
        tagName = attr.getNamedItem(ATTR_TAG_NAME).getNodeValue();
        beginTag = "<" + tagName + ">";
        endTag = "</" + tagName + ">";
        emptyTag = "<" + tagName + "/>";
        try {
            // Each optional attribute has its own try: for a missing one getNamedItem returns
            // null, the NullPointerException is dropped and the default stays; a non-numeric
            // length also keeps -1.
            dataName = attr.getNamedItem(ATTR_DATA_NAME).getNodeValue();
        } catch (Exception e) {
        }
        try {
            type = attr.getNamedItem(ATTR_TYPE).getNodeValue();
        } catch (Exception e) {
        }
        try {
            desc = attr.getNamedItem(ATTR_DESC).getNodeValue();
        } catch (Exception e) {
        }
        try {
            length = Integer.parseInt(attr.getNamedItem(ATTR_LENGTH).getNodeValue());
        } catch (Exception e) {
        }
        if (length != -1) { // length设置时才能设置lpad/rpad
            try {
                // The pad value must be exactly one character; that FormatException is rethrown,
                // while a missing attribute is ignored.
                String tmp = attr.getNamedItem(ATTR_LPAD).getNodeValue();
                if (tmp.length() != 1) {
                    throw new FormatException("XmlField[" + tagName + "][" + dataName + "]: lpad only one char");
                }
                lpad = tmp.charAt(0);
            } catch (FormatException e) {
                throw e;
            } catch (Exception e) {
            }
            try {
                String tmp = attr.getNamedItem(ATTR_RPAD).getNodeValue();
                if (tmp.length() != 1) {
                    throw new FormatException("XmlField[" + tagName + "][" + dataName + "]: rpad only one char");
                }
                rpad = tmp.charAt(0);
            } catch (FormatException e) {
                throw e;
            } catch (Exception e) {
            }
            // At most one side may pad; with neither set, both stay '\0'.
            if ((lpad != '\0') && (rpad != '\0')) {
                throw new FormatException("XmlField[" + tagName + "][" + dataName
                        + "]:lpad and rpad cannot both set or empty");
            }
        }
    }

}

/*
 * Describes one fixed-width field. parse reads its settings from an XML element's attributes, and
 * format writes the field's value padded to length. unformat takes the first length characters of
 * the input and stores them either on the target object or, inside a list, as a new list entry. It
 * is a leaf, so adding children throws. FixFormat and FixItem read its length when they add it, so
 * parse must run first.
 */
package cfca.ra.common.format.fix;

import cfca.ra.common.format.FormatElement;
import cfca.ra.common.format.FormatException;
import cfca.ra.common.format.FormatUtil;

import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * 用于标记定长的一个数据项
 */
public class FixField extends FixFormatElement {
    /**
     * Attribute names read by parse; only length is required.
     */
    private static final String ATTR_DATA_NAME = "dataName";
    private static final String ATTR_TYPE = "type";
    private static final String ATTR_DESC = "desc";
    private static final String ATTR_LENGTH = "length";
    private static final String ATTR_LPAD = "lpad";
    private static final String ATTR_RPAD = "rpad";

    /**
     * 数据字段属性名
     */
    private String dataName;

    /**
     * 字段对应的java类型，用于生成和解析格式文档
     * 默认为java.lang.String
     */
    private String type = "java.lang.String";

    /**
     * 描述信息，可用于出错信息
     */
    private String desc;

    /**
     * 字段长度
     */
    private int length = -1;

    /**
     * 左补齐填充字符
     */
    private char lpad = 0;

    /**
     * 右补齐填充字符
     */
    private char rpad = 0;

    /**
     * Read by FixFormat and FixItem to add up their minimum length; it stays -1 until parse sets
     * it.
     */
    int getLength() {
        return length;
    }

    protected void addElement(FormatElement e) throws FormatException {
        throw new FormatException("cannot add element to FixField[" + dataName + "]");
    }

    /**
     * With no dataName the whole object is the value; otherwise the named field is read with the
     * declared type. Either way the value is padded to length with whichever pad char is set.
     */
    public void format(Object obj, StringBuilder sb) throws FormatException {
        String value = null;
        try {
            if ( null == dataName) {
                value = FormatUtil.getValue(obj, length, lpad, rpad, false);
            } else {
                value = FormatUtil.getFieldValue(obj, dataName, type, length, lpad, rpad, false, false);
            }
        } catch (Exception e) {
            // Any failure is wrapped; the message names desc when given, else the dataName.
            throw new FormatException((desc == null ? "dataName[" + dataName + "]" : desc) + " wrong value", e);
        }

        sb.append(value);
    }

    public String unformat(String doc, Object obj) throws FormatException {
        // The input must hold at least length characters, e.g. length 8 with "12345" left fails
        // here.
        if ( doc.length() < length ) {
            throw new FormatException("message length error");
        }

        String value = doc.substring(0, length);
        try {
            // Inside a FixList the target is the list itself, so the converted value is appended
            // rather than set on a field.
            if (obj instanceof List) {
                List list = (List)obj;
                Object o = FormatUtil.getObject(type, value, lpad, rpad);
                list.add(o);
            } else {
                FormatUtil.setFieldValue(obj, dataName, type, value, lpad, rpad, false);
            }
        } catch (Exception e) {
            throw new FormatException((desc == null ? "dataName[" + dataName + "]" : desc) + " wrong value", e);
        }

        // Returns the unread rest for the next element, e.g. "ABCDEF" with length 2 stores "AB"
        // and returns "CDEF".
        return doc.substring(length);
    }

    public void parse(Node node) throws FormatException {
        NamedNodeMap attr = node.getAttributes();
        try {
            // getNamedItem returns null for a missing attribute, and the resulting exception is
            // ignored so the field default stays (dataName null, type String, desc null).
            dataName = attr.getNamedItem(ATTR_DATA_NAME).getNodeValue();
        } catch ( Exception ignored) { }
        try {
            type = attr.getNamedItem(ATTR_TYPE).getNodeValue();
        } catch ( Exception ignored) { }
        try {
            desc = attr.getNamedItem(ATTR_DESC).getNodeValue();
        } catch ( Exception ignored) { }
        // length is required: a missing attribute or a non-number throws out of parse.
        length = Integer.parseInt(attr.getNamedItem(ATTR_LENGTH).getNodeValue());
        try {
            String tmp = attr.getNamedItem(ATTR_LPAD).getNodeValue();
            if (tmp.length() != 1) {
                // This FormatException is rethrown below so the catch-all that ignores missing
                // attributes cannot hide it.
                throw new FormatException("FixField[" + dataName + "]: lpad only one char");
            }
            lpad = tmp.charAt(0);
        } catch (FormatException e) {
            throw e;
        } catch ( Exception ignored) { }
        try {
            String tmp = attr.getNamedItem(ATTR_RPAD).getNodeValue();
            if (tmp.length() != 1) {
                throw new FormatException("FixField[" + dataName + "]: rpad only one char");
            }
            rpad = tmp.charAt(0);
        } catch (FormatException e) {
            throw e;
        } catch ( Exception ignored) { }
        //左右补齐字符必须且只能设置其中一个
        if ((lpad == 0 && rpad == 0) || (lpad != 0 && rpad != 0) ) {
            // Char 0 marks an unset pad, so exactly one of lpad and rpad must be given; lpad="0"
            // alone passes, both or neither fail.
            throw new FormatException("FixField[" + dataName + "]: lpad and rpad cannot both set or empty");
        }
    }
}

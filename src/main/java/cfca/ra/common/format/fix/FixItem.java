/*
 * Groups fixed elements under one object. format picks the target, either the given object or its
 * dataName field, making a new class instance when that is null, then has each child write in
 * order. unformat finds or creates the target the same way, or inside a list creates one new
 * instance and appends it. It then passes the remaining text through each child in turn. minLength
 * sums the child fields and nested items.
 */
package cfca.ra.common.format.fix;

import cfca.ra.common.format.Format;
import cfca.ra.common.format.FormatElement;
import cfca.ra.common.format.FormatException;
import cfca.ra.common.format.FormatUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 用于组织多个数据项,
 * 包含FixFormatElement子元素
 */
public class FixItem extends FixFormatElement {
    private static final String ATTR_DATA_NAME = "dataName";
    private static final String ATTR_CLASS = "class";

    /**
     * 数据字段属性名
     */
    private String dataName;

    /**
     * 字段类
     */
    private Class<?> clazz;

    /**
     * 当前FixItem格式的最小长度
     */
    private int minLength = 0;

    /**
     * 子元素
     */
    private List<FormatElement> child = new ArrayList<FormatElement>();

    /**
     * Read by a parent container; complete only after all children are added.
     */
    int getMinLength() {
        return minLength;
    }

    /**
     * Same rule as FixFormat: FixList and FixRef children add nothing to minLength.
     */
    protected void addElement(FormatElement e) throws FormatException {
        if (! (e instanceof FixFormatElement)) {
            throw new FormatException("only fix element can add to FixItem[" + dataName + "]");
        }
        if (e instanceof FixField) {
            minLength += ((FixField) e).getLength();
        } else if (e instanceof FixItem) {
            minLength += ((FixItem) e).getMinLength();
        }

        child.add(e);
    }

    public void format(Object obj, StringBuilder sb)
            throws FormatException, InstantiationException, IllegalAccessException {
        Object tmp = null;
        // No dataName means the item's fields sit directly on the object passed in.
        if (null == dataName) {
            tmp = obj;
        } else {
            Field field = FormatUtil.getField(obj.getClass(), dataName, false);
            field.setAccessible(true);
            tmp = field.get(obj);
        }
        if ( null == tmp ) {
            // A null value is replaced by a new instance only for this output and is not stored
            // back. The class needs an accessible no-arg constructor.
            tmp = clazz.newInstance();
        } else if ( ! clazz.isInstance(tmp) ) {
            throw new FormatException("dataName[" + dataName + "]: " + tmp.getClass().getName()
                    + " not a " + clazz.getName());
        }
        for (int i = 0; i < child.size(); i++) {
            child.get(i).format(tmp, sb);
        }
    }

    public String unformat(String doc, Object obj)
            throws FormatException, InstantiationException, IllegalAccessException {
        // E.g. fields of 3 and 5 give minLength 8, so 7 characters fail before any child reads.
        if ( doc.length() < minLength ) {
            throw new FormatException("message length error");
        }

        Object tmp = null;
        // With no class, or no dataName outside a list, the children read straight into the given
        // object.
        if (null == clazz || (null == dataName && !(obj instanceof List))) {
            tmp = obj;
        } else if (obj instanceof List) {
            List list = (List)obj;
            tmp = clazz.newInstance();
            list.add(tmp);
        } else {
            Field field = FormatUtil.getField(obj.getClass(), dataName, false);
            field.setAccessible(true);
            tmp = field.get(obj);
            // A new instance is stored back into the field so the values read below stay on obj.
            if ( null == tmp ) {
                tmp = clazz.newInstance();
                field.set(obj, tmp);
            }
        }

        for (int i = 0; i < child.size(); i++ ) {
            // Each child consumes its prefix and returns the rest, so child order must match the
            // text layout.
            doc = child.get(i).unformat(doc, tmp);
        }

        return doc;
    }

    public void parse(final Node node)
            throws FormatException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        NamedNodeMap attr = node.getAttributes();
        try {
            // dataName is optional; a missing attribute leaves it null.
            dataName = attr.getNamedItem(ATTR_DATA_NAME).getNodeValue();
        } catch ( Exception ignored) { }
        // class is required: a missing attribute or an unknown class name throws out of parse.
        String className = attr.getNamedItem(ATTR_CLASS).getNodeValue();
        clazz = Class.forName(className);
        if (null != dataName && null == clazz) {
            throw new FormatException("FixItem[" + dataName + "]: class required when dataName not null");
        }
        if (node.hasChildNodes()) {
            NodeList childList = node.getChildNodes();
            for (int i = 0; i < childList.getLength(); i++ ) {
                Node childNode = childList.item(i);
                if (childNode.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                String nodeName = childNode.getNodeName();
                // Each child is parsed before it is added, so its length is known when minLength
                // is summed.
                FormatElement e = (FormatElement)Format.createTag(nodeName);
                e.parse(childNode);
                addElement(e);
            }
        }
    }
}

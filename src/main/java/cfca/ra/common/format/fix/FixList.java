/*
 * Repeated block of fields or items bound to a List field named by dataName. format writes every
 * child for each list entry in turn. unformat gets or creates the list, clears it unless append is
 * set, and runs all children against the list itself. Each FixField then appends a value and each
 * FixItem a new object. The count comes from the countName field, or reading continues until the
 * input runs out.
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
 * 用于定义重复的列表数据
 */
public class FixList extends FixFormatElement {
    /**
     * dataName is required; countName and append are optional.
     */
    private static final String ATTR_DATA_NAME = "dataName";
    private static final String ATTR_COUNT_NAME = "countName";
    private static final String ATTR_APPEND = "append";

    /**
     * 数据字段属性名
     */
    private String dataName;

    /**
     * 计数字段属性名
     */
    private String countName;

    /**
     * 置true时解析前不清空已有列表
     */
    private boolean append = false;

    /**
     * 子元素
     */
    private List<FormatElement> child = new ArrayList<FormatElement>();

    /**
     * Only these two kinds are accepted; unformat passes them the list as target, and both handle
     * a List.
     */
    protected void addElement(FormatElement e) throws FormatException {
        if (e instanceof FixField || e instanceof FixItem) {
            child.add(e);
        } else {
            throw new FormatException("only FixItem or FixField can add to FixList[" + dataName + "]");
        }
    }

    public void format(Object obj, StringBuilder sb)
            throws FormatException, InstantiationException, IllegalAccessException {
        Field field = FormatUtil.getField(obj.getClass(), dataName, false);
        field.setAccessible(true);
        Object tmp = field.get(obj);
        // A null list writes nothing, taking zero characters.
        if (null == tmp) {
            return;
        }
        if (! List.class.isInstance(tmp)) {
            throw new FormatException("dataName[" + dataName + "]: " + tmp.getClass().getName()
                    + " not a " + List.class.getName());
        }
        List<?> list = (List<?>)tmp;
        // Entries go outer and children inner, e.g. two entries with children A and B give A0 B0
        // A1 B1.
        for (int j = 0; j < list.size(); j++ ) {
            for (int i = 0; i < child.size(); i++) {
                child.get(i).format(list.get(j), sb);
            }
        }
    }

    public String unformat(String doc, Object obj)
            throws FormatException, InstantiationException, IllegalAccessException {
        Field field = FormatUtil.getField(obj.getClass(), dataName, false);
        field.setAccessible(true);
        Object tmp = field.get(obj);
        List<?> list = null;
        if (null == tmp) {
            // The new list is stored back so obj holds the parsed entries.
            list = new ArrayList<Object>();
            field.set(obj, list);
        } else if (List.class.isInstance(tmp)) {
            list = (List<?>)tmp;
        } else {
            throw new FormatException("dataName[" + dataName + "]: " + tmp.getClass().getName()
                    + " not a " + List.class.getName());
        }

        // 默认解析前清空列表
        if ( ! append ) {
            // With append true, the old entries stay and new ones follow them.
            list.clear();
        }

        if ( null == countName ) {
            // Without a count the list reads to the end, so it must come last. A partial record
            // left over, e.g. 2 characters after two 4-character records, fails in the child with
            // a length error.
            while ( doc.length() > 0 ) {
                for ( int i = 0; i < child.size(); i++ ) {
                    doc = child.get(i).unformat(doc, list);
                }
            }
        } else {
            // The count is read from another field of the same object, so that field must be
            // parsed earlier in the layout. A non-number throws.
            int count = Integer.parseInt(FormatUtil.getFieldValue(obj, countName, null, -1, (char)0, (char)0, false, false));
            // A count of zero or less reads no records.
            for (int j = 0; j < count; j++ ) {
                for (int i = 0; i < child.size(); i++ ) {
                    doc = child.get(i).unformat(doc,  list);
                }
            }
        }
        return doc;
    }

    public void parse(Node node)
            throws FormatException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        NamedNodeMap attr = node.getAttributes();
        // A missing dataName attribute throws here.
        dataName = attr.getNamedItem(ATTR_DATA_NAME).getNodeValue();
        // countName 可选
        try {
           countName = attr.getNamedItem(ATTR_COUNT_NAME).getNodeValue();
        }catch (Exception ignored){}
        // append 可选
        try {
            // Only "true", in any case, turns append on; other values leave it false.
            append = Boolean.parseBoolean(attr.getNamedItem(ATTR_APPEND).getNodeValue());
        } catch (Exception ignored){}
        if (node.hasChildNodes()) {
            NodeList childList = node.getChildNodes();
            for (int i = 0; i < childList.getLength(); i++ ) {
                Node childNode = childList.item(i);
                if (childNode.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                String nodeName = childNode.getNodeName();
                FormatElement e = (FormatElement)Format.createTag(nodeName);
                // Here the child is added before it is parsed, which works because FixList sums no
                // lengths.
                addElement(e);
                e.parse(childNode);
            }
        }
    }
}

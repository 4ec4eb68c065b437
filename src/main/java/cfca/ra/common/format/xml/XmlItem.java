/*
 * Maps a nested object, or the current object itself, to an XML element that wraps child elements.
 * format picks the object: the input when dataName is null, otherwise the named field read by
 * reflection. It checks the object against the configured class, then writes the begin tag, the
 * output of each child formatting from that object, and the end tag; with no tagName only the
 * children's output appears. unformat mirrors this. It cuts out the text between the tags and
 * chooses or creates the target object: a new instance appended to a list, the field's existing or
 * new value, or the input object. It then runs the children in order, each consuming from the
 * front.
 */
package cfca.ra.common.format.xml;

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

public class XmlItem extends XmlFormatElement {

    private static final String ATTR_TAG_NAME = "tagName";
    private static final String ATTR_DATA_NAME = "dataName";
    private static final String ATTR_CLASS = "class";

    private String tagName;

    /**
     * 如果dataName为null，直接取输入数据
     */
    private String dataName;

    /**
     * 如果此项非空，表示此对象是新建对象 
     */
    private Class<?> clazz;

    private String beginTag;
    private String endTag;
    private String emptyTag;

    /**
     * Run in this order both when writing and when reading, each child reading on from where the
     * previous one stopped.
     */
    private ArrayList<FormatElement> child = new ArrayList<FormatElement>();

    @Override
    protected void addElement(FormatElement e) throws FormatException {
        // As in XmlFormat, settings are copied before the child's own parse can override the skip
        // flags.
        if (e instanceof XmlFormatElement) {
            ((XmlFormatElement) e).wrap = wrap;
            ((XmlFormatElement) e).formatSkip = formatSkip;
            ((XmlFormatElement) e).unformatSkip = unformatSkip;
            child.add(e);
        } else {
            throw new FormatException("only var element can add to XmlItem[" + tagName + "][" + dataName + "]");
        }
    }

    @Override
    public void format(Object obj, StringBuilder sb) throws FormatException, InstantiationException,
            IllegalAccessException {
        Object tmp = null;
        if (dataName == null) {
            tmp = obj;
        } else {
            // With formatSkip a missing field returns null and nothing is written.
            Field field = FormatUtil.getField(obj.getClass(), dataName, formatSkip);
            if (field == null && formatSkip) {
                return;
            }
            field.setAccessible(true);
            tmp = field.get(obj);
        }
        if (tmp == null) {
            // Without tagName there is no empty tag, so a null object writes nothing.
            if (formatSkip || tagName == null) {
                return;
            }
            // A null object is written as an empty tag plus wrap; for tagName "p" that is "<p/>".
            sb.append(emptyTag);
            if (wrap != null) {
                sb.append(wrap);
            }
        } else {
            // When a class is configured, the object must be an instance of it, or formatting
            // fails.
            if ((clazz != null) && (!clazz.isInstance(tmp))) {
                throw new FormatException("dataName[" + dataName + "]: " + tmp.getClass().getName() + " not a "
                        + clazz.getName());
            }
            // Without tagName the children's output goes in directly, with no wrapper and no wrap
            // of this item's own.
            if (tagName != null) {
                sb.append(beginTag);
                if (wrap != null) {
                    sb.append(wrap);
                }
            }
            for (int i = 0; i < child.size(); i++) {
                child.get(i).format(tmp, sb);
            }
            if (tagName != null) {
                sb.append(endTag);
                if (wrap != null) {
                    sb.append(wrap);
                }
            }
        }
    }

    @Override
    public String unformat(String doc, Object obj) throws FormatException, InstantiationException,
            IllegalAccessException {
        String sub = null;
        int endIndex = -1;
        // Without tagName the children read straight from the text, and what they leave is
        // returned.
        if (tagName == null) {
            sub = doc;
        } else {
            // An empty tag is consumed and nothing is created: a list gets no entry and the field
            // keeps its value.
            if (doc.startsWith(emptyTag)) {
                return doc.substring(emptyTag.length());
            }
            if (!doc.startsWith(beginTag)) {
                // With a list, a missing begin tag is not an error; returning the text unchanged
                // tells the XmlList loop that nothing matched, which ends it.
                if ((obj instanceof List)) {
                    return doc;
                } else if (unformatSkip) {
                    return doc;
                } else {
                    throw new FormatException("tagName[" + tagName + "] not found or wrong order");
                }
            }
            // The content runs to the first end tag found.
            endIndex = doc.indexOf(endTag);
            if (endIndex == -1) {
                throw new FormatException(endTag + " not found");
            }
            sub = doc.substring(beginTag.length(), endIndex);
        }
        Object tmp = null;
        // With no class, or no dataName outside a list, the children read into the given object.
        if (clazz == null || (dataName == null && !(obj instanceof List))) {
            tmp = obj;
        } else if ((obj instanceof List)) {
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>) obj;
            tmp = clazz.newInstance();
            list.add(tmp);
        } else {
            // With unformatSkip a missing field leaves the text unconsumed.
            Field field = FormatUtil.getField(obj.getClass(), dataName, unformatSkip);
            if (field == null && unformatSkip) {
                return doc;
            }
            field.setAccessible(true);
            // An object already in the field is reused and filled; a new one is created and stored
            // only when the field is null.
            tmp = field.get(obj);
            if (tmp == null) {
                tmp = clazz.newInstance();
                field.set(obj, tmp);
            }
        }
        // Each child gets what the previous one left.
        for (int i = 0; i < child.size(); i++) {
            sub = child.get(i).unformat(sub, tmp);
        }
        if (tagName == null) {
            return sub;
        } else {
            // Example: for "<p><a>1</a></p><q/>" with tagName p, the children see "<a>1</a>" and
            // "<q/>" is returned; any text they leave inside the tags is dropped.
            return doc.substring(endIndex + endTag.length());
        }
    }

    @Override
    public void parse(Node node) throws FormatException, InstantiationException, IllegalAccessException,
            ClassNotFoundException {
        super.parse(node);
        NamedNodeMap attr = node.getAttributes();
        try {
            // tagName is optional; without it the three tag strings stay null and the item writes
            // and reads only its children.
            tagName = attr.getNamedItem(ATTR_TAG_NAME).getNodeValue();
            beginTag = "<" + tagName + ">";
            endTag = "</" + tagName + ">";
            emptyTag = "<" + tagName + "/>";
        } catch (Exception e) {
        }

        try {
            dataName = attr.getNamedItem(ATTR_DATA_NAME).getNodeValue();
        } catch (Exception e) {
        }
        try {
            String className = attr.getNamedItem(ATTR_CLASS).getNodeValue();
            clazz = Class.forName(className);
        } catch (NullPointerException e) { // no class attribute; an unknown class throws
        }
        // A dataName needs a class so that unformat can create the object when the field or list
        // has none.
        if ((dataName != null) && (clazz == null)) {
            throw new FormatException("XmlItem[" + tagName + "][" + dataName
                    + "]: class required when dataName not null");
        }
        if (node.hasChildNodes()) {
            NodeList childList = node.getChildNodes();
            for (int i = 0; i < childList.getLength(); i++) {
                Node childNode = childList.item(i);
                if (childNode.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                String nodeName = childNode.getNodeName();
                // Children are built as in XmlFormat, with settings copied in before each child
                // parses its node.
                FormatElement e = (FormatElement) Format.createTag(nodeName);
                addElement(e);
                e.parse(childNode);
            }
        }
    }

}

/*
 * Maps a List held in field dataName of the input object to a run of repeated child elements,
 * optionally wrapped in a tag. format reads the list and, for each entry, runs every child in
 * order on that entry. unformat finds the list in the field or creates one, clears it unless
 * append is set, then passes the text through the children round after round. Each child receives
 * the list as obj and appends what it parses. Only XmlField and XmlItem are accepted as children,
 * and each of them switches to list mode when given a List.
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

public class XmlList extends XmlFormatElement {

    private static final String ATTR_TAG_NAME = "tagName";
    private static final String ATTR_DATA_NAME = "dataName";
    private static final String ATTR_APPEND = "append";

    /**
     * 标签名 
     */
    private String tagName;

    /**
     * 必填
     */
    private String dataName;

    /**
     * 如果append为true，数据列表不清空，追加元素
     */
    private boolean append = false;

    /**
     * Built from tagName in parse; null when tagName is absent.
     */
    private String beginTag;
    private String endTag;
    private String emptyTag;

    private ArrayList<FormatElement> child = new ArrayList<FormatElement>();

    @Override
    protected void addElement(FormatElement e) throws FormatException {
        // Only these two elements handle a List passed as obj, appending one entry per match.
        if (!(e instanceof XmlField) && !(e instanceof XmlItem)) {
            throw new FormatException("only XmlItem or XmlField can add to XmlList[" + tagName + "][" + dataName + "]");
        }
        ((XmlFormatElement) e).wrap = wrap;
        ((XmlFormatElement) e).formatSkip = formatSkip;
        ((XmlFormatElement) e).unformatSkip = unformatSkip;
        child.add(e);
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void format(Object obj, StringBuilder sb) throws FormatException, InstantiationException,
            IllegalAccessException {
        Object tmp = null;
        // The list comes from field dataName; with formatSkip a missing field writes nothing.
        Field field = FormatUtil.getField(obj.getClass(), dataName, formatSkip);
        if (field == null && formatSkip) {
            return;
        }
        field.setAccessible(true);
        tmp = field.get(obj);
        if (tmp == null) {
            // Without tagName there is no empty tag, so a null list writes nothing.
            if (formatSkip || tagName == null) {
                return;
            }
            sb.append(emptyTag);
            if (wrap != null) {
                sb.append(wrap);
            }
        } else {
            // A value in the field that is not a List is an error.
            if (!List.class.isInstance(tmp)) {
                throw new FormatException("dataName[" + dataName + "]: " + tmp.getClass().getName() + " not a "
                        + List.class.getName());
            }
            List<?> list = (List<?>) tmp;
            if (tagName != null) {
                sb.append(beginTag);
                if (wrap != null) {
                    sb.append(wrap);
                }
            }
            // Each entry passes through every child in order: entries x, y with children A, B give
            // A(x), B(x), A(y), B(y).
            for (int j = 0; j < list.size(); j++) {
                for (int i = 0; i < child.size(); i++) {
                    child.get(i).format(list.get(j), sb);
                }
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
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public String unformat(String doc, Object obj) throws FormatException, InstantiationException,
            IllegalAccessException {
        String sub = null;
        int endIndex = -1;
        if (tagName == null) {
            sub = doc;
        } else {
            // An empty tag returns before the list is touched, so the field keeps its current list
            // even when append is false.
            if (doc.startsWith(emptyTag)) {
                return doc.substring(emptyTag.length());
            }
            if (!doc.startsWith(beginTag)) {
                if (unformatSkip) {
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
        // With unformatSkip a missing field leaves the text unconsumed.
        Field field = FormatUtil.getField(obj.getClass(), dataName, unformatSkip);
        if (field == null && unformatSkip) {
            return doc;
        }
        field.setAccessible(true);
        tmp = field.get(obj);
        List<?> list = null;
        // A null field gets a new ArrayList stored in it, which the children then fill.
        if (tmp == null) {
            list = new ArrayList();
            field.set(obj, list);
        } else {
            if (!List.class.isInstance(tmp)) {
                throw new FormatException("dataName[" + dataName + "]: " + tmp.getClass().getName() + " not a "
                        + List.class.getName());
            }
            list = (List<?>) tmp;
        }
        if (!append) { // 不是追加，先清空list
            list.clear();
        }
        String subTmp = sub;
        // Each round passes the input through all children in turn, each going on from where the
        // previous one stopped. The loop stops when a round consumes nothing, which prevents an
        // endless loop on text that does not match.
        while (sub.length() > 0) {
            // Example: with one XmlField child of tagName v and sub "<v>1</v><v>2</v>", round one
            // leaves "<v>2</v>" with the list holding 1; round two leaves "" with 1 and 2, and the
            // loop condition ends it.
            for (int i = 0; i < child.size(); i++) {
                subTmp = child.get(i).unformat(subTmp, list);
            }
            // An XmlItem child given the list returns unmatched text unchanged; an XmlField child
            // does so only with unformatSkip and otherwise throws, so trailing foreign text stops
            // the loop quietly only in those cases.
            if (sub.equals(subTmp)) {
                break; // 无法匹配，直接跳出
            }
            sub = subTmp; // 匹配，去掉已匹配子串
        }
        // Without tagName the unmatched rest goes back to the caller; with it, reading continues
        // after the end tag.
        if (tagName == null) {
            return sub;
        } else {
            return doc.substring(endIndex + endTag.length());
        }
    }

    @Override
    public void parse(Node node) throws FormatException, InstantiationException, IllegalAccessException,
            ClassNotFoundException {
        super.parse(node);
        NamedNodeMap attr = node.getAttributes();
        try {
            // tagName可选
            tagName = attr.getNamedItem(ATTR_TAG_NAME).getNodeValue();
            // Without tagName the tag strings stay null and the list is written and read without a
            // wrapper.
            beginTag = "<" + tagName + ">";
            endTag = "</" + tagName + ">";
            emptyTag = "<" + tagName + "/>";
        } catch (Exception e) {
        }
        // dataName is required: it is read outside a try, so a missing attribute throws a
        // NullPointerException.
        dataName = attr.getNamedItem(ATTR_DATA_NAME).getNodeValue();
        try {
            // A missing append attribute leaves it false, so reading replaces the list's contents.
            append = Boolean.parseBoolean(attr.getNamedItem(ATTR_APPEND).getNodeValue());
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
                // Children are built as in XmlFormat, with settings copied in before each child
                // parses its node.
                FormatElement e = (FormatElement) Format.createTag(nodeName);
                addElement(e);
                e.parse(childNode);
            }
        }
    }

}

/*
 * Top-level fixed-length format whose children must all be fixed elements. parse turns each child
 * XML element into an element, parses it and adds it. Adding sums a minimum length from fields and
 * nested items, and both unformat overloads reject shorter input before handing over to Format.
 */
package cfca.ra.common.format.fix;

import cfca.ra.common.format.Format;
import cfca.ra.common.format.FormatElement;
import cfca.ra.common.format.FormatException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 用于定长格式标记，FixFormat顶层为Format，
 * 只能由FixFormatElement组成
 */
public class FixFormat extends Format {
    /**
     * 当前格式的最小长度
     */
    private int minLength = 0;

    int getMinLength() {
        return minLength;
    }

    /**
     * Rejects any child that is not a fixed element, so a fixed format cannot mix in other element
     * kinds.
     */
    protected void addElement(FormatElement e) throws FormatException {
        if (! (e instanceof FixFormatElement)) {
            throw new FormatException("only fix element can add to FixFormat[" + name + "]");
        }
        // The child is parsed before it is added, so its length is known here.
        if (e instanceof FixField) {
            // Only FixField and FixItem add to the minimum, since a FixList or FixRef has no fixed
            // size. E.g. fields of 4 and 6 plus an item of minimum 10 give 20.
            minLength += ((FixField) e).getLength();
        } else if (e instanceof FixItem) {
            minLength += ((FixItem) e).getMinLength();
        }
        
        super.addElement(e);
    }

    public Object unformat(String doc) throws FormatException {
        // Fails early on input that cannot fill every fixed part, before any child reads.
        if ( doc.length() < minLength ) {
            throw new FormatException("message length error");
        }

        return super.unformat(doc);
    }

    public String unformat(String doc, Object obj) throws FormatException {
        if ( doc.length() < minLength ) {
            throw new FormatException("message length error");
        }

        return super.unformat(doc, obj);
    }

    public void parse(final Node node) throws FormatException, InstantiationException, IllegalAccessException,
            ClassNotFoundException {
        super.parse(node);
        if (node.hasChildNodes()) {
            NodeList childList = node.getChildNodes();
            for (int i = 0; i < childList.getLength(); i++ ) {
                Node childNode = childList.item(i);
                // Text and comment nodes between elements are skipped; only element nodes become
                // children.
                if (childNode.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                String nodeName = childNode.getNodeName();
                FormatElement e = (FormatElement)createTag(nodeName);
                e.parse(childNode);
                addElement(e);
            }
        }
    }
}

/*
 * Delegates to another format looked up by name on each call. parse reads only the name, so the
 * target only has to exist when format or unformat runs. It takes no children.
 */
package cfca.ra.common.format.fix;

import cfca.ra.common.format.Format;
import cfca.ra.common.format.FormatElement;
import cfca.ra.common.format.FormatException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * 引用另一个已定义的格式；format时要求引用的是FixFormat，unformat时不作判断
 */
public class FixRef extends FixFormatElement {
    private static final String ATTR_NAME = "name";

    /**
     * 引用的名字
     */
    private String name;

    @Override
    protected void addElement(FormatElement e) throws FormatException {
        throw new FormatException("cannot add element to FixRef[" + name + "]");
    }

    @Override
    public void format(Object obj, StringBuilder sb) throws FormatException {
        Format f = Format.getFormat(name);
        // Output is only produced through a FixFormat; any other kind of format throws here.
        if (f instanceof FixFormat) {
            sb.append(f.format(obj));
        } else {
            throw new FormatException("FixRef[" + name + "]: not ref to FixFormat");
        }
    }

    @Override
    public String unformat(String doc, Object obj) throws FormatException {
        // No type check here: any format found under the name reads the text and returns the
        // unread rest.
        return  Format.getFormat(name).unformat(doc, obj);
    }

    @Override
    public void parse(Node node) {
        NamedNodeMap attr = node.getAttributes();
        name = attr.getNamedItem(ATTR_NAME).getNodeValue();
    }
}

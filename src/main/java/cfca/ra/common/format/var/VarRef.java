/*
 * Delegates to another format registered under a name, looked up with Format.getFormat on each
 * call. format accepts only a VarFormat target and appends all of its output; unformat returns
 * whatever the referenced format leaves unread. removeLast does nothing, so an omitLast trim
 * ending on a reference leaves the text unchanged.
 */
package cfca.ra.common.format.var;

import cfca.ra.common.format.Format;
import cfca.ra.common.format.FormatElement;
import cfca.ra.common.format.FormatException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

@SuppressWarnings("rawtypes")
public class VarRef extends VarFormatElement {
	private static final String ATTR_NAME = "name";

	private String name;

	@Override
	protected void addElement(FormatElement e) throws FormatException {
		throw new FormatException("cannot add element to VarRef[" + name + "]");
	}

	@Override
	public void format(Object obj, StringBuilder sb)
			throws FormatException {
		// Lookup happens at format time, so the referenced format only has to be registered before
		// use, not before parse.
		Format f = Format.getFormat(name);
		if (f instanceof VarFormat) {
			sb.append(f.format(obj));
		} else {
			throw new FormatException("VarRef[" + name + "]: not ref to VarFormat");
		}
	}

	@Override
	public String unformat(String doc, Object obj)
			throws FormatException {
		return Format.getFormat(name).unformat(doc, obj);
	}

	@Override
	public void parse(Node node) {
		NamedNodeMap attr = node.getAttributes();
		// The name attribute is required; it is stored and resolved later.
		name = attr.getNamedItem(ATTR_NAME).getNodeValue();
	}
	
	@Override
	protected void removeLast(StringBuilder sb) {
	}
}

/*
 * Top-level variable-length format. parse reads omitLast, then creates one child per XML element
 * child, adding it before it parses so that it inherits omitLast. format builds the text with the
 * base Format and, when omitLast is set, lets the last child trim its trailing suffix from the
 * finished text.
 */
package cfca.ra.common.format.var;

import cfca.ra.common.format.Format;
import cfca.ra.common.format.FormatElement;
import cfca.ra.common.format.FormatException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 变长格式.
 */
public class VarFormat extends Format {
	private static final String ATTR_OMIT_LAST = "omitLast";

	/**
	 * When true, the last child's trailing suffix is dropped on output and may be missing on
	 * input.
	 */
	private boolean omitLast = false; // 忽略最末为VarItem,VarList或VarField而少输出的字段

	@Override
	public String format(Object obj)
			throws FormatException {
		String doc = super.format(obj);
		// Trimming happens after the full output exists, so only the very end of the document is
		// cut.
		if (omitLast) { // 处理省略后缀
			StringBuilder sb = new StringBuilder(doc);
			((VarFormatElement) child.get(child.size() - 1)).removeLast(sb);
			return sb.toString();
		}
		return doc;
	}

	@Override
	protected void addElement(FormatElement e)
			throws FormatException
			 {
		// The flag is copied here, before the child's own parse runs, so children read it during
		// their checks.
		if (e instanceof VarFormatElement) {
			((VarFormatElement) e).omitLast = omitLast; // 将VarFormat的omitLast设置下级
			super.addElement(e);
		} else {
			throw new FormatException("only fix element can add to VarFormat[" + name + "]");
		}
	}

	@Override
	public void parse(Node node)
			throws FormatException, InstantiationException, IllegalAccessException,
			ClassNotFoundException {
		super.parse(node);
		NamedNodeMap attr = node.getAttributes();
		try {
			// Read before children are created so that addElement can hand the value down.
			omitLast = Boolean.parseBoolean(attr.getNamedItem(ATTR_OMIT_LAST).getNodeValue());
		} catch (Exception e) {
		}

		if (node.hasChildNodes()) {
			final NodeList childList = node.getChildNodes();
			for (int i = 0; i < childList.getLength(); i++) {
				Node childNode = childList.item(i);
				if (childNode.getNodeType() == Node.ELEMENT_NODE) {
					String nodeName = childNode.getNodeName();
					FormatElement e = (FormatElement) createTag(nodeName);
					addElement(e);
					e.parse(childNode);
				}
			}
		}
	}
}

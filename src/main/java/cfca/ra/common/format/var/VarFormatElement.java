/*
 * Common base for variable-length elements. It holds the omitLast flag, which parse reads from an
 * attribute and which a parent's addElement overwrites. Each subclass implements removeLast to
 * delete its own trailing suffix from already formatted text.
 */
package cfca.ra.common.format.var;

import cfca.ra.common.format.FormatElement;
import cfca.ra.common.format.FormatException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * 变长格式化节点.
 * 
 * 变长格式化节点需要处理，当节点被作为VarFormat忽略最末节点时
 */
public abstract class VarFormatElement extends FormatElement {
	private static final String ATTR_OMIT_LAST = "omitLast";

	/**
	 * Subclasses that call super.parse may replace the inherited value with their own attribute.
	 */
	protected boolean omitLast = false;

	@Override
	public void parse(Node node) throws FormatException, InstantiationException, IllegalAccessException,
			ClassNotFoundException {
		NamedNodeMap attr = node.getAttributes();
		try {
			omitLast = Boolean.parseBoolean(attr.getNamedItem(ATTR_OMIT_LAST).getNodeValue());
		} catch (Exception e) {
		}
	}

	/**
	 * 面向未尾的修剪，将后缀修剪掉.
	 * @param sb 拼装过的数据
	 * 
	 * 每个变长格式节点，都有一个未尾的后缀，如果这个后缀需要忽略需要修剪掉
	 * 在VarItem/VarList/VarFormat中有omitLast的设置，当设置为忽略末尾的值时，将使用到改函数
	 */
	protected abstract void removeLast(StringBuilder sb);
}

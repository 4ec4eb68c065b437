/*
 * Writes one value between an optional prefix and a required suffix, and reads it back. The value
 * is either the object passed in (no dataName) or its named field, converted through FormatUtil
 * with the configured length and padding. unformat strips the prefix, takes the text up to the
 * first suffix, then either stores it in the field or appends it to a list when called from a
 * VarList. It returns the text after the suffix for the next sibling. parse must run before format
 * or unformat, and only after the parent's addElement has set omitLast.
 */
package cfca.ra.common.format.var;

import cfca.ra.common.format.FormatElement;
import cfca.ra.common.format.FormatException;
import cfca.ra.common.format.FormatUtil;

import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class VarField extends VarFormatElement {
	private static final String ATTR_DATA_NAME = "dataName";
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_DESC = "desc";
	private static final String ATTR_PREFIX = "prefix";
	private static final String ATTR_SUFFIX = "suffix";
	private static final String ATTR_LENGTH = "length";
	private static final String ATTR_LPAD = "lpad";
	private static final String ATTR_RPAD = "rpad";

	/**
	 * When null, format uses the passed object itself as the value, and unformat can only append
	 * the value to a list.
	 */
	private String dataName; // 数据名称
	private String type = "java.lang.String"; // 数据类型
	private String desc; // 字段说明
	private String prefix; // 前缀
	private String suffix; // 后缀
	/**
	 * Padding attributes are read only when a length is given; -1 also remains if the attribute is
	 * missing or not a number.
	 */
	private int length = -1; // 文本长度（-1不限定长度）
	private char lpad = 0; // 左补位字符(0：不填充)
	private char rpad = 0; // 右补位字符(0：不填充)

	@Override
	protected void addElement(FormatElement e) throws FormatException {
		// A field is a leaf and never holds child elements.
		throw new FormatException("cannot add element to VarField[" + dataName + "]");
	}

	@Override
	public void format(Object obj, StringBuilder sb)
			throws FormatException {
		String value = null;
		try {
			if (dataName == null) {
				value = FormatUtil.getValue(obj, length, lpad, rpad, false);
			} else {
				value = FormatUtil.getFieldValue(obj, dataName, type, length, lpad, rpad, false, false);
			}
		} catch (Exception e) {
			// The error names the field by desc when present, otherwise by dataName.
			throw new FormatException((desc == null ? "dataName[" + dataName + "]" : desc) + " wrong value", e);
		}

		if (prefix != null) {
			sb.append(prefix);
		}
		// The suffix must be the last text this element writes, because a parent's removeLast
		// deletes exactly suffix.length() characters from the end.
		sb.append(value).append(suffix);
	}

	@SuppressWarnings("unchecked")
	@Override
	public String unformat(String doc, Object obj) throws FormatException {

		if (prefix != null) {
			if (!doc.startsWith(prefix)) {
				throw new FormatException((desc == null ? "dataName[" + dataName + "]" : desc) + ": prefix[" + prefix
						+ "] not found or wrong order");
			}
			doc = doc.substring(prefix.length());
		}

		// The first occurrence ends the value, so a value can never contain its own suffix.
		// Example: prefix "[", suffix "|", doc "[ab|cd" becomes "ab|cd", endIndex is 2, value is
		// "ab" and "cd" is returned.
		final int endIndex = doc.indexOf(suffix);
		String value = null;
		// Only a last field under omitLast may lack its suffix; it then takes all remaining text
		// as its value.
		if (omitLast && endIndex == -1) { // 最末VarField,并且没有后缀
			value = doc;
		} else { // 非最末VarField,或者有后缀
			if (endIndex == -1) {
				throw new FormatException((desc == null ? "dataName[" + dataName + "]" : desc) + ": suffix["
						+ suffix + "] not found");
			}
			value = doc.substring(0, endIndex);
		}
		try {
			// Inside a VarList the target is the list itself, so each converted value becomes a
			// new element.
			if (obj instanceof List<?>) {
				List<Object> list = (List<Object>) obj;
				obj = FormatUtil.getObject(type, value, lpad, rpad);
				list.add(obj);
			} else {
				FormatUtil.setFieldValue(obj, dataName, type, value, lpad, rpad, false);
			}
		} catch (Exception e) {
			throw new FormatException((desc == null ? "dataName[" + dataName + "]" : desc) + " wrong value", e);
		}
		if (omitLast && endIndex == -1) { // 最末VarField,并且没有后缀
			// The whole remainder was consumed as the value, so nothing is left for later
			// siblings.
			return ""; // 后面的数据全部弃用
		}

		return doc.substring(endIndex + suffix.length());
	}

	@Override
	public void parse(Node node)
			throws FormatException
			 {
		// getNamedItem returns null for an absent attribute, so each optional read fails with an
		// exception that is swallowed, keeping the field's default.
		NamedNodeMap attr = node.getAttributes();
		try {
			dataName = attr.getNamedItem(ATTR_DATA_NAME).getNodeValue();
		} catch (Exception e) {
		}
		try {
			type = attr.getNamedItem(ATTR_TYPE).getNodeValue();
		} catch (Exception e) {
		}
		try {
			desc = attr.getNamedItem(ATTR_DESC).getNodeValue();
		} catch (Exception e) {
		}
		try {
			prefix = attr.getNamedItem(ATTR_PREFIX).getNodeValue();
		} catch (Exception e) {
		}
		// omitLast is already set here because the parent calls addElement before parse; a
		// required prefix cannot be combined with omitting the trailing text.
		if (prefix != null && omitLast) {
			throw new FormatException("VarField[" + dataName + "]: omitLast must be false when prefix not null");
		}
		// Unlike the other attributes, suffix has no fallback.
		suffix = attr.getNamedItem(ATTR_SUFFIX).getNodeValue();
		try {
			length = Integer.parseInt(attr.getNamedItem(ATTR_LENGTH).getNodeValue());
		} catch (Exception e) {
		}
		if (length != -1) {
			try { // 当有长度要求时才检测填充设置
				final String tmp = attr.getNamedItem(ATTR_LPAD).getNodeValue();
				if (tmp.length() != 1) {
					throw new FormatException("VarField[" + dataName + "]: lpad only one char");
				}
				lpad = tmp.charAt(0);
			} catch (FormatException e) {
				throw e;
			} catch (Exception e) { // getNamedItem()会有异常不能捕获FormatException
			}
			try { // 当有长度要求时才检测填充设置
				final String tmp = attr.getNamedItem(ATTR_RPAD).getNodeValue();
				if (tmp.length() != 1) {
					throw new FormatException("VarField[" + dataName + "]: rpad only one char");
				}
				rpad = tmp.charAt(0);
			} catch (FormatException e) {
				throw e;
			} catch (Exception e) { // getNamedItem()会有异常不能捕获FormatException
			}
			// At most one side may pad: lpad '0' with no rpad passes, and both left at 0 also
			// passes.
			if (!(lpad == 0 || rpad == 0)) {
				throw new FormatException("VarField[" + dataName + "]: lpad and rpad cannot both set or empty");
			}
		}
	}

	/**
	 * 面向未尾的修剪，将后缀修剪掉.
	 * 
	 * @param sb
	 *            拼装过的数据
	 */
	@Override
	protected void removeLast(StringBuilder sb) {
		// 修剪VarField的后缀
		sb.delete(sb.length() - suffix.length(), sb.length());
	}
}

/*
 * Formats a nested object, either a named field or the passed object itself, by running its
 * children in order between an optional prefix and suffix. unformat cuts its segment at the
 * suffix, finds or creates the target object, and feeds the segment through each child. Each child
 * consumes a leading part of the segment. Inside a VarList the target is the list: every call
 * creates a new clazz instance and appends it. A missing prefix or suffix there returns doc
 * unchanged, which tells the list loop that nothing was consumed.
 */
package cfca.ra.common.format.var;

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

public class VarItem extends VarFormatElement {
	private static final String ATTR_DATA_NAME = "dataName";
	private static final String ATTR_CLASS = "class";
	private static final String ATTR_PREFIX = "prefix";
	private static final String ATTR_SUFFIX = "suffix";

	private String dataName;
	/**
	 * Required when dataName is set; format checks values against it and unformat instantiates it,
	 * so it needs a public no-arg constructor.
	 */
	private Class<?> clazz; // 对应datename的class信息
	private String prefix; // 前缀
	private String suffix; // 后缀

	/**
	 * Each child receives this item's omitLast when it is added.
	 */
	private List<FormatElement> child = new ArrayList<FormatElement>(); // 子节点

	@Override
	protected void addElement(FormatElement e) throws FormatException {
		if (e instanceof VarFormatElement) {
			((VarFormatElement) e).omitLast = omitLast;
			child.add(e);
		} else {
			throw new FormatException("only var element can add to VarItem[" + dataName + "]");
		}
	}

	@Override
	public void format(Object obj, StringBuilder sb) throws FormatException, InstantiationException, IllegalAccessException {
		Object tmp = null;
		if (dataName == null) {
			tmp = obj;
		} else {
			// The field is read reflectively, so it may be private.
			Field field = FormatUtil.getField(obj.getClass(), dataName, false);
			field.setAccessible(true);
			tmp = field.get(obj);
		}
		// A null value writes prefix and suffix only when a suffix exists, so unformat can still
		// find an empty segment.
		if (tmp == null) {
			if (suffix != null) {
				if (prefix != null) {
					sb.append(prefix);
				}
				sb.append(suffix); // 有别于VarList，VarItem在没有子节点时，需要补后缀
			}
		} else {
			if (clazz != null && !clazz.isInstance(tmp)) {
				throw new FormatException("dataName[" + dataName + "]: " + tmp.getClass().getName() + " not a " + clazz.getName());
			}
			if (prefix != null) {
				sb.append(prefix);
			}
			for (int i = 0; i < child.size(); i++) {
				child.get(i).format(tmp, sb);
			}

			// Removes the last child's suffix before this item's own suffix is appended.
			if (omitLast) {
				((VarFormatElement) child.get(child.size() - 1)).removeLast(sb);
			}

			if (suffix != null) {
				sb.append(suffix);
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public String unformat(String doc, Object obj) throws FormatException, InstantiationException, IllegalAccessException {
		String sub = null;
		int endIndex = -1;
		if (suffix == null) { // VarItem没有后缀，则提交原文档
			sub = doc;
		} else {
			if (prefix != null) {
				if (!doc.startsWith(prefix)) {
					if (obj instanceof List) {
						return doc; // 满足VarItem放在VarList中且前缀不匹配时出现
					}
					throw new FormatException("dataName[" + dataName + "]: prefix[" + prefix + "] not found or wrong order");
				}
				doc = doc.substring(prefix.length());
			}
			// Example: prefix "{", suffix "}", doc "{a|b}rest" becomes "a|b}rest", endIndex is 3,
			// sub is "a|b" and "rest" is returned at the end.
			endIndex = doc.indexOf(suffix);
			if (omitLast && endIndex == -1) { // 最末VarItem,并且没有后缀
				sub = doc;
			} else { // 非最末VarItem,或者有后缀
				if (endIndex == -1) {
					if (obj instanceof List) {
						return doc; // 满足VarItem放在VarList中时出现
					}
					throw new FormatException("dataName[" + dataName + "]: suffix[" + suffix + "] not found");
				}
				sub = doc.substring(0, endIndex);
			}
		}

		Object tmp = null;
		// With no class, or no dataName outside a list, the children read from and write into the
		// parent object directly.
		if (clazz == null || (dataName == null && !(obj instanceof List))) { // 当前VarItem未指定数据区则为直接子类
			tmp = obj;
		} else if (obj instanceof List) {
			List<Object> list = (List<Object>) obj;
			tmp = clazz.newInstance(); // VarItem放到VarList中时需要新建元素
			list.add(tmp);
		} else {
			Field field = FormatUtil.getField(obj.getClass(), dataName, false);
			field.setAccessible(true);
			tmp = field.get(obj);
			// An existing object is filled in place; only a null field gets a fresh instance.
			if (tmp == null) {
				tmp = clazz.newInstance();
				field.set(obj, tmp);
			}
		}

		// Children run in order, each handing on the text it left unread.
		for (int i = 0; i < child.size(); i++) {
			sub = child.get(i).unformat(sub, tmp);
		}

		// 连续的VarItem，VarList放置无后缀
		if (suffix == null) {
			// Without a suffix this item has no own segment, so what the children left goes to the
			// next sibling.
			return sub;
		}

		// The segment was the whole remainder, so only what the children left is returned.
		if (omitLast && endIndex == -1) {
			return sub;
		}

		// 移除已解析字段
		return doc.substring(endIndex + suffix.length());
	}

	@Override
	public void parse(Node node) throws FormatException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		super.parse(node);
		NamedNodeMap attr = node.getAttributes();
		try {
			dataName = attr.getNamedItem(ATTR_DATA_NAME).getNodeValue();
		} catch (Exception e) {
		}
		try {
			String className = attr.getNamedItem(ATTR_CLASS).getNodeValue();
			clazz = Class.forName(className);
		} catch (NullPointerException e) { // no class attribute; an unknown class throws
		}
		if (dataName != null && clazz == null) { // 非直接子类需要指定类描述
			throw new FormatException("VarItem[" + dataName + "]: class required when dataName not null");
		}
		try {
			prefix = attr.getNamedItem(ATTR_PREFIX).getNodeValue();
		} catch (Exception e) {
		}
		// Relies on omitLast set from the parent or this node's attribute in super.parse.
		if (prefix != null && omitLast) {
			throw new FormatException("VarField[" + dataName + "]: omitLast must be false when prefix not null");
		}
		try {
			suffix = attr.getNamedItem(ATTR_SUFFIX).getNodeValue();
		} catch (Exception e) {
		}
		// A prefix without a suffix is rejected because unformat finds the end of the segment only
		// by the suffix.
		if (prefix != null && suffix == null) {
			throw new FormatException("VarItem[" + dataName + "]: suffix required when prefix not null");
		}
		if (node.hasChildNodes()) {
			final NodeList childList = node.getChildNodes();
			for (int i = 0; i < childList.getLength(); i++) {
				Node childNode = childList.item(i);
				if (childNode.getNodeType() == Node.ELEMENT_NODE) {
					String nodeName = childNode.getNodeName();
					FormatElement e = (FormatElement) Format.createTag(nodeName);
					// Added before parsing so the child inherits omitLast for its own checks.
					addElement(e);
					e.parse(childNode);
				}
			}
		}
	}

	@Override
	protected void removeLast(StringBuilder sb) {
		// An item without a suffix has nothing to trim.
		if (suffix != null) {
			sb.delete(sb.length() - suffix.length(), sb.length());
		}
	}
}

/*
 * Maps a java.util.List field to repeated runs of its children. When formatting, every child
 * formats each element in turn, and then the list suffix is appended. When unformatting, it cuts
 * its segment, gets or creates the list, and clears it unless append is set. It then passes the
 * remaining text through all children again and again, with the list as their target. This stops
 * once the text is empty or a full pass consumes nothing.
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

public class VarList extends VarFormatElement {
	private static final String ATTR_DATA_NAME = "dataName";
	private static final String ATTR_PREFIX = "prefix";
	private static final String ATTR_SUFFIX = "suffix";
	private static final String ATTR_APPEND = "append";

	private String dataName; // 数据名称
	private String prefix;
	private String suffix;
	private boolean append = false; // 解析时是否将后续同类元素追加到尾部(true：追加，false：重新赋值)
	private List<FormatElement> child = new ArrayList<FormatElement>();

	@Override
	protected void addElement(FormatElement e) throws FormatException {
		// Only leaf fields and items can turn text into list elements, so other element types are
		// refused.
		if (e instanceof VarField || e instanceof VarItem) {
			((VarFormatElement) e).omitLast = omitLast; // 將VarList的omitLast設置下级
			child.add(e);
		} else {
			throw new FormatException("only VarItem or VarField can add to VarList[" + dataName + "]");
		}
	}

	@Override
	public void format(Object obj, StringBuilder sb) throws FormatException, InstantiationException,
			IllegalAccessException {
		// dataName is always set here, since parse reads it without a fallback.
		Field field = FormatUtil.getField(obj.getClass(), dataName, false);
		field.setAccessible(true);
		Object tmp = field.get(obj);
		// A null list still writes prefix and suffix when a suffix exists, keeping the segment
		// locatable on unformat.
		if (tmp == null) {
			if (suffix != null) { // VarList没有数据时，且有suffix需要补suffix
				if (prefix != null) {
					sb.append(prefix);
				}
				sb.append(suffix);
			}
		} else {
			if (!List.class.isInstance(tmp)) {
				throw new FormatException("dataName[" + dataName + "]: " + tmp.getClass().getName()
						+ " not a java.util.List");
			}
			List<?> list = (List<?>) tmp;
			if (prefix != null) {
				sb.append(prefix);
			}
			// Example: two elements e0 and e1 with children A and B write A(e0) B(e0) A(e1) B(e1).
			for (int j = 0; j < list.size(); j++) {
				for (int i = 0; i < child.size(); i++) {
					child.get(i).format(list.get(j), sb);
				}
			}

			// Assumes at least one child. After the loop, only the suffix of the very last written
			// element is trimmed; an empty list has written none.
			if (omitLast && !list.isEmpty()) {
				((VarFormatElement) child.get(child.size() - 1)).removeLast(sb);
			}

			if (suffix != null) {
				sb.append(suffix);
			}
		}
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public String unformat(String doc, Object obj) throws FormatException,
			InstantiationException, IllegalAccessException {

		String sub = null;
		int endIndex = -1;
		if (suffix == null) { // VarList没有后缀，则提交原文档
			sub = doc;
		} else {
			if (prefix != null) {
				if (!doc.startsWith(prefix)) {
					throw new FormatException("dataName[" + dataName + "]: prefix[" + prefix
							+ "] not found or wrong order");
				}
				doc = doc.substring(prefix.length());
			}

			// The first suffix occurrence ends the list, so element text cannot contain the list
			// suffix.
			endIndex = doc.indexOf(suffix);
			if (omitLast && endIndex == -1) { // VarList是最末节点,并且没有后缀
				sub = doc;
			} else { // 非最末VarList,或者有后缀
				if (endIndex == -1) {
					throw new FormatException("dataName[" + dataName + "]: suffix[" + suffix + "] not found");
				}
				sub = doc.substring(0, endIndex);
			}
		}

		Field field = FormatUtil.getField(obj.getClass(), dataName, false);
		field.setAccessible(true);
		Object tmp = field.get(obj);
		List<?> list;
		// A missing list is created and stored on the object, so parsed elements remain reachable.
		if (tmp == null) {
			list = new ArrayList<Object>();
			field.set(obj, list);
		} else {
			if (!(tmp instanceof List<?>)) {
				throw new FormatException("dataName[" + dataName + "]: " + tmp.getClass().getName()
						+ " not a java.util.List");
			}
			list = (List<?>) tmp;
		}

		// By default a reparse replaces earlier contents; with append, new elements follow the old
		// ones.
		if (!append) {
			list.clear(); // 重新赋值
		}

		// 没有Item或者Field返回了原字符串，说明可以完结
		for (String subTmp = sub; sub.length() > 0; sub = subTmp) {
			// Example: a single VarField with suffix "|" and sub "a|b|" yields "b|" after the
			// first pass and "" after the second, adding "a" and "b", and then the loop ends.
			for (int i = 0; i < child.size(); i++) {
				// Each child goes on from where the previous child stopped.
				subTmp = child.get(i).unformat(subTmp, list);
			}
			// An unchanged text after a full pass means no child consumed anything, for example a
			// VarItem with a prefix mismatch, so the loop stops rather than repeating forever.
			if (sub.equals(subTmp))
				break;
		}

		// 连续的VarList在无后缀时放置
		if (suffix == null) {
			// Returns the text the children left unread, so a following sibling continues from
			// there.
			return sub;
		}

		if (omitLast && endIndex == -1) {
			// The list took the whole remainder under omitLast, so nothing is left.
			return "";
		}

		// 移除已解析字段
		return doc.substring(endIndex + suffix.length());
	}

	@Override
	public void parse(Node node)
			throws FormatException, InstantiationException, IllegalAccessException,
			ClassNotFoundException {
		super.parse(node);
		NamedNodeMap attr = node.getAttributes();
		// dataName is required; both format and unformat look up the field by it.
		dataName = attr.getNamedItem(ATTR_DATA_NAME).getNodeValue();
		try {
			prefix = attr.getNamedItem(ATTR_PREFIX).getNodeValue();
		} catch (Exception e) {
		}
		try {
			suffix = attr.getNamedItem(ATTR_SUFFIX).getNodeValue();
		} catch (Exception e) {
		}
		if (prefix != null && suffix == null) {
			throw new FormatException("VarList[" + dataName + "]: suffix required when prefix not null");
		}
		if (prefix != null && omitLast) {
			throw new FormatException("VarField[" + dataName + "]: omitLast must be false when prefix not null");
		}
		try {
			// Anything other than "true" leaves append false.
			append = Boolean.parseBoolean(attr.getNamedItem(ATTR_APPEND).getNodeValue());
		} catch (Exception e) {
		}
		if (node.hasChildNodes()) {
			final NodeList childList = node.getChildNodes();
			for (int i = 0; i < childList.getLength(); i++) {
				Node childNode = childList.item(i);
				if (childNode.getNodeType() == Node.ELEMENT_NODE) {
					String nodeName = childNode.getNodeName();
					FormatElement e = (FormatElement) Format.createTag(nodeName);
					addElement(e);
					e.parse(childNode);
				}
			}
		}
	}

	@Override
	protected void removeLast(StringBuilder sb) {
		// Only a list with its own suffix has anything to trim.
		if (suffix != null) {
			sb.delete(sb.length() - suffix.length(), sb.length());
		}
	}
}

/*
 * Loads every layout from each ratk_format.xml on the classpath the first time getFormat is
 * called, and caches the layouts by their name attribute. load makes each top-level element
 * through createTag, which maps a tag such as XmlFormat to a class in the xml, fix or var
 * subpackage, and then has it parse its own node. A loaded Format turns an object into a message
 * by letting each child element append to one shared StringBuilder in order. It reads a message
 * back by handing each child the text the previous child left over. parse here reads only the name
 * and class attributes.
 */
package cfca.ra.common.format;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 报文格式基类，XmlFormat、FixFormat和VarFormat的父类。
 * 格式定义在classpath中所有名为ratk_format.xml的文件里，根元素的每个子元素是一个格式，
 * 首次调用getFormat时全部读入，并按name保存。
 */
public abstract class Format {

    private static final String FORMAT_FILE = "ratk_format.xml";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_CLASS = "class";
    private static final String PACKAGE = "cfca.ra.common.format.";

    /**
     * 格式文件中可用的标签，即格式和元素的类名
     */
    private static final List<String> TAGS = Arrays.asList("XmlFormat", "XmlHead", "XmlField", "XmlItem",
            "XmlList", "XmlRef", "FixFormat", "FixField", "FixItem", "FixList", "FixRef", "VarFormat", "VarField",
            "VarItem", "VarList", "VarRef");

    /**
     * 已读入的格式，首次使用时读入
     */
    private static Map<String, Format> formats;

    /**
     * 格式名
     */
    protected String name;

    /**
     * 解析报文时新建的对象类，可选
     */
    private Class<?> clazz;

    /**
     * 子元素
     */
    protected List<FormatElement> child = new ArrayList<FormatElement>();

    /**
     * Children are kept in the order they are added, and that order is the order of the message in
     * both format and unformat.
     */
    protected void addElement(FormatElement e) throws FormatException {
        child.add(e);
    }

    /**
     * 按子元素顺序将obj转换为报文
     */
    public String format(Object obj) throws FormatException {
        // One builder is shared by all children, so the message is simply their output joined in
        // child order, with no separators added here.
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < child.size(); i++) {
                child.get(i).format(obj, sb);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            // Reflection errors from a child are wrapped with this format's name, so a failure
            // deep inside a nested layout still says which layout was being used.
            throw new FormatException("Format[" + name + "]: " + e.getMessage(), e);
        }
        return sb.toString();
    }

    /**
     * 按子元素顺序解析doc并存入obj，每个子元素解析前一个剩下的部分
     *
     * @return doc中未解析的部分
     */
    public String unformat(String doc, Object obj) throws FormatException {
        try {
            for (int i = 0; i < child.size(); i++) {
                // Each child consumes text from the front of what the previous child left over.
                // Whatever no child consumed is returned to the caller rather than treated as an
                // error.
                doc = child.get(i).unformat(doc, obj);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new FormatException("Format[" + name + "]: " + e.getMessage(), e);
        }
        return doc;
    }

    /**
     * 新建class属性指定的对象，并由doc填充
     */
    public Object unformat(String doc) throws FormatException {
        // clazz stays null when the layout has no class attribute. Such a layout can still fill an
        // existing object through unformat(String, Object).
        if (clazz == null) {
            throw new FormatException("Format[" + name + "]: class required to unformat");
        }
        Object obj = null;
        try {
            // newInstance needs a public no-argument constructor, which is why the test data
            // classes are public static nested classes.
            obj = clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new FormatException("Format[" + name + "]: " + e.getMessage(), e);
        }
        // The leftover text returned by the two-argument unformat is dropped here, so trailing
        // text after the last child does not fail.
        unformat(doc, obj);
        return obj;
    }

    /**
     * 读取name和class属性，子元素由各子类读取
     */
    public void parse(Node node) throws FormatException, InstantiationException, IllegalAccessException,
            ClassNotFoundException {
        NamedNodeMap attr = node.getAttributes();
        // The name attribute is required. Without it getNamedItem returns null, and the resulting
        // NullPointerException reaches load, which wraps it as a FormatException.
        name = attr.getNamedItem(ATTR_NAME).getNodeValue();
        Node className = attr.getNamedItem(ATTR_CLASS);
        if (className != null) {
            // The class is resolved while loading, so an unknown class name makes the whole load
            // fail, not just later unformat calls.
            clazz = Class.forName(className.getNodeValue());
        }
    }

    /**
     * 按标签名新建格式或格式元素，标签名即类名，如XmlField
     */
    public static Object createTag(String nodeName) throws FormatException, InstantiationException,
            IllegalAccessException, ClassNotFoundException {
        // Only the 16 listed tags are accepted, so an unknown tag fails before any class is looked
        // up by name.
        if (!TAGS.contains(nodeName)) {
            throw new FormatException("unknown tag[" + nodeName + "]");
        }
        // The first three letters of the tag, lowercased, pick the subpackage. For example,
        // XmlField becomes cfca.ra.common.format.xml.XmlField and FixList becomes
        // cfca.ra.common.format.fix.FixList.
        return Class.forName(PACKAGE + nodeName.substring(0, 3).toLowerCase() + "." + nodeName).newInstance();
    }

    /**
     * 按名称取得格式
     *
     * @throws FormatException 格式文件读取错误，或格式不存在
     */
    public static synchronized Format getFormat(String name) throws FormatException {
        // The load is synchronized and lazy. If load throws, formats stays null, so the next call
        // tries the whole load again.
        if (formats == null) {
            formats = load();
        }
        Format format = formats.get(name);
        if (format == null) {
            throw new FormatException("format[" + name + "] not found");
        }
        return format;
    }

    private static Map<String, Format> load() throws FormatException {
        Map<String, Format> map = new HashMap<String, Format>();
        URL url = null;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // getResources returns every file with this name on the class path, not just the first
            // one, and all of them go into one map.
            Enumeration<URL> urls = Format.class.getClassLoader().getResources(FORMAT_FILE);
            while (urls.hasMoreElements()) {
                url = urls.nextElement();
                InputStream in = url.openStream();
                try {
                    NodeList list = builder.parse(in).getDocumentElement().getChildNodes();
                    for (int i = 0; i < list.getLength(); i++) {
                        Node node = list.item(i);
                        // Text and comment nodes between the layouts, such as line breaks and
                        // indentation, are skipped.
                        if (node.getNodeType() != Node.ELEMENT_NODE) {
                            continue;
                        }
                        Object tag = createTag(node.getNodeName());
                        // Element tags like XmlField are valid in createTag but are not layouts.
                        // One placed directly under the root element stops the load.
                        if (!(tag instanceof Format)) {
                            throw new FormatException(node.getNodeName() + " is not a format");
                        }
                        Format format = (Format) tag;
                        format.parse(node);
                        // A later layout with the same name replaces an earlier one. This also
                        // applies across files, in the order the class loader lists them.
                        map.put(format.name, format);
                    }
                } finally {
                    // The stream is closed even when parsing fails, before the exception is
                    // wrapped below.
                    in.close();
                }
            }
        } catch (Exception e) {
            // url names the file being read when the error happened. It is still null if the
            // failure comes before the first file is opened, for example while creating the
            // parser.
            throw new FormatException("cannot load " + (url == null ? FORMAT_FILE : url.toString()) + ": " + e.getMessage(),
                    e);
        }
        return map;
    }
}

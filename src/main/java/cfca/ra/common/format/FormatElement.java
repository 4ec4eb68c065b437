package cfca.ra.common.format;

import org.w3c.dom.Node;

/**
 * One element of a layout: it writes its part of an object into a message and reads its part of a
 * message back into an object. The xml, fix and var packages hold the elements of each layout.
 */
public abstract class FormatElement {

    /**
     * 添加子元素
     *
     * @param e 子元素
     * @throws FormatException 该元素不接受此子元素
     */
    protected abstract void addElement(FormatElement e) throws FormatException;

    /**
     * 将obj的数据按格式追加到sb
     *
     * @param obj 数据对象
     * @param sb  报文
     */
    public abstract void format(Object obj, StringBuilder sb) throws FormatException, InstantiationException,
            IllegalAccessException;

    /**
     * 从doc的开头解析数据并存入obj
     *
     * @param doc 报文
     * @param obj 数据对象，或数据列表
     * @return doc中未解析的部分
     */
    public abstract String unformat(String doc, Object obj) throws FormatException, InstantiationException,
            IllegalAccessException;

    /**
     * 读取格式定义节点的属性和子节点
     *
     * @param node 格式定义节点
     */
    public abstract void parse(Node node) throws FormatException, InstantiationException, IllegalAccessException,
            ClassNotFoundException;
}

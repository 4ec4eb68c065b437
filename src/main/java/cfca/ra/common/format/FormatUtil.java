/*
 * Reads and writes object fields by name through reflection, and converts between field values and
 * message text for the layout elements. getFieldValue and getValue turn a value into text, padded
 * to a fixed length when one is given. setFieldValue and getObject strip the padding and build the
 * field's declared type from what remains. Field lookup walks up the superclass chain, and a skip
 * flag decides whether a missing field is silently ignored or is an error.
 */
package cfca.ra.common.format;

import java.lang.reflect.Field;

/**
 * 格式元素共用的工具方法：按名称读写对象的字段，值与报文文本之间的转换和补位。
 */
public final class FormatUtil {

    private FormatUtil() {
    }

    /**
     * 取clazz或其父类中声明的字段
     *
     * @param skip 字段不存在时，为true返回null，否则抛出异常
     */
    public static Field getField(Class<?> clazz, String name, boolean skip) throws FormatException {
        // The search runs from clazz up through each superclass, and the first declared match
        // wins. A field in a subclass therefore hides a parent field of the same name, while
        // inherited private fields are still found.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
            }
        }
        if (skip) {
            return null;
        }
        throw new FormatException(clazz.getName() + ": field[" + name + "] not found");
    }

    /**
     * 将值转换为报文文本
     *
     * @param length   文本长度，-1不限定
     * @param lpad     左补位字符，0不填充
     * @param rpad     右补位字符，0不填充
     * @param keepNull 为true时null值返回null，否则作为空串补位
     * @throws FormatException 文本超过length
     */
    public static String getValue(Object obj, int length, char lpad, char rpad, boolean keepNull)
            throws FormatException {
        // With keepNull, a null value gives null instead of padded empty text, so the caller can
        // tell an absent value from an empty one.
        if (obj == null && keepNull) {
            return null;
        }
        String value = obj == null ? "" : obj.toString();
        // A length of -1 means no length check and no padding; the text is returned as is.
        if (length == -1) {
            return value;
        }
        if (value.length() > length) {
            throw new FormatException("value[" + value + "] longer than " + length);
        }
        // If both pad characters are set, the left one wins. If both are zero, nothing is padded,
        // so a shorter value stays shorter than length.
        char pad = lpad != 0 ? lpad : rpad;
        StringBuilder padding = new StringBuilder();
        for (int i = value.length(); i < length && pad != 0; i++) {
            padding.append(pad);
        }
        // For example, 7 with length 3 and lpad '0' gives "007", and "ab" with length 4 and rpad '
        // ' gives "ab  ".
        return lpad != 0 ? padding + value : value + padding;
    }

    /**
     * 取obj的dataName字段的值，转换为报文文本
     *
     * @param skip 字段不存在时，为true返回null，否则抛出异常
     */
    public static String getFieldValue(Object obj, String dataName, String type, int length, char lpad, char rpad,
            boolean keepNull, boolean skip) throws FormatException, IllegalAccessException {
        Field field = getField(obj.getClass(), dataName, skip);
        if (field == null) {
            return null;
        }
        // setAccessible is needed because the data classes keep their fields private.
        field.setAccessible(true);
        return getValue(field.get(obj), length, lpad, rpad, keepNull);
    }

    /**
     * 去掉补位字符，将报文文本转换为type指定的类型
     *
     * @param type 类名，null为java.lang.String；其他类型须有String参数的构造方法，空文本为null
     */
    public static Object getObject(String type, String value, char lpad, char rpad) throws FormatException {
        boolean text = type == null || String.class.getName().equals(type);
        // 非文本类型至少保留一个字符，如lpad为0时0000解析为0
        int keep = text ? 0 : 1;
        int begin = 0;
        int end = value.length();
        while (lpad != 0 && end - begin > keep && value.charAt(begin) == lpad) {
            begin++;
        }
        while (rpad != 0 && end - begin > keep && value.charAt(end - 1) == rpad) {
            end--;
        }
        String result = value.substring(begin, end);
        if (text) {
            return result;
        }
        // Non-text values are also trimmed of spaces. If nothing is left, the result is null: "
        // " with rpad ' ' is cut to " ", then trimmed to empty, and gives null.
        result = result.trim();
        if (result.length() == 0) {
            return null;
        }
        try {
            // The type must have a public constructor taking a String, such as Integer(String).
            // Any failure is reported with the untrimmed message text.
            return Class.forName(type).getConstructor(String.class).newInstance(result);
        } catch (Exception e) {
            throw new FormatException("value[" + value + "] not a " + type, e);
        }
    }

    /**
     * 将报文文本转换后存入obj的dataName字段
     *
     * @param skip 字段不存在时，为true不做处理，否则抛出异常
     */
    public static void setFieldValue(Object obj, String dataName, String type, String value, char lpad, char rpad,
            boolean skip) throws FormatException, IllegalAccessException {
        Field field = getField(obj.getClass(), dataName, skip);
        if (field == null) {
            return;
        }
        field.setAccessible(true);
        // A null from getObject is stored as is, so a primitive field would reject it, while a
        // boxed field such as Integer accepts it.
        field.set(obj, getObject(type, value, lpad, rpad));
    }
}

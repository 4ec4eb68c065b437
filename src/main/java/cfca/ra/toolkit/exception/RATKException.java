/*
 * Checked exception that carries a string error code alongside the usual message and cause. The
 * TkCode constants are the codes raised by the client and connectors, and CFCARAClient.process
 * uses the code as a resource bundle key to build the message the caller sees.
 */
package cfca.ra.toolkit.exception;

public class RATKException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * 错误代码
     */
    private String code;

    /**
     * 请求报文转换错误
     */
    public static final String TkCode1001 = "1001";

    /**
     * 响应报文转换错误
     */
    public static final String TkCode1002 = "1002";

    /**
     * SSL初始化错误
     */
    public static final String TkCode1003 = "1003";

    /**
     * 发送错误
     */
    public static final String TkCode1004 = "1004";

    /**
     * 获取响应错误
     */
    public static final String TkCode1005 = "1005";

    /**
     * 数据接收完整性错误
     */
    public static final String TkCode1006 = "1006";

    /**
     * 请求数据错误
     */
    public static final String TkCode1007 = "1007";

    /**
     * Http响应错误
     */
    public static final String TkCode1008 = "1008";

    /**
     * 其他错误
     */
    public static final String TkCode1009 = "1009";

    /**
     * Leaves the message null, which process treats like an empty message and replaces with the
     * bundle text alone.
     */
    public RATKException(String code) {
        this.code = code;
    }

    public RATKException(String code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * The parameter is named errorCode here but fills the same code field as the other
     * constructors.
     */
    public RATKException(String errorCode, String message,
                         Throwable cause) {
        super(message, cause);
        this.code = errorCode;
    }

    public String getCode() {
        return code;
    }
}

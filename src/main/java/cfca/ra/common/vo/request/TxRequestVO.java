/*
 * Request of a transaction: txCode picks the req and res formats, and locale the language of the
 * messages of a RATKException.
 */
package cfca.ra.common.vo.request;

/**
 * 交易请求报文VO。
 */
public class TxRequestVO {

    /**
     * 交易代码。
     */
    private String txCode;

    /**
     * 错误消息的国际化，如zh_CN、en；为null时使用CFCARAClient.DEFAULT_LOCALE。
     */
    private String locale;

    public String getTxCode() {
        return txCode;
    }

    public void setTxCode(String txCode) {
        this.txCode = txCode;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    @Override
    public String toString() {
        return "TxRequestVO["
                + "txCode=" + txCode
                + ", locale=" + locale
                + "]";
    }

}

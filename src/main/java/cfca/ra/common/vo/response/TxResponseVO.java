/*
 * Result of a transaction as the RA server returns it; a resultCode of CFCARAClient.SUCCESS means
 * the transaction succeeded.
 */
package cfca.ra.common.vo.response;

/**
 * 交易响应报文VO。
 */
public class TxResponseVO {

    /**
     * 交易结果代码。
     */
    private String resultCode;

    /**
     * 交易结果信息。
     */
    private String resultMessage;

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    @Override
    public String toString() {
        return "TxResponseVO["
                + "resultCode=" + resultCode
                + ", resultMessage=" + resultMessage
                + "]";
    }

}

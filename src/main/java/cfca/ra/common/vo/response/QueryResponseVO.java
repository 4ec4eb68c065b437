/*
 * One entry of the user information list carried by QueryResponseListVO.
 */
package cfca.ra.common.vo.response;

/**
 * 用户信息列表中的一条用户信息。
 */
public class QueryResponseVO {

    /**
     * 用户名。
     */
    private String userName;

    /**
     * 用户状态。
     */
    private String status;

    /**
     * The getters and setters are public, so the client code that prints users can reach the user
     * name and status.
     */
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * toString writes a missing field as "null". There is no equals, so two entries with the same
     * values are still different objects.
     */
    @Override
    public String toString() {
        return "QueryResponseVO["
                + "userName=" + userName
                + ", status=" + status
                + "]";
    }

}

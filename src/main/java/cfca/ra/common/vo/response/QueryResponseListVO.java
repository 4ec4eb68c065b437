/*
 * Carries a list of QueryResponseVO entries as a transaction response, on top of whatever
 * TxResponseVO holds; the list is stored and returned exactly as given.
 */
package cfca.ra.common.vo.response;

import java.util.List;

/**
 * 用户信息列表查询的报文VO。
 */
public class QueryResponseListVO extends TxResponseVO {

    /**
     * 用户申请信息列表。
     */
    private List<QueryResponseVO> queryResponseVOList;

    public List<QueryResponseVO> getQueryResponseVOList() {
        return queryResponseVOList;
    }

    public void setQueryResponseVOList(
            List<QueryResponseVO> queryResponseVOList) {
        this.queryResponseVOList = queryResponseVOList;
    }

    @Override
    public String toString() {
        // A null list prints as size 0, so toString works before the list is set.
        return "QueryResponseListVO["
                + "queryResponseVOList.size="
                + (null == queryResponseVOList?0:queryResponseVOList.size())
                + "]";
    }

}

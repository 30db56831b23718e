/*
 * Request states; BaseNetworkFragment.setNetworkStatus ignores PRELOAD.
 */
package velrono.pz.com.xfmoney.net;

public enum NetworkStatus {
    NETWORK_STATUS_LOADING,
    /**
     * 请求完毕的状态，数据返回情况需另外计算
     */
    NETWORK_STATUS_DONE,
    NETWORK_STATUS_FAILURE,
    NETWORK_STATUS_PRELOAD
}

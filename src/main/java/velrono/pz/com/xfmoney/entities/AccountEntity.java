/*
 * Holds one income or order record as public string fields that other code fills and reads
 * directly; toString joins every field into one bracketed line of text.
 */
package velrono.pz.com.xfmoney.entities;

/**
 * 收益和订单信息实体。
 */
public class AccountEntity {
    /**
     * 订单状态
     */
    public String status;
    /**
     * 订单时间
     */
    public String date;
    /**
     * 订单名称
     */
    public String title;
    /**
     * 订单金额
     */
    public String price;
    /**
     * 订单收益
     */
    public String income;
    /**
     * 订单编号
     */
    public String orderSn;
    /**
     * 商品图像
     */
    public String thumb;

    @Override
    public String toString() {
        // Null fields print as the text "null", because string concatenation converts them that
        // way.
        return "[ status : " + status + "; date : " + date +
                "; title : " + title + "; price : " + price +
                "; income : " + income + "; orderSn : " + orderSn
                + "; thumb : " + thumb + " ]";
    }
}

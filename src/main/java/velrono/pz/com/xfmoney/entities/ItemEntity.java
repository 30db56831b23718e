/*
 * Carries one shop listing as public Serializable fields. type tells a plain product (ITEM_GOOD)
 * from a category row (ITEM_CATE), and id starts as the string "0" rather than null when nothing
 * sets it.
 */
package velrono.pz.com.xfmoney.entities;

import java.io.Serializable;

public class ItemEntity implements Serializable {
    /**
     * 商品预览图
     */
    public String thumb;
    /**
     * 商品标题
     */
    public String title;
    /**
     * 商品金额
     */
    public String price;
    /**
     * 商品原价
     */
    public String info;
    /**
     * 商品销量
     */
    public String sale;
    /**
     * 商品的提示文本
     */
    public String tips;
    /**
     * 商品分享链接
     */
    public String shareUrl;
    /**
     * 商品类型
     */
    public ItemType type;
    /**
     * 商品Id 默认为0
     */
    public String id = "0";

    /**
     * The type field has no default, so it stays null until something assigns one of these two
     * constants.
     */
    public static enum ItemType {
        /**
         * 普通商品
         */
        ITEM_GOOD,
        /**
         * 分类项目
         */
        ITEM_CATE
    }

    @Override
    public String toString() {
        // Prefixes the class name, then lists every field in declaration order.
        return "ItemEntity : [ thumb : " + thumb + "; title : " + title
                + "; price : " + price + "; info : " + info + "; sale : " + sale
                + "; tips : " + tips + "; shareUrl : " + shareUrl + "; type : " + type
                + "; id : " + id + " ]";
    }
}

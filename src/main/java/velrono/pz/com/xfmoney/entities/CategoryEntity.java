/*
 * Describes one share category as public string fields plus a type that defaults to TYPE_NORMAL,
 * so only entries explicitly set to TYPE_TITLE differ from a normal row. Being Serializable lets a
 * whole object be written out with Java serialization.
 */
package velrono.pz.com.xfmoney.entities;

import java.io.Serializable;

/**
 * 分享界面分类实体。
 */
public class CategoryEntity implements Serializable{
    /**
     * 分享描述
     */
    public String title;
    /**
     * 分享链接
     */
    public String shareUrl;
    /**
     * 分享图片链接
     */
    public String imageUrl;
    /**
     * 分享风格
     */
    public String style;
    /**
     * 分享Id
     */
    public String id;
    /**
     * 底部的提示文本
     */
    public String tips;
    /**
     * 分享实体类型
     */
    public CategoryEntityType type = CategoryEntityType.TYPE_NORMAL;

    /**
     * 左侧分类列表的类型，有TYPE_NORMAL和TYPE_TITLE（需要显示不可点击的title）
     */
    public static enum CategoryEntityType{
        TYPE_NORMAL,
        TYPE_TITLE,
    }

    @Override
    public String toString() {
        // Concatenates every field, including the enum constant name of type, into one bracketed
        // line.
        return "[ title : " + title + "; shareUrl : " + shareUrl +
                "; imageUrl : " + imageUrl + "; style : " + style
                + "; id : " + id + "tips : " + tips + "; type : " + type + " ]";
    }
}

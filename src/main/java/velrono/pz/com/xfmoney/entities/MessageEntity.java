/*
 * Holds one message's title, content, date and footer text as public Serializable fields;
 * MessageFragment passes a whole instance to MessageActivity as an Intent extra.
 */
package velrono.pz.com.xfmoney.entities;

import java.io.Serializable;

/**
 * 消息实体。
 */
public class MessageEntity implements Serializable{
    /**
     * 消息标题
     */
    public String title;
    /**
     * 消息内容
     */
    public String content;
    /**
     * 消息日期
     */
    public String date;
    /**
     * 消息底部补充
     */
    public String info;

    @Override
    public String toString() {
        return "[ title : " + title + ", content : " + content + ", date : " + date + ", info : " + info + " ]";
    }
}

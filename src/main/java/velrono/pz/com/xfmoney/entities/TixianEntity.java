/*
 * Records one withdrawal: the amount as a double, the date and status as strings.
 */
package velrono.pz.com.xfmoney.entities;

/**
 * 提现历史实体。
 */
public class TixianEntity {
    /**
     * 提现金额
     */
    public double money;
    /**
     * 提现日期
     */
    public String date;
    /**
     * 提现状态
     */
    public String status;

    @Override
    public String toString() {
        // money comes last and prints in Java's default double form, so 50 shows as 50.0.
        return "[ status : " + status + "; date : " + date + "; money : " + money;
    }
}

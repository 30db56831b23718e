/*
 * Pairs a province name with its integer id; proId is 0 until set, and toString prints both.
 */
package velrono.pz.com.xfmoney.entities;

/**
 * 省份实体。
 */
public class ProvinceEntity {
    /**
     * 省份名称
     */
    public String name;
    /**
     * 省份Id
     */
    public int proId;

    @Override
    public String toString() {
        return " [ name : " + name + ", proId : " + proId + " ] ";
    }
}

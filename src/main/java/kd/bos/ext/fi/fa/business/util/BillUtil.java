package kd.bos.ext.fi.fa.business.util;

/**
 * 单据工具
 */
public class BillUtil {

    /**
     * 以“.”连接属性名，如 dot("bizcloud", "id") 为 "bizcloud.id"
     */
    public static String dot(String... props) {
        return String.join(".", props);
    }
}

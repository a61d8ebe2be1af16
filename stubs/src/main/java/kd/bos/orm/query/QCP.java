/* Stand-in for the host platform (not the platform itself): compare operators of a QFilter. */
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";
    public static final String not_in = "not in";
    public static final String like = "like";
    public static final String is_null = "is null";
    public static final String is_notnull = "is not null";
}

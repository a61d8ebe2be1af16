/* Stand-in for the host platform (not the platform itself): a named database; every route reaches the one stand-in database. */
package kd.bos.db;

public class DBRoute {
    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}

/* Stand-in for the host platform (not the platform itself): opens transaction scopes (nested ones are savepoints of the thread's transaction). */
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}

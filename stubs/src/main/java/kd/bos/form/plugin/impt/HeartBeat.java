/* Stand-in for the host platform (not the platform itself): the sign of life of a long import; it keeps the time
 * of the last refresh. */
package kd.bos.form.plugin.impt;

public class HeartBeat {
    private long last = System.currentTimeMillis();

    public void refresh() {
        last = System.currentTimeMillis();
    }
}

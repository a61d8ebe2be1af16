/* Stand-in for the host platform (not the platform itself): the sign of life of a long import; nothing in the
 * stand-in watches it, so a refresh keeps nothing. */
package kd.bos.form.plugin.impt;

public class HeartBeat {
    public void refresh() {
    }
}

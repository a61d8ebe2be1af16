/* Stand-in for the host platform (not the platform itself): how a form is opened. */
package kd.bos.form;

public enum ShowType {
    MainNewTabPage
}

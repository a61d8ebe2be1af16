/*
 * Single shared instance that names the opplugin module as fi-bd-opplugin.
 */
package kd.fi.bd.util;

/**
 * 基础资料应用：资源所在的工程
 */
public class FibdApp {

    public static final FibdApp instance = new FibdApp();

    private FibdApp() {
    }

    public String oppluginModule() {
        return "fi-bd-opplugin";
    }
}

/*
 * Returns a comma and a semicolon through ResManager under resource ids in fi-bd-common, with the
 * full-width marks as the default text.
 */
package kd.fi.bd.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * 随语言变化的标点
 */
public class MultiLangPunc {

    public static String comma() {
        return ResManager.loadKDString("，", "MultiLangPunc_0", "fi-bd-common");
    }

    public static String semicolon() {
        return ResManager.loadKDString("；", "MultiLangPunc_1", "fi-bd-common");
    }
}

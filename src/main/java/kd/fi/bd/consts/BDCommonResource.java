/*
 * Supplies one localized shared message, loaded from the fi-bd-opplugin resource under key
 * BDCommonResource_E005.
 */
package kd.fi.bd.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * 基础资料公用提示
 */
public class BDCommonResource {

    public static String getMessageConstantsE005Text() {
        return ResManager.loadKDString("版本化日期对应多个会计期间，请调整版本化日期。", "BDCommonResource_E005", "fi-bd-opplugin");
    }
}

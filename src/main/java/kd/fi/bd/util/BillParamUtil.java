/*
 * Reads bill parameters from fa_billparam by app and parameter code, caching each looked-up value
 * in ThreadCache under a per-code map keyed by app id. getIntegerValue builds on getStringValue,
 * and removeKeyFromCache drops a code's whole map so the next read queries again.
 */
package kd.fi.bd.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 单据参数（fa_billparam）：按应用和参数编码取值，未配置或为空时取默认值。取到的值按参数编码缓存，参数保存后清除。
 */
public final class BillParamUtil {
    private static final String CACHE_PREFIX = "fi.bd.billparam.";

    private BillParamUtil() {
    }

    public static String getStringValue(String appId, String key, String defaultValue) {
        @SuppressWarnings("unchecked")
        Map<String, String> values = (Map<String, String>) ThreadCache.get(CACHE_PREFIX + key);
        if (values == null) {
            values = new HashMap<>(4);
            ThreadCache.put(CACHE_PREFIX + key, values);
        }
        // Uses containsKey rather than a null check, so a parameter with no row is cached as null
        // and not queried again.
        if (!values.containsKey(appId)) {
            DynamicObject param = QueryServiceHelper.queryOne("fa_billparam", "value",
                new QFilter[] {new QFilter("param", "=", key), new QFilter("bizapp", "=", appId)});
            values.put(appId, param == null ? null : param.getString("value"));
        }
        String value = values.get(appId);
        return StringUtils.isEmpty(value) ? defaultValue : value;
    }

    public static Integer getIntegerValue(String appId, String key, int defaultValue) {
        String value = getStringValue(appId, key, null);
        // An empty stored value arrives here as null and gives the default. A non-numeric value
        // makes Integer.valueOf throw NumberFormatException.
        return value == null ? defaultValue : Integer.valueOf(value.trim());
    }

    public static void removeKeyFromCache(String key) {
        ThreadCache.remove(CACHE_PREFIX + key);
    }
}

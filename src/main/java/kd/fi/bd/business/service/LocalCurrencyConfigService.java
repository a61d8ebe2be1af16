/*
 * Reads local currency configurations per entity, sorted by number, and keeps them in a map stored
 * in ThreadCache, so repeated lookups in one thread cost one query per entity.
 * initSpecificLocalCur switches configurations on by number, and removeMulCurConfigCache drops the
 * cached map, which the enable step does not refresh by itself.
 */
package kd.fi.bd.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;

/**
 * 本位币配置（bd_localcurrencyconfig）：按实体查询（在本次请求内缓存），初始化（启用）
 */
public class LocalCurrencyConfigService {

    private static final String CONFIG_ENTITY = "bd_localcurrencyconfig";

    private static final String CACHE_KEY = "fi/bd/localcurrencyconfig";

    public static List<LocalCurrencyConfigVO> getCurrencyConfigByEntityId(String entityId) {
        @SuppressWarnings("unchecked")
        Map<String, List<LocalCurrencyConfigVO>> cache = (Map<String, List<LocalCurrencyConfigVO>>) ThreadCache.get(CACHE_KEY);
        // The first call in a thread creates the map and puts it into ThreadCache, so later calls
        // share it.
        if (cache == null) {
            cache = new HashMap<>(4);
            ThreadCache.put(CACHE_KEY, cache);
        }
        // An entity with no rows caches an empty list too; the copy keeps callers from changing
        // the cached list.
        return new ArrayList<>(cache.computeIfAbsent(entityId, LocalCurrencyConfigService::query));
    }

    private static List<LocalCurrencyConfigVO> query(String entityId) {
        List<LocalCurrencyConfigVO> configs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(CONFIG_ENTITY, "number,currencyfield,exratefield,enable",
                new QFilter("entityid", "=", entityId).toArray(), "number")) {
            configs.add(new LocalCurrencyConfigVO(row.getString("number"), row.getString("currencyfield"),
                    row.getString("exratefield"), row.getBoolean("enable")));
        }
        return configs;
    }

    /**
     * 初始化本位币：启用该编码的配置
     */
    public static void initSpecificLocalCur(String number) {
        DynamicObject[] configs = BusinessDataServiceHelper.load(CONFIG_ENTITY, "enable",
                new QFilter("number", "=", number).toArray());
        // Only the enable field is loaded; each config with that number is switched on, and an
        // unknown number leaves nothing to change.
        for (DynamicObject config : configs) {
            config.set("enable", true);
        }
        SaveServiceHelper.save(configs);
    }

    public static void removeMulCurConfigCache() {
        ThreadCache.remove(CACHE_KEY);
    }
}

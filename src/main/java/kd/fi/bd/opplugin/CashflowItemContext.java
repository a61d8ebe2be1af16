/*
 * Holds data shared between steps of a cash flow item operation on one thread: old-to-new id
 * lists, entities keyed by id, period lists by string key, and period type ids. An instance is put
 * into ThreadCache under one fixed key by setCtx and fetched by the static get.
 */
package kd.fi.bd.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;

public class CashflowItemContext {
    /**
     * get and setCtx both use this one key, so each thread holds at most one context at a time.
     */
    private static final String CASHFLOW_OP_CTX = "cahflow_op_cache";

    private Map<Long, List<Long>> old2NewIds = new HashMap<>();

    private Map<Long, DynamicObject> dbDataEntity = new HashMap<>();

    private Map<String, List<DynamicObject>> periodMap = new HashMap<>();

    private Set<Long> periodTypeIds = new HashSet<>();

    public Map<Long, List<Long>> getOld2NewIds() {
        return old2NewIds;
    }

    public void setOld2NewIds(Map<Long, List<Long>> old2NewIds) {
        this.old2NewIds = old2NewIds;
    }

    public Map<Long, DynamicObject> getDbDataEntity() {
        return dbDataEntity;
    }

    public void setDbDataEntity(Map<Long, DynamicObject> dbDataEntity) {
        this.dbDataEntity = dbDataEntity;
    }

    /**
     * The save plugin dereferences this result directly, so setCtx must have run earlier on the
     * same thread.
     */
    public static CashflowItemContext get() {
        return (CashflowItemContext)ThreadCache.get(CASHFLOW_OP_CTX);
    }

    /**
     * Stores the ctx passed in, not this instance, and replaces any context already stored for the
     * thread.
     */
    public void setCtx(CashflowItemContext ctx) {
        ThreadCache.put(CASHFLOW_OP_CTX, ctx);
    }

    public Map<String, List<DynamicObject>> getPeriodMap() {
        return periodMap;
    }

    public void setPeriodMap(Map<String, List<DynamicObject>> periodMap) {
        this.periodMap = periodMap;
    }

    public Set<Long> getPeriodTypeIds() {
        return periodTypeIds;
    }

    public void setPeriodTypeIds(Set<Long> periodTypeIds) {
        this.periodTypeIds = periodTypeIds;
    }
}

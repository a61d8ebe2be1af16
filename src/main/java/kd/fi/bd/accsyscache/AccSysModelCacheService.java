package kd.fi.bd.accsyscache;

/**
 * 核算体系模型缓存
 */
public class AccSysModelCacheService {

    /**
     * 核算体系及其视图每次都从库中读出，没有缓存要清
     */
    public void clear() {
    }
}

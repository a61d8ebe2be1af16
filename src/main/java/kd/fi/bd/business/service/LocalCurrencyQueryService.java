package kd.fi.bd.business.service;

/**
 * 本位币查询
 */
public class LocalCurrencyQueryService {

    /**
     * 本位币每次都从核算体系和本位币配置读出，没有缓存要清
     */
    public static void removeCache() {
    }
}

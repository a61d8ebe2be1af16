/* Stand-in for the host platform (not the platform itself): the base-data service. The stand-in computes the
 * use range of base data at each query (BaseDataServiceHelper), so there is no filter cache to clear. */
package kd.bos.servicehelper.basedata;

public class BaseDataService {
    public void clearBaseDataFilterCache(String entity, Long orgId) {
    }
}

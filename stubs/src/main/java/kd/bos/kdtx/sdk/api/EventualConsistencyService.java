/* Stand-in for the host platform (not the platform itself): a service that runs after the commit of the transaction that registered it. */
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class EventualConsistencyService {
    public abstract DtxResponse execute(Object param, Object context) throws Exception;
}

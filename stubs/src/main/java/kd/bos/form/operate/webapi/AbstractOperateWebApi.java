/* Stand-in for the host platform (not the platform itself): a web API that runs an operation: its number and the
 * request (formid: the entity, datas: the records, option: the option variables). */
package kd.bos.form.operate.webapi;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public abstract class AbstractOperateWebApi {
    protected String operationNumber;
    protected Map<String, Object> requestData;

    public void setOperationNumber(String operationNumber) {
        this.operationNumber = operationNumber;
    }

    public void setRequestData(Map<String, Object> requestData) {
        this.requestData = requestData;
    }

    public abstract ApiResult execute();
}

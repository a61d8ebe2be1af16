/*
 * Post-processes the standard import-save result so that each failed row is returned as
 * successful. Such a row carries the number of the matching input record and has its data field
 * removed. A row is matched to its input by position, so result index i must correspond to index i
 * of the request's "datas" list.
 */
package kd.fi.bd.opplugin.accountimport;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.form.impt.ImportDataSaveNew;

public class AccountBatchUpdateImportSavePlugin extends ImportDataSaveNew {

    @Override
    public ApiResult execute() {
        ApiResult apiResult = super.execute();
        // An overall failure is passed back unchanged.
        if (!apiResult.getSuccess()) {
            return apiResult;
        }

        List<Object> datas = (List<Object>) apiResult.getData();
        for (int i = 0; i < datas.size(); i++) {
            Map<String, Object> data = (Map<String, Object>) datas.get(i);
            // A missing or null success value becomes the string "null", which parses as false, so
            // the row is treated as failed.
            boolean isSuccess = Boolean.parseBoolean(
                String.valueOf(data.get("success")));

            if (isSuccess) {
                continue;
            }

            // 失败的结果改为成功返回，并带回导入数据的编码
            List<Object> importDatas = (List<Object>) super.requestData.get("datas");
            JSONObject importData = (JSONObject) importDatas.get(i);

            data.put("success", Boolean.TRUE);
            data.put("number", importData.getString("number"));
            data.remove("data");
        }

        return apiResult;
    }
}

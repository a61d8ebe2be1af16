/* Stand-in for the host platform (not the platform itself): a small working replacement of the ledger's
 * UpdateVoucherService. updateVoucher(param JSON: org, accounts [{id, masterId, begindate}]) makes the voucher
 * entries of the org dated from each account's begin date on point at that account in place of any version of it
 * (same master id). */
package kd.bos.stub;

import java.util.Arrays;
import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class UpdateVoucherService {
    public void updateVoucher(String paramJson) {
        JSONObject param = JSON.parseObject(paramJson);
        long org = param.getLongValue("org");
        for (Object item : param.getJSONArray("accounts")) {
            JSONObject account = (JSONObject) item;
            Date begin = account.getDate("begindate");
            String sql = "UPDATE t_gl_voucherentry SET faccountid = ? WHERE faccountid IN "
                    + "(SELECT fid FROM t_bd_account WHERE fmasterid = ?) AND fid IN (SELECT fid FROM t_gl_voucher WHERE forgid = ?"
                    + (begin == null ? ")" : " AND fbookeddate >= ?)");
            Object[] params = {account.getLongValue("id"), account.getLongValue("masterId"), org, begin};
            Db.execute(sql, begin == null ? Arrays.copyOf(params, 3) : params);
        }
    }
}

/*
 * Runs the conversion of account-table references from the account dimension to the
 * accounting-item dimension as one step of an eventual-consistency distributed transaction.
 * execute reads a map of reference parameters and an operation code from the CommonParam passed
 * in. For each entry that holds old-to-new account mappings, it calls the executor's
 * non-transactional service with that entry's org, date and reference table. Failed results are
 * only written to the error log, and the method returns null. When debug tracing is on, the input
 * and the elapsed milliseconds are also logged.
 */
package kd.fi.bd.opplugin.account.dtxservice;

import java.util.Map;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.accounttableref.AccountTableRefServiceExcutor;
import kd.fi.bd.accounttableref.AccountTableRefServiceParam;
import kd.fi.bd.accounttableref.ExcuteCommonResult;
import kd.fi.bd.util.DebugTrace;

/**
 * 按科目维度 -> 按核算项维度
 */
public class DtxAccountRefService extends EventualConsistencyService {
    private static final Log LOG = LogFactory.getLog(DtxAccountRefService.class);

    @Override
    public DtxResponse execute(Object objects, Object lastReturnValue) throws Exception {
        CommonParam comParam = (CommonParam) objects;
        if (DebugTrace.enable()) {
            LOG.info("=DtxAccountRefService_params: {}", comParam);

        }
        // The cast is unchecked, so the caller must store a map of AccountTableRefServiceParam
        // values under the key "refserviceparammap".
        Map<String, AccountTableRefServiceParam> refServiceParamMap = ((Map<String, AccountTableRefServiceParam>) comParam.get(
                "refserviceparammap"));
        String op = comParam.getString("op");
        long tick = System.currentTimeMillis();
        for (Map.Entry<String, AccountTableRefServiceParam> entry : refServiceParamMap.entrySet()) {
            AccountTableRefServiceParam param = entry.getValue();
            // An entry with an empty old/new account mapping is skipped and never reaches the
            // executor.
            if (!param.getAccountTableRef().getAccountRef().getOldAndNewAccountRef().isEmpty()) {// 有科目对照表
                // 按科目维度->按核算项维度
                AccountTableRefServiceExcutor.ServiceExcuteResult result = AccountTableRefServiceExcutor.getInstance().excuteNonTxService(
                        param.getOrgId(), param.getDate(), param.getAccountTableRef(), op);
                ExcuteCommonResult commonResult = result.getCommonResult();
                // A null common result is treated the same as success and logs nothing.
                if (commonResult != null && !commonResult.isSuccess()) { // 仅记录错误，不抛异常
                    for (String msg : commonResult.getMsgs()) {
                        LOG.error(msg);
                    }
                }
            }
        }
        if (DebugTrace.enable()) {
            LOG.info("DtxAccountRefService cost: {}", System.currentTimeMillis() - tick);

        }
        return null;
    }

}

/*
 * Handles one queued period-close request end to end: it parses the payload into a
 * FinancialCloseInfo, copies client and login IP from the caller's serialized RequestContext, and
 * looks up the business app's close registration. It then closes either by running a registered
 * operation on a close form (checkOutOp) or by dispatching a registered service (checkOutService),
 * and gathers the outcome in a FinancialLogInfo. Whatever happens, onMessage writes that outcome
 * into the pending row of t_fcm_financialcloselog and acks the message. In GL skip mode,
 * checkOutOp also saves a gl_closestate record and caches per-page company state and opened period
 * for the UI, and it mutates the shared closeInfo's current period along the way.
 */
package kd.fi.bd.opplugin.financialclose;

import com.google.common.collect.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.gl.autoclose.CloseContext;
import kd.bos.ext.fi.gl.autoclose.CloseResult;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.ext.fi.gl.dao.BookDAOFactory;
import kd.bos.ext.fi.gl.vo.BookVO;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.bd.cache.CacheHelper;
import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.cache.DistributeCache;
import kd.fi.bd.enums.SkipMode;
import kd.fi.bd.financialclose.FinancialCloseInfo;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.MultiLangPunc;
import kd.fi.bd.util.PeriodUtil;

/**
 * 财务结账task
 */
public class FinancialCloseConsumer implements MessageConsumer {

    private static final Log log = LogFactory.getLog(FinancialCloseConsumer.class);

    /**
     * Form the close operation runs on when the registration names the account book entity itself.
     */
    private static final String GL_CLOSEFORM = "gl_autocloseperiod";//结账单号
    private static final String GL_ACCOUNTBOOK = "gl_accountbook";//核算账簿
    /**
     * Close-state entity: getCloseState reads and de-duplicates its rows, and
     * getAndSaveDynamicObject writes them.
     */
    private final String CLOSE_STATE = "gl_closestate";
    /**
     * Distributed cache of the periodClose module; it holds check items under genCacheKey keys and
     * per-page "companyState"/"companyPeriod" JSON maps.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.periodClose);
    /**
     * Field that queryBookValue selects to read a book's current period id.
     */
    private static final String CUR_PERIOD = "curperiod";

    @Override
    public void onMessage(Object payload, String messageId, boolean redelivered, MessageAcker ack) {
        // The payload is logged only when tracing is on, but its toString form is always what gets
        // parsed below.
        if (DebugTrace.enable()) {
            log.info("FinancialCloseConsumer,arg0:" + payload.toString());
        }
        // 解析关账传参
        FinancialCloseInfo closeInfo = SerializationUtils.fromJsonString(payload.toString(), FinancialCloseInfo.class);
        // 日志信息初始化
        FinancialLogInfo financialLogInfo = new FinancialLogInfo();
        // 重置 requestContext 参数
        resetRequestContext(closeInfo);
        // Every dispatch path sits inside this try, so an exception becomes a failed log entry.
        // The finally block updates the log and acks on every run, so a failed close is recorded
        // rather than redelivered, and the redelivered flag is never consulted.
        try {
            // 查询各业务应用的结账单据信息
            BookRegisterInfo registerInfo = BookRegisterService.queryByBizApp(closeInfo.getBizAppNumber());
            // A missing registration is reported with the same "not configured" message as a
            // registration that has neither an operation key nor a service.
            if (registerInfo != null) {
                // 调用结账单据
                String closeOperation = registerInfo.getCloseOperationKey();
                String checkOutNumber = registerInfo.getCloseEntityOfCloseOp();
                String bookTypeField = registerInfo.getBookTypeFieldOnCloseEntity();
                String skipMode = registerInfo.getSkipMode();
                // operation:执行结账逻辑
                if (StringUtils.isNotEmpty(closeOperation)) {
                    // An operation key takes precedence, so the service is used only when no
                    // operation key is set.
                    financialLogInfo = checkOutOp(checkOutNumber, closeOperation, bookTypeField, closeInfo, skipMode);
                } else {   // 调用结账接口
                    String closeService = registerInfo.getClosePeriodMservice();
                    if (StringUtils.isEmpty(closeService)) {
                        String message = ResManager.loadKDString("当前系统未配置结账。",
                                "FinancialCloseConsumer_2",
                                "fi-bd-opplugin", new Object[0]);
                        setFailLogInfo(financialLogInfo, message, closeInfo, "");
                    } else {
                        financialLogInfo = checkOutService(closeInfo, closeService);
                    }
                }
            } else {
                String message = ResManager.loadKDString("当前系统未配置结账。",
                        "FinancialCloseConsumer_2",
                        "fi-bd-opplugin", new Object[0]);
                setFailLogInfo(financialLogInfo, message, closeInfo, "");
            }
        } catch (Exception e) {
            log.error(e);
            // The full stack trace becomes the message; updateCurrentLogInfo keeps only its first
            // 512 characters.
            String message = ExceptionUtils.getExceptionStackTraceMessage(e);
            setFailLogInfo(financialLogInfo, message, closeInfo, "");
        } finally {
            // 更新当前日志记录的结账状态
            updateCurrentLogInfo(financialLogInfo);
            // ack
            ack.ack(messageId);
        }
    }


    /**
     * Writes the outcome into the log row matching org, book type, current period and biz app that
     * is still pending (fstate '1', fclosestate '0'); if no row matches, nothing changes. In GL
     * mode the period used here has already been reset on closeInfo by setCloseInfoPeriodAndItem.
     * On success that is the period before the book's current one, which equals the closed period
     * when the book advanced exactly one step.
     */
    private void updateCurrentLogInfo(FinancialLogInfo financialLogInfo) {
        String message = financialLogInfo.getMessage();
        // Caps the stored detail at 512 characters, so a 600-character stack trace keeps its first
        // 512.
        message = message.length() > 512 ? message.substring(0, 512) : message;
        FinancialCloseInfo closeInfo = financialLogInfo.getCloseInfo();

        String res;
        String state;
        // Close state "1" means success and "2" means failure. Either value takes the row out of
        // the '0' state this update requires, so a row is updated at most once.
        if (financialLogInfo.isSuccess()) {
            res = String.format(ResManager.loadKDString("%s结账成功",
                    "FinancialCloseConsumer_0",
                    "fi-bd-opplugin", new Object[0]), closeInfo.getCurperiodName());
            state = "1";
        } else {
            res = String.format(ResManager.loadKDString("%s结账失败",
                    "FinancialCloseConsumer_1",
                    "fi-bd-opplugin", new Object[0]), closeInfo.getCurperiodName());
            state = "2";
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("update t_fcm_financialcloselog set fclosestate= ? ", new Object[]{state});
        // On success the row moves on to the awaited next period, which is 0 when none exists. A
        // non-blank message on success only occurs when the operation succeeded but still reported
        // messages (see checkOutOp); only then is a detail link stored.
        if (financialLogInfo.isSuccess()) {
            sqlBuilder.append(" ,fcurperiod=? ", new Object[]{financialLogInfo.getAwaitPeriodId()});
            if (StringUtils.isNotBlank(message)) {
                // The link column gets at most 200 characters, while the _tag column receives the
                // full parameter string.
                sqlBuilder.append(" ,fdetailslink=? ", new Object[]{genDetailLinkStr(financialLogInfo.getFormShowParam())});
                sqlBuilder.append(" ,fdetailslink_tag=? ", new Object[]{financialLogInfo.getFormShowParam()});
            }
        } else {
            sqlBuilder.append(" ,fdetailslink=? ", new Object[]{genDetailLinkStr(financialLogInfo.getFormShowParam())});
            sqlBuilder.append(" ,fdetailslink_tag=? ", new Object[]{financialLogInfo.getFormShowParam()});
        }
        sqlBuilder.append(" ,fdealres = ? ", new Object[]{res});
        sqlBuilder.append(" ,ffaildetails = ? ", new Object[]{message});
        sqlBuilder.append(" where forgid = ? ", new Object[]{closeInfo.getOrg()});
        sqlBuilder.append(" and fbooktypeid  = ? ", new Object[]{closeInfo.getBookType()});
        sqlBuilder.append(" and fcurperiod  = ? ", new Object[]{closeInfo.getCurPeriodId()});
        sqlBuilder.append(" and fbizappid  = ? ", new Object[]{closeInfo.getBizAppId()});
        sqlBuilder.append("  and fstate='1' and fclosestate='0' ", new Object[0]);
        // Runs on the "fi" route with the values bound as parameters in the order they were
        // appended.
        DB.execute(DBRoute.of("fi"), sqlBuilder);
    }

    /**
     * 单据结账
     *
     * @param checkOutNumber 结账单号
     * @param checkOutOp     结账标识
     * @return 处理结果
     */
    private FinancialLogInfo checkOutOp(String checkOutNumber, String checkOutOp, String bookTypeField, FinancialCloseInfo closeInfo, String skipMode) {
        // This object is returned instead of the caller's, so onMessage logs exactly what this
        // method fills in.
        FinancialLogInfo financialLogInfo = new FinancialLogInfo(); // 日志信息初始化
        // When the registration names gl_accountbook, the operation runs on gl_autocloseperiod.
        // closeInfo.formId still keeps the registered entity, which queryBookValue and
        // getCloseState then query.
        String formId = GL_ACCOUNTBOOK.equals(checkOutNumber) ? GL_CLOSEFORM : checkOutNumber;
        closeInfo.setFormId(checkOutNumber);
        closeInfo.setTypeFieldName(bookTypeField);
        // 构建过滤条件，并查询单据
        QFilter orgFilter = new QFilter("org", "=", closeInfo.getOrg());
        DynamicObject dy;
        String appNumber = closeInfo.getBizAppNumber();
        long orgId = closeInfo.getOrg();
        // For cas the close record is loaded by org and requested period. A missing record means
        // the business system's period no longer matches the request, so the close is rejected.
        if ("cas".equals(appNumber)) {
            QFilter periodFilter = new QFilter("period", "=", closeInfo.getCurPeriodId());
            dy = BusinessDataServiceHelper.loadSingle(formId, "id,org,period,checkoutstatus,creator,checkoutmsg", new QFilter[]{orgFilter, periodFilter});
            if (dy == null) {
                log.info("checkOutOp query data not exist");
                String message = ResManager.loadKDString("当前结账时的期间与业务系统不一致，请稍后重试。",
                        "FinancialCloseConsumer_4",
                        "fi-bd-opplugin", new Object[0]);
                setFailLogInfo(financialLogInfo, message, closeInfo, "");
                return financialLogInfo;
            }
        } else {
            // For other apps the book type must parse as a long, and the book is read through the
            // app's BookDAO for this single org and book type.
            long bookTypeId = Long.parseLong(closeInfo.getBookType().toString());
            List<Long> orgIdList = new ArrayList<>(2);
            orgIdList.add(orgId);
            Table<Long, Long, BookVO> bookTable = BookDAOFactory.getBookDAO(appNumber).query(appNumber, orgIdList, bookTypeId);
            BookVO bookVO = bookTable.get(orgId, bookTypeId);
            if (bookVO == null) {
                String message = ResManager.loadKDString("不存在对应数据。",
                        "FinancialCloseConsumer_7",
                        "fi-gl-opplugin", new Object[0]);
                setFailLogInfo(financialLogInfo, message, closeInfo, "");
                return financialLogInfo;
            } else {
                // The request is refused when the book's current period differs from the requested
                // one, for example when the book is at period 11 but period 10 was requested. This
                // stops a stale message from closing the wrong period.
                long dbCurPeriodId = bookVO.getCurPeriodId();
                long closeCurPeriodId = Long.parseLong(closeInfo.getCurPeriodId().toString());
                if (dbCurPeriodId != closeCurPeriodId) {
                    log.info("checkOutOp query data not exist");
                    String message = ResManager.loadKDString("当前结账时的期间与业务系统不一致，请稍后重试。",
                            "FinancialCloseConsumer_4",
                            "fi-bd-opplugin", new Object[0]);
                    setFailLogInfo(financialLogInfo, message, closeInfo, "");
                    return financialLogInfo;
                }
            }
            QFilter[] qFilters;
            // Without a book-type field, only the org filter narrows the close record.
            if (StringUtils.isNotEmpty(bookTypeField)) {
                QFilter bookTypeFilter = new QFilter(bookTypeField, "=", bookTypeId);
                qFilters = new QFilter[]{orgFilter, bookTypeFilter};
            } else {
                qFilters = new QFilter[]{orgFilter};
            }
            dy = BusinessDataServiceHelper.loadSingle(formId, "id",
                    qFilters);
        }

        //设置参数信息
        OperateOption opt = OperateOption.create();
        // Next period id, using adjustment periods only for gl; it is 0 when no next period
        // exists.
        Long awaitPeriodId = getNextPeriodId(Long.parseLong(closeInfo.getCurPeriodId().toString()), appNumber);
        closeInfo.setAwaitPeriodId(awaitPeriodId);
        // The operation receives the target period as a string option.
        opt.setVariableValue("reachperiod", awaitPeriodId.toString());
        String requestId = closeInfo.getRequestId();
        // Key form, for example org 100, request "r1", app "gl", book type 5 gives
        // "CLOSE_PERIOD.r1_100_gl_5". The failure branch reads this same key back from the cache
        // as the details form's checkItems.
        String closeCacheKey = genCacheKey(Long.toString(orgId), requestId, appNumber, closeInfo.getBookType().toString());
        opt.setVariableValue("closeCacheKey", closeCacheKey);
        opt.setVariableValue("bizapp", appNumber);
        // The "booktype" option carries the book-type field name, not the book-type id.
        opt.setVariableValue("booktype", bookTypeField);
        opt.setVariableValue("manual", "true");
        opt.setVariableValue("operationId", requestId);
        long startTime = System.currentTimeMillis();
        log.info("close opt:" + SerializationUtils.toJsonString(opt));
        OperationResult result;
        //执行算法
        if ("cas".equals(appNumber)) {
            // cas passes the loaded object, while other apps pass only the primary key of the
            // record found above.
            result = OperationServiceHelper.executeOperate(checkOutOp, formId, new DynamicObject[]{dy}, opt);
        } else {
            result = OperationServiceHelper.executeOperate(checkOutOp, formId, new Object[]{dy.getLong("id")}, opt);
        }
        // The operation may write "openedperiod" back into the same option object. The default "0"
        // yields 0, which skips the period cache below.
        Long reachPeriodId = Long.valueOf(opt.getVariableValue("openedperiod", "0"));

        // Both maps are new for each call, so every cache write stores a JSON object with only
        // this org, replacing whatever the page key held.
        Map<Long, String> map = new HashMap<>();
        Map<Long, Long> periodMap = new HashMap<>();
        long endTime = System.currentTimeMillis();

        if (DebugTrace.enable()) {
            log.info("close elapsed time：" + (endTime - startTime) + ",return：" + SerializationUtils.toJsonString(result));
        }
        // Success requires both the operation's success flag and an empty failure text. A success
        // that still carries messages falls into the else branch.
        String failedMessage = getFailedMessage(result);
        if (result.isSuccess() && StringUtils.isBlank(failedMessage)) {
            financialLogInfo.setSuccess(true);
            financialLogInfo.setMessage("");
            financialLogInfo.setCloseInfo(closeInfo);
            financialLogInfo.setAwaitPeriodId(awaitPeriodId);
            // Only GL skip mode records close state and page caches; other modes just report the
            // result.
            if (SkipMode.GL_MODE.getValue().equals(skipMode)) {
                // Moves closeInfo's current period to the one before the book's new current period
                // and records the closed record's pk. Both later writes and the log update read
                // these values.
                setCloseInfoPeriodAndItem(closeInfo, result.getSuccessPkIds().get(0), orgId, true);
                // State "1" is cached only when the book's current period has reached the awaited
                // period, as judged by isLessSlePeriod.
                if (isLessSlePeriod(orgId, closeInfo)) {
                    setCacheInfo(orgId, "1", closeInfo, map);
                }
                // 缓存打开的期间，当前期间仍为刚结账的期间
                if (reachPeriodId > 0) {
                    setCacheInfo(orgId, reachPeriodId, closeInfo, periodMap);
                }
                // The operation's elapsed milliseconds are stored as thisclosetime.
                getAndSaveDynamicObject(orgId, closeInfo, "1", (endTime - startTime));
            }
        } else {
            // 结账失败
            setFailLogInfo(financialLogInfo, failedMessage, closeInfo, "");
            // Starts at 0 so that, on a real failure, setCloseInfoPeriodAndItem records no close
            // item.
            Object resultId = 0L;
            // The operation succeeded but reported messages. The outcome is kept as success while
            // the message set by setFailLogInfo is retained, which makes the log row store both
            // the message and a detail link.
            if (result.isSuccess()) {
                financialLogInfo.setSuccess(true);
                financialLogInfo.setCloseInfo(closeInfo);
                financialLogInfo.setAwaitPeriodId(awaitPeriodId);
                resultId = result.getSuccessPkIds().get(0);
            }
            if (SkipMode.GL_MODE.getValue().equals(skipMode)) {
                // On failure the period is left as the book's current period rather than moved
                // back one step.
                setCloseInfoPeriodAndItem(closeInfo, resultId, orgId, result.isSuccess());
                if (result.isSuccess()) {
                    if (isLessSlePeriod(orgId, closeInfo)) {
                        setCacheInfo(orgId, "1", closeInfo, map);
                    }
                } else {
                    // A failed close always caches state "2", with no period comparison.
                    setCacheInfo(orgId, "2", closeInfo, map);
                }
                // 缓存打开的期间，当前期间仍为刚结账的期间
                if (reachPeriodId > 0) {
                    setCacheInfo(orgId, reachPeriodId, closeInfo, periodMap);
                }
                // The saved close-state id is handed to the details form as accountId.
                Long id = getAndSaveDynamicObject(orgId, closeInfo, result.isSuccess() ? "1" : "2", (endTime - startTime));
                //跳转到结账明细详情
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("gl_periodclosedetails");
                formShowParameter.setCustomParam("accountId", id);
                formShowParameter.setCustomParam("closeKey", closeCacheKey);
                // The check items the operation cached under closeCacheKey are embedded in the
                // form parameter itself.
                formShowParameter.setCustomParam("checkItems", cache.get(closeCacheKey));
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The serialized parameter becomes the detail link; updateCurrentLogInfo stores it
                // in full and truncated to 200 characters.
                financialLogInfo.setFormShowParam(formShowParameter.toString());
            } else if (SkipMode.CHECK_MODE.getValue().equals(skipMode)) {
                ListShowParameter showParameter = new ListShowParameter();
                // 单据标识
                showParameter.setBillFormId("fcm_checklog");
                // 一级页面标识
                showParameter.setFormId("bos_list");
                List<QFilter> qFilters = new ArrayList<>(4);
                qFilters.add(new QFilter("operationid", "=", requestId));
                qFilters.add(new QFilter("bizappid", "=", closeInfo.getBizAppId()));
                qFilters.add(new QFilter("executionperiod", "=", closeInfo.getCurPeriodId()));
                // A book type of 0 or less adds no sub-business-type filter.
                if (Long.parseLong(closeInfo.getBookType().toString()) > 0) {
                    qFilters.add(new QFilter("subbiztypeid", "=", closeInfo.getBookType()));
                }
                showParameter.getListFilterParameter().getQFilters().addAll(qFilters);
                // 二级页签显示形式
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                financialLogInfo.setFormShowParam(showParameter.toString());
            }
        }
        return financialLogInfo;
    }

    /**
     * 通过服务结账
     *
     * @param closeInfo    任务
     * @param closeService 结账接口
     * @return 处理结果
     */
    private FinancialLogInfo checkOutService(FinancialCloseInfo closeInfo, String closeService) {
        FinancialLogInfo financialLogInfo = new FinancialLogInfo(); // 日志信息初始化
        // All three ids are parsed from their toString form, so each must hold a numeric value;
        // the two trailing context arguments are null.
        CloseContext closeContext = new CloseContext(CloseContext.CloseType.ACCOUNT_CLOSE,
                closeInfo.getOrg(), Long.valueOf(closeInfo.getBookType().toString()), Long.valueOf(closeInfo.getCurPeriodId().toString()), null, null);
        log.info("checkOutService,closeContext:" + SerializationUtils.toJsonString(closeContext));
        // The first four comma-separated parts are passed in order as the dispatch arguments. A
        // value with fewer parts throws here, and onMessage logs that as a failure.
        String[] args = closeService.split(",");
        CloseResult result = DispatchServiceHelper.invokeBizService(args[0], args[1],
                args[2], args[3], new Object[]{closeContext});
        log.info("checkOutService,result,success:" + (result == null ? "" : result.isSuccess()));
        // A null result is reported as an interface-without-return failure.
        if (result == null) {
            String message = ResManager.loadKDString("结账失败：接口无返回，请联系管理员。",
                    "FinancialCloseConsumer_3",
                    "fi-bd-opplugin", new Object[0]);
            setFailLogInfo(financialLogInfo, message, closeInfo, "");
            return financialLogInfo;
        }

        if (result.isSuccess()) {
            // 获取系统下一期间id
            Long awaitPeriodId = getNextPeriodId(Long.parseLong(closeInfo.getCurPeriodId().toString()), closeInfo.getBizAppNumber());
            financialLogInfo.setSuccess(true);
            financialLogInfo.setMessage("");
            financialLogInfo.setCloseInfo(closeInfo);
            financialLogInfo.setAwaitPeriodId(awaitPeriodId);
        } else {
            // 结账失败
            String message = result.getErrorMessages() == null ? "" :
                    result.getErrorMessages().toString().replace("[", "").replace("]", "");
            FormShowParameter parameter = result.getDetailFormShowParam();
            String parameterStr = parameter == null ? "" : parameter.toString();
            log.info("checkOutService,message:{}parameterStr:{}", message, parameterStr);
            // The service's own detail form, if any, becomes the log row's detail link.
            setFailLogInfo(financialLogInfo, message, closeInfo, parameterStr);
        }
        return financialLogInfo;
    }

    /**
     * 获取系统下一期间id
     */
    private long getNextPeriodId(long periodId, String appNumber) {
        // 若只是总账需要调整期间
        boolean isAdjustPeriod = false;
        // Only the general ledger counts adjustment periods when stepping to the next period.
        if ("gl".equals(appNumber)) {
            isAdjustPeriod = true;
        }
        DynamicObject nextPeriod = PeriodUtil.getNextPeriod(periodId, isAdjustPeriod);
        // With no next period, 0 is returned, and that 0 is what the success log stores as its
        // current period.
        if (nextPeriod == null) {
            log.warn("None next period found.");
            return 0L;
        }
        return nextPeriod.getLong("id");
    }

    /**
     * Overwrites all five fields, so a FinancialLogInfo reused after a failure keeps no earlier
     * success data; the awaited period is always reset to 0.
     */
    private void setFailLogInfo(FinancialLogInfo financialLogInfo, String message, FinancialCloseInfo closeInfo, String parameterStr) {
        financialLogInfo.setSuccess(false);
        financialLogInfo.setMessage(message);
        financialLogInfo.setCloseInfo(closeInfo);
        financialLogInfo.setAwaitPeriodId(0L);
        financialLogInfo.setFormShowParam(parameterStr);
    }

    /**
     * Joins non-empty messages with the localized comma and turns each tab into the localized
     * semicolon; for example "a" and "b\tc" give a, comma, b, semicolon, c. No comma follows the
     * last item, but an empty last message can leave one behind, which removeLastSymbol handles.
     */
    private String dealErrorInfos(List<OperateErrorInfo> errorInfos) {
        StringBuilder errorMessage = new StringBuilder();
        if (CollectionUtils.isEmpty(errorInfos)) {
            return "";
        }
        int size = errorInfos.size();
        String comma = MultiLangPunc.comma();
        String semicolon = MultiLangPunc.semicolon();
        for (int i = 0; i < size; i++) {
            String message = errorInfos.get(i).getMessage();
            if (StringUtils.isNotEmpty(message)) {
                message = message.replace("\t", semicolon);
                errorMessage.append(message);
                if (i != size - 1) {
                    errorMessage.append(comma);
                }
            }
        }
        return removeLastSymbol(errorMessage.toString());
    }

    /**
     * Removes at most one trailing full-width comma or semicolon; other trailing characters are
     * kept.
     */
    private String removeLastSymbol(String text) {
        if (text.endsWith("，") || text.endsWith("；")) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    /**
     * 重置线程变量 RequestContext 的客户端与登录IP
     */
    private void resetRequestContext(FinancialCloseInfo closeInfo) {
        // Errors are only logged, so a bad context string never blocks the close.
        try {
            String rc = closeInfo.getRequestContextStr();
            // A blank string leaves the consumer thread's context unchanged.
            if (StringUtils.isNotBlank(rc)) {
                RequestContext currentRC = RequestContext.get();
                RequestContext originRC = SerializationUtils.deSerializeFromBase64(rc);
                // Only client and login IP are copied from the caller's context; every other field
                // keeps the consumer thread's value.
                currentRC.setClient(originRC.getClient());
                currentRC.setLoginIP(originRC.getLoginIP());
            }
        } catch (Exception e) {
            log.error("resetRC error", e);
        }
    }

    /**
     * 第一次是最后一个期间或者最后一个期间的上一期间
     */
    private void setCloseInfoPeriodAndItem(FinancialCloseInfo closeInfo, Object resultid, Long orgid, boolean isSuccess) {
        // Reads the book's current period from the registered form, which is 0 when no row
        // matches.
        Object period = queryBookValue(orgid, closeInfo, CUR_PERIOD);
        if (isSuccess) {
            // After a successful close the book has advanced, so one step back gives the period
            // that was closed; for example a current period 12 returns 11.
            period = getPreviousPeriodId((Long) period, closeInfo.getBizAppNumber());
        }
        // Mutates the shared closeInfo that onMessage later uses to find the log row.
        closeInfo.setCurPeriodId(period);
        closeInfo.setCloseItemPK(resultid);
    }

    /**
     * 设置缓存结账状态
     */
    private void setCacheInfo(Long orgid, String state, FinancialCloseInfo closeInfo, Map<Long, String> map) {
        // The map is owned by the caller and may already hold this org; the new state replaces it.
        map.put(orgid, state);
        try {
            String comst = JSONUtils.toString(map);
            // Keyed by page id, so every close for the same page overwrites the previous JSON
            // value.
            cache.put("companyState" + closeInfo.getPageId(), comst);
        } catch (IOException e) {
            // JSON failure is rethrown as a system error; in checkOutOp that propagates to
            // onMessage and ends as a failed log entry.
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }

    /**
     * 设置  期间缓存内容
     */
    private void setCacheInfo(Long orgid, Long periodId, FinancialCloseInfo closeInfo, Map<Long, Long> map) {
        // Same pattern as the state cache, but it stores the opened period id under
        // "companyPeriod" plus the page id.
        map.put(orgid, periodId);
        try {
            String comst = JSONUtils.toString(map);
            cache.put("companyPeriod" + closeInfo.getPageId(), comst);
        } catch (IOException e) {
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }

    private void closeIsSuccess(long orgid, FinancialCloseInfo closeInfo, long time, String state, Map<Long, String> map) {
        getAndSaveDynamicObject(orgid, closeInfo, state, time);
        setCacheInfo(orgid, state, closeInfo, map);
    }

    /**
     * Looks up close-state rows by company, period, subsystem form and book, keeps the first,
     * deletes the rest and loads the first fully. With three matching rows, two are deleted. When
     * none match, it returns a new, unsaved object.
     */
    private DynamicObject getCloseState(long companyId, FinancialCloseInfo closeInfo, long bookId) {
        QFilter org = new QFilter("company", "=", companyId);
        QFilter period = new QFilter("period", "=", closeInfo.getCurPeriodId());
        QFilter system = new QFilter("subsysformnum", "=", closeInfo.getFormId());
        QFilter accountbook = new QFilter("accountbooks", "=", String.valueOf(bookId));
        // The book filter compares against the book id as a string.
        DynamicObjectCollection collection = QueryServiceHelper.query(CLOSE_STATE, "id", new QFilter[]{org, period, accountbook, system});
        if (!collection.isEmpty()) {
            if (collection.size() > 1) {
                Object[] duplicateIds = new Object[collection.size() - 1];
                for (int i = 1; i < collection.size(); i++) {
                    duplicateIds[i - 1] = collection.get(i).getPkValue();
                }
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(CLOSE_STATE), duplicateIds);
            }
            return BusinessDataServiceHelper.loadSingle(collection.get(0).getLong("id"), EntityMetadataCache.getDataEntityType(CLOSE_STATE));
        }
        return BusinessDataServiceHelper.newDynamicObject(CLOSE_STATE);
    }

    /**
     * 鉴别关账单据账簿是否是需要的账簿
     */
    private Long queryBookValue(long org, FinancialCloseInfo closeInfo, String select) {
        // The org filter is always applied; the book-type filter is added only when a non-zero
        // book type is set.
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("org", "=", org));
        if (closeInfo.getBookType() != null && !"0".equals(closeInfo.getBookType().toString())) {
            // Relies on the type field name that checkOutOp stored on closeInfo.
            list.add(new QFilter(closeInfo.getTypeFieldName(), "=", Long.valueOf(closeInfo.getBookType().toString())));
        }
        // The query runs against the registered entity stored in closeInfo.formId, not the form
        // the operation ran on.
        DynamicObjectCollection collection = QueryServiceHelper.query(closeInfo.getFormId(), select, list.toArray(new QFilter[0]));
        // No match yields 0, which callers treat as "no period" or "no book".
        if (collection.isEmpty())
            return 0L;
        else {
            // With several matches, the first returned row wins.
            return collection.get(0).getLong(select);
        }
    }


    /**
     * Upserts one close-state record for this company, period, form and book, then returns its id.
     * The save runs in its own new transaction, so it commits or rolls back independently of any
     * outer transaction. Any failure marks that transaction for rollback and rethrows.
     */
    private Long getAndSaveDynamicObject(long companyId, FinancialCloseInfo closeInfo, String closeState, long time) {
        Long bookId = queryBookValue(companyId, closeInfo, "id");
        DynamicObject state = getCloseState(companyId, closeInfo, bookId);
        state.set("company", companyId);
        state.set("period", closeInfo.getCurPeriodId());
        state.set("subsysformnum", closeInfo.getFormId());
        state.set("accountbooks", bookId);
        state.set("thisclosetime", time);
        // Each save resets linestate to "0" and stamps the current time as the close date.
        state.set("linestate", "0");
        state.set("closedate", new Date());
        state.set("closestate", closeState);
        // The closing user is recorded only for the general ledger.
        if ("gl".equals(closeInfo.getBizAppNumber())) {
            String closeUserId = RequestContext.getOrCreate().getUserId();
            state.set("closeuser", closeUserId);
        }
        try (final TXHandle requiresNew = TX.requiresNew("gl_subsystem_save")) {
            try {
                DynamicObject[] save = SaveServiceHelper.save(new DynamicObject[]{state});
                return save[0].getLong("id");
            } catch (Throwable e) {
                requiresNew.markRollback();
                throw e;
            }
        }
    }

    private void createFailInfo(FinancialCloseInfo closeInfo, Map<Long, String> map, String... values) {
        Long org = Long.parseLong(values[0]);
        //设置最新的期间
        Long periodId = queryBookValue(org, closeInfo, CUR_PERIOD);
        if (periodId != 0) {
            // 如果找到，使用当前核算账簿的期间
            closeInfo.setCurPeriodId(periodId);
        } else {
            // 如果当前核算账簿没查找到，就设置下一个期间
            closeInfo.setCurPeriodId(closeInfo.getAwaitPeriodId());
        }
        DynamicObject closecheck = BusinessDataServiceHelper.newDynamicObject("bd_closecheckitem");
        closecheck.set("company", org);
        closecheck.set("period", closeInfo.getCurPeriodId());//期间设置新的期间
        closecheck.set("subsysformnum", closeInfo.getFormId());
        closecheck.set("accountbooks", queryBookValue(org, closeInfo, "id"));
        DynamicObjectCollection entitys = closecheck.getDynamicObjectCollection("entryentity");
        DynamicObject entity = new DynamicObject(entitys.getDynamicObjectType());
        entity.set("checkitem", values[1]);
        entity.set("checkstate", values[2]);
        entity.set("menuid", values[3]);
        entity.set("formquery", null);
        entity.set("formnumber", null);
        entity.set("message", values[4]);
        entitys.add(entity);
        String cacheKey = genCacheKey(org.toString(), closeInfo.getRequestId(), closeInfo.getBizAppNumber(), closeInfo.getBookType().toString());
        cache.put(cacheKey, DataEntitySerializer.serializerToString(closecheck));
        closeInfo.setCloseItemPK(0L);
        closeIsSuccess(org, closeInfo, 0L, "2", map);
    }


    /**
     * Compares the book's current period with the awaited period after padding each to eight
     * digits, keeping the last eight and dropping the final digit. For example 123 becomes
     * "00000123", then "0000012", which is 12, and 1234567890 becomes "3456789". It returns true
     * when the current value is greater than or equal to the awaited one.
     */
    public boolean isLessSlePeriod(long orgid, FinancialCloseInfo closeInfo) {
        String currentPer = String.format("%08d", queryBookValue(orgid, closeInfo, CUR_PERIOD));
        currentPer = currentPer.substring(currentPer.length() - 8, currentPer.length() - 1);
        String selectPer = String.format("%08d", closeInfo.getAwaitPeriodId());
        selectPer = selectPer.substring(selectPer.length() - 8, selectPer.length() - 1);
        return Integer.parseInt(currentPer) >= Integer.parseInt(selectPer);
    }

    /**
     * 依次取校验错误、操作消息、全部错误信息作为失败原因
     */
    private String getFailedMessage(OperationResult result) {
        // Validation errors come first; an empty text lets the next source decide.
        String failedMessage = dealStandardErrorInfos(result.getValidateResult().getValidateErrors());
        if (StringUtils.isNotEmpty(failedMessage)) {
            return failedMessage;
        }
        // Next, the operation's own message is used.
        if (StringUtils.isNotEmpty(result.getMessage())) {
            return result.getMessage();
        }
        // Last, every error info is joined; an empty result means no failure text.
        return dealErrorInfos(result.getAllErrorInfo());
    }

    /**
     * The request id comes first, so keys from different requests never collide even for the same
     * org, app and book type.
     */
    private String genCacheKey(String orgId, String requestId, String appNumber, String bookTypeId) {
        return "CLOSE_PERIOD." + requestId + '_' + orgId + '_' + appNumber + '_' + bookTypeId;
    }

    /**
     * Link text is limited to 200 characters, and a null or empty parameter becomes an empty
     * string.
     */
    private String genDetailLinkStr(String formShowParam) {
        // 添加超文本连接详细提示信息
        if (StringUtils.isNotEmpty(formShowParam)) {
            if (formShowParam.length() > 200) {
                return formShowParam.substring(0, 200);
            } else {
                return formShowParam;
            }
        }
        return "";
    }

    /**
     * 获取系统上一期间id
     *
     * @return 上一个期间id
     */
    private long getPreviousPeriodId(long periodId, String appNumber) {
        // 若只是总账需要调整期间
        boolean isAdjustPeriod = false;
        // As with the next period, only gl includes adjustment periods in the backward step.
        if ("gl".equals(appNumber)) {
            isAdjustPeriod = true;
        }
        DynamicObject previousPeriod = PeriodUtil.getPreviousPeriod(periodId, isAdjustPeriod);
        // With no previous period, 0 is returned, and setCloseInfoPeriodAndItem stores it as the
        // current period.
        if (previousPeriod == null) {
            log.warn("None Previous period found.");
            return 0L;
        }
        return previousPeriod.getLong("id");
    }


    /**
     * Joins each validation result's errors via dealErrorInfos and appends the localized comma
     * after every group, including empty ones; removeLastSymbol then drops only the final
     * full-width mark. For example, two groups "a" and "b" give a, comma, b.
     */
    private String dealStandardErrorInfos(List<ValidateResult> validateResults) {
        StringBuilder errorMessage = new StringBuilder();

        if (CollectionUtils.isEmpty(validateResults)) {
            return "";
        }
        int size = validateResults.size();
        String comma = MultiLangPunc.comma();
        for (int i = 0; i < size; i++) {
            List<OperateErrorInfo> allErrorInfo = validateResults.get(i).getAllErrorInfo();
            errorMessage.append(dealErrorInfos(allErrorInfo)).append(comma);
        }
        return removeLastSymbol(errorMessage.toString());
    }
}

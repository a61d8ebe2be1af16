/*
 * Validator that passes a bill parameter's value change to a business-app microservice named by
 * the parameter type's servicename. For each record it loads the value stored before the save and
 * reads the new value from the typed display field. It converts both to the type's native form and
 * wraps them with the operation type, type number, entity number and org in a
 * BillParamBizCheckParam. It then calls the service's check method on the cloud and app given by
 * their lowercased numbers. A non-empty reply or any exception becomes an error on the record;
 * types without a service name always pass.
 */
package kd.fi.bd.opplugin.billparam.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.opplugin.billparam.FaBillParamSaveOp;
import kd.fi.fa.enums.BillParamOperateTypeEnum;
import kd.fi.fa.enums.BillParamValueTypeEnum;
import kd.fi.fa.mservice.BillParamBizCheckParam;

public class FaBillParamBizServiceValidator extends AbstractValidator {

    private static Log log = LogFactory.getLog(FaBillParamBizServiceValidator.class);

    @Override
    public void validate() {
        // The running operation's type is looked up once and mapped to BillParamOperateTypeEnum in
        // bizCheck, so the service knows which operation triggered the check.
        String operateType = this.getOperateType();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dataObj = dataEntity.getDataEntity();
            // 2)如果有调用微服务，调用微服务校验
            String checkMsg = this.bizCheck(dataObj, operateType);
            if (StringUtils.isNotEmpty(checkMsg)) {
                this.addErrorMessage(dataEntity, checkMsg);
            }
        }
    }

    private String bizCheck(DynamicObject paramObj, String operateType) {
        DynamicObject paramTypeObj = paramObj.getDynamicObject("paramtype");
        BillParamOperateTypeEnum operateTypeEnum = BillParamOperateTypeEnum.getEnumByOperateType(operateType);
        String serviceName = paramTypeObj.getString("servicename");
        String paramTypeNumber = paramTypeObj.getString("number");
        BillParamValueTypeEnum valueTypeEnum =
            BillParamValueTypeEnum.getEnumByType(paramTypeObj.getString("valuetype"));
        if (StringUtils.isNotEmpty(serviceName)) {
            // A new record has no stored row, so paramDBObj is null and the before value is null.
            DynamicObject paramDBObj = QueryServiceHelper.queryOne("fa_billparam", "value", new QFilter[] {new QFilter("id", "=", paramObj.getLong("id"))});// 查询数据库中保存前的值
            BillParamBizCheckParam serviceParam;
            // The new value comes from the typed display field, the same field
            // FaBillParamSaveOp.setValue later serializes into value.
            String showValueField = FaBillParamSaveOp.getShowValueField(paramTypeObj);
            String valueBeforeStr = paramDBObj == null ? null : paramDBObj.getString("value");
            switch (valueTypeEnum) {
                case DECIMAL: {
                    // The stored string is parsed back to BigDecimal; an empty string becomes
                    // null.
                    BigDecimal valueBefDecimal = StringUtils.isEmpty(valueBeforeStr) ? null : new BigDecimal(valueBeforeStr);
                    serviceParam = new BillParamBizCheckParam(operateTypeEnum, paramTypeNumber, valueTypeEnum,
                        valueBefDecimal, paramObj.getBigDecimal(showValueField));
                    break;
                }
                case BOOLEAN: {
                    serviceParam = new BillParamBizCheckParam(operateTypeEnum, paramTypeNumber, valueTypeEnum,
                        Boolean.parseBoolean(valueBeforeStr), paramObj.getBoolean(showValueField));
                    break;
                }
                case COMBOX: {
                    // Both sides are split on commas with empty pieces dropped, so "a,,b" gives
                    // [a, b]; an empty string gives null rather than an empty list.
                    List<String> valueBefList =
                        (valueBeforeStr == null || valueBeforeStr.equals("")) ? null
                            : Arrays.stream(valueBeforeStr.split(",")).filter(StringUtils::isNotEmpty)
                                .collect(Collectors.toList());
                    String valueAftStr = paramObj.getString(showValueField);
                    List<String> valueAftList =
                        StringUtils.isEmpty(valueAftStr) ? null
                            : Arrays.stream(valueAftStr.split(",")).filter(StringUtils::isNotEmpty)
                                .collect(Collectors.toList());
                    serviceParam = new BillParamBizCheckParam(operateTypeEnum, paramTypeNumber, valueTypeEnum,
                        valueBefList, valueAftList);
                    break;
                }
                case DATE: {
                    Date valueBefDate =
                        StringUtils.isEmpty(valueBeforeStr) ? null : DateUtils.stringToDate(valueBeforeStr, "yyyy-MM-dd");
                    serviceParam = new BillParamBizCheckParam(operateTypeEnum, paramTypeNumber, valueTypeEnum,
                        valueBefDate, paramObj.getDate(showValueField));
                    break;
                }
                case LONG: {
                    // The stored string is parsed with Long.parseLong; an empty string gives null.
                    Long valueBefLong = StringUtils.isEmpty(valueBeforeStr) ? null : Long.parseLong(valueBeforeStr);
                    serviceParam = new BillParamBizCheckParam(operateTypeEnum, paramTypeNumber, valueTypeEnum,
                        valueBefLong, paramObj.getLong(showValueField));
                    break;
                }
                default: {
                    // TEXT and any other type go to the service as plain strings.
                    serviceParam = new BillParamBizCheckParam(operateTypeEnum, paramTypeNumber, valueTypeEnum,
                        valueBeforeStr, paramObj.getString(showValueField));
                    break;
                }
            }
            DynamicObject entityObj = paramObj.getDynamicObject("entity");
            // Entity number and org give the service the scope of the parameter; a record without
            // an entity sends null.
            serviceParam.setEntityName(entityObj == null ? null : entityObj.getString("number"));
            serviceParam.setOrg(paramObj.getDynamicObject("org"));
            String checkResult;
            try {
                // The cloud and app numbers are lowercased to address the service, and the single
                // BillParamBizCheckParam is the only argument of check.
                checkResult =
                    (String)DispatchServiceHelper.invokeBizService(
                        paramObj.getDynamicObject("bizcloud").getString("number").toLowerCase(),
                        paramObj.getDynamicObject("bizapp").getString("number").toLowerCase(), serviceName, "check",
                        new Object[] {serviceParam});
            } catch (Exception e) {
                // The error is logged and turned into a message with the exception class, its
                // message and the request trace id, so a failed call blocks the save instead of
                // being thrown.
                log.error("bizCheck出现异常，异常信息为：", e);
                return String.format(ResManager.loadKDString("调用业务系统微服务出错。[msg=%1$s:%2$s; traceid=%3$s]",
                    "FaBillParamBizServiceValidator_1", "fi-bd-opplugin"), e.getClass().getName(), e.getMessage(),
                    RequestContext.get().getTraceId());
            }
            // A non-empty reply from the service means the change is rejected, and the reply is
            // put inside the message; null or empty lets the save go on.
            if (StringUtils.isNotEmpty(checkResult)) {
                return String.format(ResManager.loadKDString("调用业务系统微服务校验失败：%s。",
                    "FaBillParamBizServiceValidator_0", "fi-bd-opplugin"), checkResult);
            }
        }

        return null;
    }
}

/*
 * Save operation for bill parameter records stored in fa_billparam. At validation it rejects
 * records marked as not modifiable, records whose parameter number and filled-in scope fields
 * match another saved record, and values longer than 200 characters, then adds
 * FaBillParamBizServiceValidator for the business-app microservice check. Inside the transaction
 * it copies the parameter type's number into param and turns the typed display field into the
 * string value column. After the transaction it evicts the cache entry for each saved param
 * number.
 */
package kd.fi.bd.opplugin.billparam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.fa.business.util.BillUtil;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.opplugin.billparam.validator.FaBillParamBizServiceValidator;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.fa.enums.BillParamValueTypeEnum;

public class FaBillParamSaveOp extends AbstractOperationServicePlugIn {
    private static Log log = LogFactory.getLog(FaBillParamSaveOp.class);
    /**
     * Appended to a value type code to name the typed display field, so a type code X is read from
     * field Xval; getShowValueField builds the name and the biz-service validator reuses it.
     */
    public static final String FIELD_SUFFIX = "val";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dataObj = dataEntity.getDataEntity();
                    // Each failed check adds its own message and the loop goes on, so one record
                    // can collect several errors.
                    Boolean canModify = dataObj.getBoolean("canmodify");
                    if (!canModify) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("该参数不可修改。", "FaBillParamSaveOp_1", "fi-bd-opplugin"));
                    }

                    // Scope fields only narrow the duplicate query when filled in; an empty id or
                    // a zero id leaves that field unconstrained, so a record with no org conflicts
                    // with a same-scoped record of any org.
                    String bizCloudId = dataObj.getString(BillUtil.dot("bizcloud", "id"));
                    String bizAppId = dataObj.getString(BillUtil.dot("bizapp", "id"));
                    Long billId = dataObj.getLong("id");
                    Long orgId = dataObj.getLong(BillUtil.dot("org", "id"));
                    Long assetBookId = dataObj.getLong(BillUtil.dot("assetbook", "id"));
                    Long depreUseId = dataObj.getLong(BillUtil.dot("depreuse", "id"));
                    String entityNumber = dataObj.getString(BillUtil.dot("entity", "number"));
                    // The number is taken from the referenced type because the record's own param
                    // field is only written in beginOperationTransaction.
                    String param = dataObj.getDynamicObject("paramtype").getString("number");
                    List<QFilter> filterList = new ArrayList<>(6);
                    filterList.add(new QFilter("param", "=", param));
                    if (StringUtils.isNotEmpty(bizCloudId)) {
                        filterList.add(new QFilter("bizcloud", "=", bizCloudId));
                    }
                    if (StringUtils.isNotEmpty(bizAppId)) {
                        filterList.add(new QFilter("bizapp", "=", bizAppId));
                    }
                    if (StringUtils.isNotEmpty(entityNumber)) {
                        filterList.add(new QFilter("entity", "=", entityNumber));
                    }
                    if (orgId != null && orgId != 0) {
                        filterList.add(new QFilter("org", "=", orgId));
                    }
                    if (assetBookId != null && assetBookId != 0) {
                        filterList.add(new QFilter("assetbook", "=", assetBookId));
                    }
                    if (depreUseId != null && depreUseId != 0) {
                        filterList.add(new QFilter("depreuse", "=", depreUseId));
                    }
                    // Excluding the record's own id stops a re-save of an existing record from
                    // matching itself; a new record has id 0 and gets no such filter.
                    if (billId != null && billId != 0) {// 修改必带
                        filterList.add(new QFilter("id", "!=", billId));
                    }
                    boolean isExist = QueryServiceHelper.exists("fa_billparam", filterList.toArray(new QFilter[1]));
                    if (isExist) {
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("已经存在相同的配置，请修改参数或启用已有配置。", "FaBillParamSaveOp_0", "fi-bd-opplugin"));
                    } else {
                        // The length check runs only when no duplicate was found, so a duplicate
                        // record reports just the duplicate message. The value checked is the one
                        // written from the typed field; an empty value passes.
                        setValue(dataObj);
                        if (dataObj.getString("value") != null && dataObj.getString("value").length() > 200) {
                            this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("参数值的长度不能超过200！", "FaBillParamSaveOp_2", "fi-bd-opplugin"));
                        }
                    }
                }
            }
        });
        e.addValidator(new FaBillParamBizServiceValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataObjs = e.getDataEntities();
        for (DynamicObject data : dataObjs) {
            DynamicObject billParamTypeObj = data.getDynamicObject("paramtype");
            if (billParamTypeObj != null) {
                // Writing param from the type number keeps the duplicate query and the cache
                // eviction in afterExecuteOperationTransaction keyed on the same number.
                data.set("param", billParamTypeObj.getString("number"));
                // 按照参数类型设置value
                this.setValue(data);
            }
        }
    }

    /**
     * Reads the typed field chosen by getShowValueField and serializes it into value: a DATE
     * becomes yyyy-MM-dd, a COMBOX list is re-joined with empty pieces dropped, so ",a,,b,"
     * becomes "a,b", and any other type uses toString. A null display value sets value to null.
     */
    private void setValue(DynamicObject paramObj) {
        DynamicObject paramType = paramObj.getDynamicObject("paramtype");
        String showValueField = getShowValueField(paramType);
        BillParamValueTypeEnum valueTypeEnum = BillParamValueTypeEnum.getEnumByType(paramType.getString("valuetype"));
        Object showValue = paramObj.get(showValueField);
        String value = null;
        if (showValue != null) {
            switch (valueTypeEnum) {
                case DATE: {
                    value = DateUtils.formatString((Date)showValue, "yyyy-MM-dd");
                    break;
                }
                case COMBOX: {
                    value = Arrays.stream(((String)showValue).split(",")).filter(StringUtils::isNotEmpty)
                        .collect(Collectors.joining(","));
                    break;
                }
                default:
                    value = showValue.toString();
            }
        }
        paramObj.set("value", value);
    }

    // 根据参数值类型返回显示值字段，文本类型或未设置类型时为value
    public static String getShowValueField(DynamicObject paramTypeObj) {
        String valueField = "value";
        if (paramTypeObj != null) {
            String valueType = paramTypeObj.getString("valuetype");
            // An empty valuetype or TEXT keeps "value", so text parameters are read from and
            // written to the same column.
            if (StringUtils.isNotEmpty(valueType) && !BillParamValueTypeEnum.TEXT.getType().equals(valueType)) {
                valueField = valueType + FIELD_SUFFIX;
            }
        }
        return valueField;
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // Runs once per saved record after the transaction, so later reads by this param
            // number fetch the new value rather than a cached one.
            BillParamUtil.removeKeyFromCache(dataEntity.getString("param"));
        }
    }
}

/*
 * Save validation for parameter type definitions stored in fa_billparam_type. One inline validator
 * runs three checks on each record: that the number is unique within its business cloud and app,
 * that the number of a type already used by fa_billparam records is not changed, and that a COMBOX
 * default value lies within the defined range. Each check returns a localized message or null, and
 * every non-empty message is added, so one record can fail several checks at once.
 */
package kd.fi.bd.opplugin.billparam;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.enums.BillParamValueTypeEnum;

public class FaBillParamTypeSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject billParamTypeObj = dataEntity.getDataEntity();
                    Long id = billParamTypeObj.getLong("id");
                    // 1)参数唯一性校验
                    String bizCloudId = billParamTypeObj.getString("bizcloud");
                    String bizAppId = billParamTypeObj.getString("bizapp");
                    String number = billParamTypeObj.getString("number");
                    String checkMsg = uniqueCheck(id, bizCloudId, bizAppId, number);
                    if (StringUtils.isNotEmpty(checkMsg)) {
                        this.addErrorMessage(dataEntity, checkMsg);
                    }
                    // 4)更改编码校验，如果参数已经被引用，编码无法更改
                    checkMsg = checkReferenced4Modify(id, number);
                    if (StringUtils.isNotEmpty(checkMsg)) {
                        this.addErrorMessage(dataEntity, checkMsg);
                    }
                    // 5)验证默认值合法性
                    checkMsg = checkDefaultValue(billParamTypeObj);
                    if (StringUtils.isNotEmpty(checkMsg)) {
                        this.addErrorMessage(dataEntity, checkMsg);
                    }
                }
            }
        });
    }

    /**
     * Unlike FaBillParamSaveOp, the cloud, app and number filters are always added, even when
     * empty. Only an existing record excludes its own id, so editing a type does not collide with
     * itself.
     */
    private String uniqueCheck(Long id, String bizCloudId, String bizAppId, String number) {
        List<QFilter> filterList = new ArrayList<>();
        if (id != null && id != 0) {// 修改必带
            filterList.add(new QFilter("id", "!=", id));
        }
        filterList.add(new QFilter("bizcloud", "=", bizCloudId));
        filterList.add(new QFilter("bizapp", "=", bizAppId));
        filterList.add(new QFilter("number", "=", number));
        boolean isExist = QueryServiceHelper.exists("fa_billparam_type", filterList.toArray(new QFilter[1]));
        if (isExist) {
            return ResManager.loadKDString("已存在相同配置，请修改参数。", "FaBillParamTypeSave_0", "fi-bd-opplugin");
        }
        return null;
    }

    /**
     * A new record (null or zero id) cannot yet be referenced, so it passes at once.
     */
    private String checkReferenced4Modify(Long id, String number) {
        if (id == null || id == 0) {
            return null;
        }
        DynamicObject recordData =
            QueryServiceHelper.queryOne("fa_billparam_type", "number", new QFilter[] {new QFilter("id", "=", id)});
        // The comparison ignores case, so changing "ABC" to "abc" counts as unchanged and skips
        // the reference lookup.
        if (recordData.getString("number").equalsIgnoreCase(number)) {
            return null;
        }
        // Any fa_billparam record whose paramtype points to this id blocks the number change,
        // since those records keep the old number in their param field.
        boolean isReferenced =
            QueryServiceHelper.exists("fa_billparam", new QFilter[] {new QFilter("paramtype", "=", id)});
        if (isReferenced) {
            return ResManager.loadKDString("该配置已被引用，无法修改编码。", "FaBillParamTypeSave_1", "fi-bd-opplugin");
        }
        return null;
    }

    private String checkDefaultValue(DynamicObject dataObj) {
        String defaultVal = dataObj.getString("defaultval");
        BillParamValueTypeEnum typeEnum = BillParamValueTypeEnum.getEnumByType(dataObj.getString("valuetype"));
        // Only COMBOX types with a non-empty default are checked; every other type passes without
        // a range check.
        if (StringUtils.isEmpty(defaultVal) || !BillParamValueTypeEnum.COMBOX.equals(typeEnum)) {
            return null;
        }
        String rangeStr = dataObj.getString("paramrange");
        if (StringUtils.isNotEmpty(rangeStr)) {
            // The range is a JSON object whose keys are the allowed values, so with a range
            // {"1":"Yes","2":"No"} a default of "3" is rejected. An empty range skips the check.
            JSONObject rangeJson = JSONObject.parseObject(rangeStr);
            if (!rangeJson.containsKey(defaultVal)) {
                return ResManager.loadKDString("默认值不在数据范围内。", "FaBillParamTypeSave_2", "fi-bd-opplugin");
            }
        }

        return null;
    }
}

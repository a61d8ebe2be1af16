/*
 * Stops an existing accounting system from changing its group local-currency settings once one of
 * its account books has business. New records, with id 0, are skipped. For each stored record, the
 * helper loads the saved copy with the conversion method plus each configured currency and
 * exchange-rate field. It reports a change if any of those references or the conversion method
 * differs. Only then is an error added for that entity.
 */
package kd.fi.bd.opplugin.accountingsys;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.util.AccountingSysUtil;

public class AccountingSysSaveValidator extends AbstractValidator {

    private static final String ENABLE_GROUP_LOCAL_CURRENCY = "enablegrplocalcur";

    private static final String CONVERSION_METHOD = "conversionmethod";

    @Override
    public void validate() {
        // 检查是否可修改集团本位币
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject accountingSys = dataEntity.getDataEntity();
            long accountingSysId = accountingSys.getLong("id");
            // 新增的核算体系无需校验
            if (accountingSysId == 0L) {
                continue;
            }
            // 核算体系下有会计账簿已发生业务时，集团本位币相关字段不允许修改
            if (AccountingSysUtil.isHaveBizByAccountBook(accountingSysId)) {
                // 集团本位币相关字段发生变化
                if (isChangeGroupLocalCurrencyFields(accountingSys)) {
                    // The message goes only on this entity, and the others are still checked.
                    this.addErrorMessage(dataEntity, ResManager.loadKDString(
                            "当前核算体系下有会计账簿已发生业务，集团本位币相关的字段不允许修改。", "AccountingSysSaveValidator_0",
                            "fi-bd-opplugin", new Object[]{}));
                    continue;
                }
            }
        }
    }

    /**
     * 集团本位币相关字段是否发生变化
     * 
     * @param accountingSys 核算体系数据
     * @return 是否发生变化
     */
    private boolean isChangeGroupLocalCurrencyFields(DynamicObject accountingSys) {
        // 需查询的字段
        StringBuilder selectProperties = new StringBuilder(CONVERSION_METHOD);
        // Each configuration adds its currency and exchange-rate fields to the select list.
        // Example: two configurations give "conversionmethod,c1,r1,c2,r2".
        List<LocalCurrencyConfigVO> configVOList = LocalCurrencyConfigService.getCurrencyConfigByEntityId("bd_accountingsys");
        for (LocalCurrencyConfigVO configVO : configVOList) {
            selectProperties.append(",").append(configVO.getCurrencyField())
                    .append(",").append(configVO.getExRateField());
        }
        // 查询原数据
        DynamicObject oldAccountingSys = BusinessDataServiceHelper.loadSingleFromCache(accountingSys.getLong("id"),
                "bd_accountingsys", selectProperties.toString());

        // When no stored copy is found, the method reports no change.
        if (Objects.nonNull(oldAccountingSys)) {
            // 集团本位币相关的币别和汇率类型是否发生变化
            boolean changeMulCurField = false;
            for (LocalCurrencyConfigVO configVO : configVOList) {
                // Fields are compared by their referenced ids, and the first configuration with a
                // differing currency or rate stops the loop.
                if (accountingSys.getLong(configVO.getCurrencyField() + "_id")
                        != oldAccountingSys.getLong(configVO.getCurrencyField() + "_id")
                        || accountingSys.getLong(configVO.getExRateField() + "_id")
                        != oldAccountingSys.getLong(configVO.getExRateField() + "_id")) {
                    changeMulCurField = true;
                    break;
                }
            }

            // The conversion method is compared as a string through equals on the incoming value,
            // so a null conversion method on the record being saved throws instead of reporting a
            // change.
            return changeMulCurField
                    // 折算方法是否发生变化
                    || !accountingSys.getString(CONVERSION_METHOD)
                    .equals(oldAccountingSys.getString(CONVERSION_METHOD));
        }
        return false;
    }
}

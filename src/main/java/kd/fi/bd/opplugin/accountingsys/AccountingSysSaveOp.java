/*
 * After the save transaction ends, initializes every local-currency configuration of the
 * accounting-system entity that is still disabled but whose currency field is filled on at least
 * one saved record. It then clears the local-currency caches. The validator added here first
 * rejects group-currency changes once account books have business.
 */
package kd.fi.bd.opplugin.accountingsys;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.service.LocalCurrencyQueryService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;

/**
 * <p>
 * 核算体系保存
 */
public class AccountingSysSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AccountingSysSaveValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 查询核算体系的本位币配置
        List<LocalCurrencyConfigVO> configVOList = LocalCurrencyConfigService.getCurrencyConfigByEntityId("bd_accountingsys");
        // 未启用的本位币配置
        configVOList = configVOList.stream().filter(configVO -> !configVO.isEnabled()).collect(Collectors.toList());
        // Only disabled configurations remain in the list, so configurations that are already
        // enabled are never re-initialized.
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<String> localCurrencyNumSet = new HashSet<>(8);
        // The inner loop stops at the first record with that currency filled, and the set keeps
        // each configuration number only once however many records match.
        for (LocalCurrencyConfigVO configVO : configVOList) {
            for (DynamicObject dataEntity : dataEntities) {
                if (Objects.nonNull(dataEntity.getDynamicObject(configVO.getCurrencyField()))) {
                    localCurrencyNumSet.add(configVO.getNumber());
                    break;
                }
            }
        }
        // 初始化已填写币别的未启用本位币
        for (String localCurrencyNum : localCurrencyNumSet) {
            LocalCurrencyConfigService.initSpecificLocalCur(localCurrencyNum);
        }
        // 清理本位币相关缓存
        LocalCurrencyConfigService.removeMulCurConfigCache();
        // The caches are cleared even when nothing was initialized.
        LocalCurrencyQueryService.removeCache();
    }
}

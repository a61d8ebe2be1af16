/* Stand-in for the host platform (not the platform itself): the common part of the enable and disable
 * validators of base data: a record whose stored status (enable) already is the target one is refused. */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

abstract class BaseDataStatusValidator extends AbstractValidator {
    private final String target;

    BaseDataStatusValidator(String target) {
        this.target = target;
    }

    @Override
    public void validate() {
        List<Object> pks = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity data : dataEntities) {
            pks.add(data.getBillPkId());
        }
        Map<Object, String> stored = new HashMap<>();
        QueryServiceHelper.query(getEntityKey(), "id,enable", new QFilter("id", "in", pks).toArray())
                .forEach(row -> stored.put(row.get("id"), row.getString("enable")));
        for (ExtendedDataEntity data : dataEntities) {
            if (target.equals(stored.get(data.getBillPkId()))) {
                String name = data.getBillNo() == null ? String.valueOf(data.getBillPkId()) : data.getBillNo();
                addErrorMessage(data, "1".equals(target)
                        ? ResManager.loadKDString("%s：数据已是启用状态，不需要再启用。", "BaseDataEnableValidator_0", "bos-form-business", name)
                        : ResManager.loadKDString("%s：数据已是禁用状态，不需要再禁用。", "BaseDataDisableValidator_0", "bos-form-business", name));
            }
        }
    }
}

/* Stand-in for the host platform (not the platform itself): the host's required-field check of a save: an object
 * that leaves a field its definition marks "required" empty (no value or a blank text) is refused. */
package kd.bos.entity.validate;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.stub.EntityDefs;

public class MustInputValidator extends AbstractValidator {
    @Override
    public void validate() {
        DataEntityPropertyCollection props = EntityDefs.get(getEntityKey()).getProperties();
        for (ExtendedDataEntity data : dataEntities) {
            for (IDataEntityProperty p : props) {
                if (!((DynamicProperty) p).isMustInput()) {
                    continue;
                }
                Object value = data.getDataEntity().get(p.getName());
                if (value == null || value.toString().isBlank()) {
                    addErrorMessage(data, ResManager.loadKDString("“%s”为必录项，请填写。", "MustInputValidator_0", "bos-entity-business", p.getName()));
                }
            }
        }
    }
}

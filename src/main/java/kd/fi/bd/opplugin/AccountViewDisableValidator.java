/*
 * Validator for disabling accounting accounts; it turns dataEntities into a Long-keyed map through
 * BDUtil.getDynamicDatas and walks the map's values.
 */
package kd.fi.bd.opplugin;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.bd.util.BDUtil;

/**
 * 会计科目禁用校验类
 */
public class AccountViewDisableValidator extends AbstractValidator {

	@Override
	public void validate() {
		HashMap<Long, DynamicObject> acctsMap = BDUtil.getDynamicDatas(dataEntities);
		for (DynamicObject object : acctsMap.values()) {

		}
	}
}

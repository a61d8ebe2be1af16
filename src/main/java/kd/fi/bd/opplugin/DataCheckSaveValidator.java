/*
 * Keeps bd_checkdata_parameter to at most one record. Saving more than one entity at once is
 * rejected. A single entity is rejected when any other parameter row already exists.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 保存-校验插件
 *
 */
public class DataCheckSaveValidator extends AbstractValidator {
	
	@Override
	public void validate() {
		ExtendedDataEntity[] entities = this.getDataEntities();
		// With several entities the error is attached to no particular entity, so the whole save
		// fails. With zero entities nothing is checked.
		if (entities.length > 1) {
			addMessage(null, ResManager.loadKDString("数据最多只能传一条。", "DataCheckSaveValidator_2", "fi-bd-opplugin", new Object[0]), ErrorLevel.Error);
		} else if (entities.length == 1) {	// 限制最多只能有一条数据
			Long pk = entities[0].getDataEntity().getLong("id");
			ArrayList<QFilter> qfList = new ArrayList<>();
			// A new record has id 0, so no filter is added, and any existing row at all makes the
			// save fail. An existing record only excludes itself.
			if (pk > 0) {
				qfList.add(new QFilter("id", "!=", pk));
			}
			// 最多只能有一条参数配置数据
			DynamicObjectCollection collection = QueryServiceHelper.query("bd_checkdata_parameter", "phone,stoptime", qfList.toArray(new QFilter[qfList.size()]));
			if (!collection.isEmpty()) {
				addMessage(entities[0], ResManager.loadKDString("已经有参数配置，可在列表详情中修改。", "DataCheckSaveValidator_1", "fi-bd-opplugin", new Object[0]), ErrorLevel.Error);
			}
		}
	}
	
}

/*
 * Save operation that registers DataCheckSaveValidator and loads the id field, which the validator
 * uses to exclude the record being saved.
 */
package kd.fi.bd.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 参数配置-保存插件
 *
 */
public class DataCheckSaveOp extends AbstractOperationServicePlugIn {
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new DataCheckSaveValidator());
	}
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("id");
	}

}

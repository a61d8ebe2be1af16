/*
 * Keeps bd_period rows in step with a period outline's period_entry rows when the outline is
 * saved. Period ids are computed by PeriodUtil.getPkId from period type, year, period number and
 * adjust flag. The validator and endOperationTransaction both use it, so the same entry row always
 * maps to the same bd_period id. Before saving, the validator rejects a fiscal-year change or an
 * entry removal when any affected existing period is referenced. After the save,
 * endOperationTransaction deletes the outline's periods and writes one freshly built period per
 * entry row.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.util.PeriodUtil;

/**
 * 期间分录内容变化导致未引用期值的修改和删除
 *
 */
public class PeriodSaveOp extends AbstractOperationServicePlugIn {
	/**
	 * Field on bd_period that links each period to its outline. It is used in queries, deletes and
	 * new rows.
	 */
	private static final String PERIODOUTLINE = "periodoutline";
	
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    	super.onAddValidators(e);
    	e.addValidator(new AbstractValidator() {

    		@Override
    		public void setDataEntities(ExtendedDataEntity[] dataEntities) {
    			super.setDataEntities(dataEntities);
    			Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).forEach(item -> fillPeriodYear1(item));
    		}

			@Override
			public void validate() {
				Map<Object, String> periodsMapDB = new HashMap<>();
				List<Object> periodIds = new ArrayList<>();
				for(ExtendedDataEntity dataEntity : this.dataEntities) {
					DynamicObject dyo = dataEntity.getDataEntity();
					// Outlines not yet in the database have no stored periods to protect, so they
					// are skipped.
					if (!dyo.getDataEntityState().getFromDatabase()) {
						continue;
					}
					
					Object pkvalue = dyo.getPkValue();
					int periodYear = dyo.getInt("periodyear");
					int periodYearDB = 0;
					
					//id,name
					periodsMapDB.clear();
					//期间分录
					DynamicObjectCollection entry = dyo.getDynamicObjectCollection("period_entry");
					periodIds.clear();
					
					//根据分录生成期间主键
					long typeId = dyo.getLong("group_id");
					// Builds the ids these entry rows will produce after saving. Stored periods
					// whose ids are absent here are the ones the save will delete.
					for (DynamicObject row : entry) {
						long pkid = PeriodUtil.getPkId(typeId,
								                       periodYear,
								                       Integer.parseInt(row.get("periodnumber").toString()),
								                       row.getBoolean("isadjustperiod"));
						periodIds.add(pkid);
					}
					// periodYearDB keeps the year of the last row read, ordered by id. If the
					// outline has no stored periods, it stays 0.
					DataSet periodsDB = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period", "id,periodyear,name", new QFilter(PERIODOUTLINE,"=",Long.parseLong(String.valueOf(pkvalue))).toArray(), "id");
					try {
						while (periodsDB.hasNext()) {
							Row row = periodsDB.next();
							periodYearDB = row.getInteger("periodyear");//年度字段
							periodsMapDB.put(row.getLong("id"), row.getString("name"));
						}
					} finally {
						if (periodsDB != null) {
							periodsDB.close();
						}
					}
					
					Set<Object> periodIdsDB = periodsMapDB.keySet();
					// A year change regenerates every period id, so all stored periods are checked
					// for references together.
					if (periodYearDB != periodYear) {
						String refResult = PeriodUtil.isReferenced(new ArrayList<>(periodIdsDB), "bd_period");
						if (!refResult.isEmpty()) {
							addMessage(dataEntity, String.format(ResManager.loadKDString("%1$s年期间已被%2$s引用，无法修改会计年度", "PeriodSaveOp_0", "fi-bd-opplugin", new Object[0]), periodYearDB, refResult),ErrorLevel.Error);
						}
						
					}else {
						// With the year unchanged, each stored period that is not regenerated is
						// checked on its own, so the message can name that period.
						for (Map.Entry<Object, String> periodsEntry : periodsMapDB.entrySet()) {
							Object periodIdDB = periodsEntry.getKey();
							String value = periodsEntry.getValue();
							if (periodIds.contains(periodIdDB)) {
								continue;
							}
							List<Object> oneList = new ArrayList<>();
							oneList.add(periodIdDB);
							String refResult = PeriodUtil.isReferenced(oneList, "bd_period");
							if (!refResult.isEmpty()) {
								addMessage(dataEntity, String.format(ResManager.loadKDString("无法从期间明细分录中删除“%1$s”期，%2$s已被%3$s引用。", "PeriodSaveOp_2", "fi-bd-opplugin", new Object[0]), value, value, refResult),ErrorLevel.Error);
							}
							
						}
					} 
					
				}
			}});
    }

	/**
	 * 填充会计年度一
	 * @param dataEntity
	 */
	private void fillPeriodYear1(DynamicObject dataEntity) {
		// Copies periodyear into periodyear1 only when periodyear1 is unset. For example,
		// periodyear1 0 and periodyear 2024 becomes 2024. A nonzero periodyear1 is never
		// overwritten.
		int periodYear1 = dataEntity.getInt("periodyear1");
		int periodYear = dataEntity.getInt("periodyear");
		if (periodYear1 == 0 && periodYear != 0) {
			dataEntity.set("periodyear1", periodYear);
		}
	}  

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		for (DynamicObject dyo : e.getDataEntities()) {
			DynamicObject periodType = dyo.getDynamicObject("group");
			int year = dyo.getInt("periodyear");
			DynamicObjectCollection entry = dyo.getDynamicObjectCollection("period_entry");
			List<DynamicObject> dataEntities = new ArrayList<>(entry.size());
			MainEntityType periodEntityType = EntityMetadataCache.getDataEntityType("bd_period");
			long typeId = (long) periodType.getPkValue();
            // Multiplier used to build period numbers. It is 1000 only when generatetype is "4"
            // and there are at least 100 entry rows, so three-digit period numbers do not collide
            // with the year digits. Otherwise it is 100.
            int numbersize = "4".equals(periodType.getString("generatetype")) && entry.size() >= 100
                    ? 1000 : 100;
			for (int i = 0; i < entry.size(); i++) {
				DynamicObject dynaObj = new DynamicObject(periodEntityType);
				int periodNum = Integer.parseInt(entry.get(i).get("periodnumber").toString());
				boolean isAdjustPeriod = (boolean) entry.get(i).get("isadjustperiod");
				long pk = PeriodUtil.getPkId(typeId, year, periodNum, isAdjustPeriod);
				periodEntityType.getPrimaryKey().setValue(dynaObj, pk);
				dynaObj.set(PERIODOUTLINE, dyo.getPkValue());
				dynaObj.set("periodtype", periodType);
				dynaObj.set("periodyear", year);
				dynaObj.set("name", entry.get(i).get("periodname"));
				// Example: year 2024, period 3 and multiplier 100 give 202403, or "202403T" for an
				// adjustment period. With multiplier 1000, period 105 gives 2024105.
				dynaObj.set("number", isAdjustPeriod ? year * numbersize + periodNum + "T" : year * numbersize + periodNum);
				dynaObj.set("begindate", entry.get(i).get("begindate"));
				dynaObj.set("enddate", entry.get(i).get("enddate"));
				dynaObj.set("periodnumber", entry.get(i).get("periodnumber"));
				dynaObj.set("periodquarter", entry.get(i).get("periodquarter"));
				dynaObj.set("isadjustperiod", isAdjustPeriod);
				dataEntities.add(dynaObj);
			}
			if (!dataEntities.isEmpty()) {
				QFilter qperiodoutline = new QFilter(PERIODOUTLINE, "=", dyo.getPkValue());
		        // Existing periods are deleted before the new ones are saved. Otherwise periods
		        // for removed entry rows would remain, and rows with regenerated ids would clash
		        // with the stored ones. An outline with no entry rows keeps its stored periods,
		        // because this block is skipped.
		        DeleteServiceHelper.delete("bd_period", new QFilter[] {qperiodoutline});
				SaveServiceHelper.save(dataEntities.toArray(new DynamicObject[0]));
			}
		}
	}

}

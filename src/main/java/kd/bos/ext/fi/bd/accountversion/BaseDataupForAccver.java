/*
 * Rewrites stored references from one account id to another across form entities that hold account
 * fields, and later reverses that rewrite. The replace path scans an entity's header account
 * properties and the account properties of its entries one level down. For each property it saves
 * the changed data and one bd_account_updaterecord row per changed field in a new transaction. The
 * revert path reads those rows back for one entity and one old/new pair, groups them by data id,
 * header or entry, and entry row. It then restores the old id and deletes the rows, so it can only
 * undo what a prior replace recorded. The entity list comes either from the caller or from a
 * metadata query for designs that mention AccountField.
 */
package kd.bos.ext.fi.bd.accountversion;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.fi.entity.property.AccountProp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BaseDataupForAccver {

	private static final String NUMBER = "number";
	private static final String TYPE = "type";
	private static final String MASTER = "master";

	/**
	 * Entity holding one row per replaced field; the revert methods read it back through the key
	 * fields named below, so every replacement must write such a row.
	 */
	private static final String BD_ACCOUNT_UPDATERECORD = "bd_account_updaterecord";
	
	private static final String METADATA = "metadata";
	private static final String DATAID = "dataid";
	private static final String DATAENTRYID = "dataentryid";
	private static final String ENTRYNAME = "entryname";
	private static final String FIELDNAME = "fieldname";
	private static final String REACCOUNTID = "reaccountid";
	private static final String AFACCOUNTID = "afaccountid";
	private static final String CREATER = "creater";
	private static final String CREATEDATE = "createdate";
	/**
	 * Appended to a field name to reach the referenced id through a property path in filters and
	 * getLong, while _ID names the id field that set writes.
	 */
	private static final String POINTID = ".id";
	private static final String ID = "id";
	private static final String _ID = "_id";

	/**
	 * Keys of the per-data map built by getUpdateRecordInfo: header field names under one key,
	 * entry row fields under the other.
	 */
	private static final String HEAD_FIELD = "headfield";
	private static final String ENTRY_FIELD = "entryfield";


	/**
	 * <p>
	 * 批量替换科目版本
	 * <p>
	 * 对所有布局里带科目版本字段的动态表单，将其引用老科目版本的数据替换成引用新科目版本
	 * 
	 * @methodName:&nbsp; batchReplaceAccountId
	 * @param oldAcctId
	 *            : 被替换的科目id
	 * @param newAcctId
	 *            : 替换的科目id
	 * @returnType:&nbsp; Boolean
	 */
	public static Boolean batchReplaceAccountId(Long oldAcctId, Long newAcctId) {

		// Each entity is handled in turn and each save runs in its own new transaction, so a FALSE
		// return does not undo what was saved for entities processed earlier.
		Set<String> entityNumbers = getAllMetadatas();

		for (String entityNumber : entityNumbers) {
			Boolean flag = replaceAccountId(oldAcctId, newAcctId, entityNumber);
			if (!flag) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * <p>
	 * 自定义批量替换科目版本
	 * <p>
	 * 此方法的entityNumbers支持自定义需要替换科目版本的动态表单标识，代替原有不灵活的全局替换。
	 * 用此自定义的方法替换科目版本时原有的全局替换功能不会影响
	 * 
	 * @methodName:&nbsp; batchReplaceAccountId
	 * @param oldAcctId
	 *            : 被替换的科目id
	 * @param newAcctId
	 *            : 替换的科目id
	 * @param entityNumbers
	 *            : 需要替换科目版本的动态表单标识
	 * @returnType:&nbsp; Boolean
	 */
	public static Boolean batchReplaceAccountId(Long oldAcctId, Long newAcctId, List<String> entityNumbers) {
		// An empty list does nothing and returns TRUE; the first failing entity stops the loop.
		for (String entityNumber : entityNumbers) {
			Boolean flag = replaceAccountId(oldAcctId, newAcctId, entityNumber);
			if (!flag) {
				return Boolean.FALSE;
			}
		}

		return Boolean.TRUE;
	}

	/**
	 * <p>
	 * 替换标识为entityNumber的动态表单里带有科目的单据数据
	 * <p>
	 * 此方法的entityNumber只能是一个动态表单标识
	 * 
	 * @methodName:&nbsp; replaceAccountId
	 * @param oldAcctId
	 *            : 被替换的科目id
	 * @param newAcctId
	 *            : 替换的科目id
	 * @param entityNumber
	 *            : 需要替换科目版本的动态表单标识
	 * @returnType:&nbsp; Boolean
	 */
	public static Boolean replaceAccountId(Long oldAcctId, Long newAcctId, String entityNumber) {
		// Only the entity's top-level properties and the properties of its entries are scanned;
		// account fields nested deeper are not reached.
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
		DataEntityPropertyCollection collection = entityType.getProperties();
		for (IDataEntityProperty property : collection) {
			if (property instanceof AccountProp) {
				// 更新单据表头字段
				String fieldName = property.getName() + _ID;
				QFilter qfilter = new QFilter(fieldName, "=", oldAcctId);
				String selectField = ID + "," + fieldName;
				// Only the id and the account field are loaded, so the later save works on these
				// two values.
				DynamicObject[] dyns = BusinessDataServiceHelper.load(entityNumber, selectField, qfilter.toArray());
				List<DynamicObject> list = new ArrayList<>(dyns.length);
				for (DynamicObject dyn : dyns) {
					dyn.set(fieldName, newAcctId);

					Long dataid = dyn.getLong(ID);
					// Entry id 0 marks a header-level record; getUpdateRecordInfo relies on that
					// value to tell header fields from entry fields.
					DynamicObject updateRecord = buildUpdateRecord(entityNumber, dataid, 0L, property.getName(),
							oldAcctId, newAcctId, null);// 表单标识,数据ID,分录ID,字段名,旧会计科目,新会计科目,单据体名

					list.add(updateRecord);
				}
				// The data and its update records are saved in the same transaction, so a failure
				// rolls back both and the method returns FALSE at once, skipping the remaining
				// properties.
				TXHandle handle = TX.requiresNew("replaceAccountId");

				try {
					SaveServiceHelper.save(dyns);
					SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
				} catch (Exception e) {
					handle.markRollback();
					return Boolean.FALSE;
				} finally {
					if (handle != null)
						handle.close();
				}
			}
			// 更新单据体字段
			else if (property instanceof EntryProp) {
				EntryProp entryProp = (EntryProp) property;

				// The item property type describes a single entry row, so its properties are the
				// columns of that entry.
				DataEntityPropertyCollection entrycollection = entryProp._collectionItemPropertyType.getProperties();

				for (IDataEntityProperty entryproperty : entrycollection) {
					if (entryproperty instanceof AccountProp) {
						String entryEntityName = entryProp.getName();
						String entryproname = entryproperty.getName();
						// For entry "entryentity" and field "account" the path is
						// "entryentity.account.id", which matches a bill when any of its rows
						// holds oldAcctId.
						String fieldName = entryEntityName + "." + entryproname + POINTID;
						QFilter qfilter = new QFilter(fieldName, "=", oldAcctId);
						Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(entityNumber,
								qfilter.toArray());
						List<DynamicObject> list = new ArrayList<>(map.size());
						List<DynamicObject> dyns = new ArrayList<>(map.size());
						if (map != null && !map.isEmpty()) {
							for (DynamicObject dyn : map.values()) {
								Long dataid = dyn.getLong(ID);
								DynamicObjectCollection entities = dyn.getDynamicObjectCollection(entryEntityName);
								for (DynamicObject entity : entities) {
									// 找出需要修改的分录
									if (oldAcctId.equals(entity.getLong(entryproname + POINTID))) {
										// The entry row's primary key is recorded so the revert
										// can find this exact row again.
										Long entrydataid = (Long) entity.getPkValue();
										entity.set(entryproname + _ID, newAcctId);

										DynamicObject updateRecord = buildUpdateRecord(entityNumber, dataid,
												entrydataid, entryproname, oldAcctId, newAcctId, entryEntityName);// 表单标识,数据ID,分录ID,字段名,旧会计科目,新会计科目,单据体名

										list.add(updateRecord);
									}

								}
								// Every bill in the map had at least one matching row, so each one
								// is added for saving.
								dyns.add(dyn);
							}

							TXHandle handle = TX.requiresNew("replaceAccountId");
							try {
								SaveServiceHelper.save(dyns.toArray(new DynamicObject[0]));
								SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
							} catch (Exception e) {
								handle.markRollback();
								return Boolean.FALSE;
							} finally {
								if (handle != null)
									handle.close();
							}
						}
					}
				}
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * <p>
	 * 批量删除单一科目版本
	 * <p>
	 * 此方法的前提是自定义批量替换科目版本已经执行过，并且此次删除的接替科目版本是在替换单据时使用的那个
	 * 方法实现的功能是对所有布局里带科目版本字段的动态表单，将其引用接替科目版本的数据恢复成原科目版本
	 * 
	 * @methodName:&nbsp; batchDelSingleAccountVersion
	 * @param oldAcctId
	 *            : 被替换的科目id
	 * @param newAcctId
	 *            : 替换的科目id
	 * @returnType:&nbsp; Boolean
	 */
	public static Boolean batchDelSingleAccountVersion(Long oldAcctId, Long newAcctId) {

		Set<String> entityNumbers = getAllMetadatas();
		for (String entityNumber : entityNumbers) {
			// deleteSingleAccountVersion declares the replacing id before the replaced id, so the
			// arguments are passed in that order.
			Boolean flag = deleteSingleAccountVersion(newAcctId, oldAcctId, entityNumber);
			if (!flag) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * <p>
	 * 自定义批量删除单一科目版本
	 * <p>
	 * 此方法的前提是自定义批量替换科目版本已经执行过，并且此次删除的接替科目版本是在替换单据时使用的那个，且替换使用的接口是entityNumbers列表支持的接口
	 * 用此自定义的方法替换科目版本时原有的全局替换功能不会影响
	 * 
	 * @methodName:&nbsp; batchDelSingleAccountVersion
	 * @param oldAcctId
	 *            : 被替换的科目id
	 * @param newAcctId
	 *            : 替换的科目id
	 * @param entityNumbers
	 *            : 需要替换科目版本的动态表单标识
	 * @returnType:&nbsp; Boolean
	 */
	public static Boolean batchDelSingleAccountVersion(Long oldAcctId, Long newAcctId, List<String> entityNumbers) {
		for (String entityNumber : entityNumbers) {
			Boolean flag = deleteSingleAccountVersion(newAcctId, oldAcctId, entityNumber);
			if (!flag) {
				return Boolean.FALSE;
			}
		}

		return Boolean.TRUE;
	}

	/**
	 * <p>
	 * 删除标识为entityNumber的动态表单里引用科目单一版本的单据数据
	 * <p>
	 * 此方法的前提同批量删除单一科目版本，其entityNumber只能是一个动态表单标识
	 * 
	 * @methodName:&nbsp; deleteSingleAccountVersion
	 * @param newAcctId
	 *            : 替换的科目id
	 * @param oldAcctId
	 *            : 被替换的科目id
	 * @param entityNumber
	 *            : 需要删除单一版本科目版本的动态表单标识
	 * @returnType:&nbsp; Boolean
	 */
	public static Boolean deleteSingleAccountVersion(Long newAcctId, Long oldAcctId, String entityNumber) {
		// The three filters limit the records to this entity and this exact old-to-new pair,
		// leaving records from other replacements untouched.
		QFilter metaFilter = new QFilter(METADATA, "=", entityNumber);
		QFilter afaccountFilter = new QFilter(AFACCOUNTID, "=", newAcctId);
		QFilter reaccountFilter = new QFilter(REACCOUNTID, "=", oldAcctId);

		String selectField = ID + "," + METADATA + "," + DATAID + "," + DATAENTRYID + "," + ENTRYNAME + ","
				+ FIELDNAME + "," + REACCOUNTID + "," + AFACCOUNTID;
		DynamicObject[] records = BusinessDataServiceHelper.load(BD_ACCOUNT_UPDATERECORD, selectField,
				new QFilter[] { metaFilter, afaccountFilter, reaccountFilter });

		// A bill with several changed fields contributes its id once per record; the load by these
		// ids is what fetches the bills to restore.
		List<Long> ids = new ArrayList<>(records.length);
		List<Long> recordIds = new ArrayList<>(records.length);
		for (DynamicObject record : records) {
			ids.add(record.getLong(DATAID));
			recordIds.add(record.getLong(ID));
		}

		Map<Long, Map<String, Object>> updateInfos = getUpdateRecordInfo(records);
		// Full objects are loaded by primary key so that both header and entry values can be
		// restored and saved.
		DynamicObject[] basedatas = BusinessDataServiceHelper.load(ids.toArray(new Long[0]),
				MetadataServiceHelper.getDataEntityType(entityNumber));
		for (DynamicObject basedata : basedatas) {
			Long id = basedata.getLong(ID);
			Map<String, Object> dataMap = updateInfos.get(id);
			// Every loaded id came from the records, so updateInfos has an entry for it.
			if (dataMap.containsKey(HEAD_FIELD)) {
				List<String> fields = (List) dataMap.get(HEAD_FIELD);
				for (String field : fields) {
					basedata.set(field + _ID, oldAcctId);
				}
			}
			if (dataMap.containsKey(ENTRY_FIELD)) {
				Map<String, Map<Long, List<String>>> entryMap = (Map) dataMap.get(ENTRY_FIELD);
				for (Map.Entry<String, Map<Long, List<String>>> entry : entryMap.entrySet()) {

					String entityname = entry.getKey();
					DynamicObjectCollection entities = basedata.getDynamicObjectCollection(entityname);
					Map<Long, List<String>> entryinfos = entry.getValue();
					for (DynamicObject entity : entities) {
						Long entityId = (Long) entity.getPkValue();
						// Only entry rows that have a record are reset; other rows keep their
						// current account.
						if (entryinfos.containsKey(entityId)) {
							List<String> fields = entryinfos.get(entityId);
							for (String field : fields) {
								entity.set(field + _ID, oldAcctId);
							}
						}
					}
				}
			}

		}
		// The restore and the deletion of its records share one transaction, so records disappear
		// only together with the restored data; on failure both roll back and FALSE is returned.
		TXHandle handle = TX.requiresNew("deleteSingleAccountVersion");
		try {
			SaveServiceHelper.save(basedatas);
			DeleteServiceHelper.delete(BD_ACCOUNT_UPDATERECORD, new QFilter(ID, "in", recordIds).toArray());
		} catch (Exception e) {
			handle.markRollback();
			return Boolean.FALSE;
		} finally {
			if (handle != null)
				handle.close();
		}

		return Boolean.TRUE;

	}

	/**
	 * Builds dataid -> {headfield: [fields], entryfield: {entryname: {entryId: [fields]}}}; e.g.
	 * bill 5 with a header record for "account" (entry id 0) and one for row 9 of "entryentity"
	 * gives {5: {headfield: [account], entryfield: {entryentity: {9: [account]}}}}.
	 */
	private static Map<Long, Map<String, Object>> getUpdateRecordInfo(DynamicObject[] records) {
		Map<Long, Map<String, Object>> map = new HashMap<>(records.length);
		for (DynamicObject record : records) {
			Long dataid = record.getLong(DATAID);
			Map<String, Object> dataMap = new HashMap<>(3);
			if (map.containsKey(dataid)) {
				dataMap = map.get(dataid);
			}
			Long entryId = record.getLong(DATAENTRYID);
			// Zero is the entry id that buildUpdateRecord writes for header fields.
			if (entryId == 0) {// 表头信息
				List<String> fields = new ArrayList<>(2);
				if (dataMap.containsKey(HEAD_FIELD)) {
					fields = (List) dataMap.get(HEAD_FIELD);
				}
				fields.add(record.getString(FIELDNAME));
				dataMap.put(HEAD_FIELD, fields);
				// The map is put back each time because dataMap may be a newly created map for an
				// id seen for the first time.
				map.put(dataid, dataMap);
			} else {//表体信息
				Map<String, Map<Long, List<String>>> entryMap = new HashMap<>();
				if (dataMap.containsKey(ENTRY_FIELD)) {
					entryMap = (Map) dataMap.get(ENTRY_FIELD);
				}
				String entryname = record.getString(ENTRYNAME);
				Map<Long, List<String>> entryDataMap = new HashMap<>();
				if (entryMap.containsKey(entryname)) {
					entryDataMap = entryMap.get(entryname);
				}
				List<String> fields = new ArrayList<>();
				if (entryDataMap.containsKey(entryId)) {
					fields = entryDataMap.get(entryId);
				}
				fields.add(record.getString(FIELDNAME));
				entryDataMap.put(entryId, fields);
				entryMap.put(entryname, entryDataMap);
				dataMap.put(ENTRY_FIELD, entryMap);
				map.put(dataid, dataMap);
			}
		}
		return map;
	}

	/**
	 * Returns an unsaved record; the caller saves it in the same transaction as the data it
	 * describes. entryName is null for header fields.
	 */
	private static DynamicObject buildUpdateRecord(String entityNumber, Long dataid, Long entrydataid,
			String fieldName, Long oldAcctId, Long newAcctId, String entryName) {

		DynamicObject updateRecord = BusinessDataServiceHelper.newDynamicObject(BD_ACCOUNT_UPDATERECORD);
		updateRecord.set(METADATA, entityNumber);
		updateRecord.set(DATAID, dataid);
		updateRecord.set(DATAENTRYID, entrydataid);
		updateRecord.set(ENTRYNAME, entryName);
		updateRecord.set(FIELDNAME, fieldName);
		updateRecord.set(REACCOUNTID, oldAcctId);
		updateRecord.set(AFACCOUNTID, newAcctId);
		// The creator is the user of the current request.
		updateRecord.set(CREATER, Long.valueOf(RequestContext.get().getUserId()));
		updateRecord.set(CREATEDATE, new Date());

		return updateRecord;
	}

	/**
	 * 获取所有含科目字段的动态表单标识
	 */
	private static Set<String> getAllMetadatas() {
		// Returns the numbers of matched design rows of type "0" plus the type-"0" designs that
		// are masters of any matched row; the set removes duplicates.
		List<Map<String, String>> metaInfos = getAllMetaInfos();
		Set<String> set = getMasterNumber(metaInfos);
		for (Map<String, String> metaInfo : metaInfos) {
			// Rows of other types contribute only through their master, already added by
			// getMasterNumber.
			if ("0".equals(metaInfo.get(TYPE))) {
				set.add(metaInfo.get(NUMBER));
			}
		}
		return set;
	}

	/**
	 * Collects the master ids of all matched rows, then queries for type-"0" designs whose id is
	 * one of them and returns their numbers.
	 */
	private static Set<String> getMasterNumber(List<Map<String, String>> metaInfos) {
		Set<String> set = new HashSet<>(metaInfos.size());
		for (Map<String, String> map : metaInfos) {
			set.add(map.get(MASTER));
		}

		Object[] array = set.toArray();
		// 每个主实体id单独加引号，组成 in ('a','b') 列表
		String param = StringUtils.arrayToDelimitedString(array, "','");

		String sql = String.format(
				"select fnumber number,ftype type,fmasterid master from t_meta_entitydesign where ftype = '0' and fid in ('%s')",
				param);
		// The same set is reused: the master ids are already in the SQL string, and from here it
		// holds entity numbers.
		set.clear();
		DataSet dataset = DB.queryDataSet("kd.fi.bd.util.BaseDataupForAccountVersion.getAllMetadatas",
				DBRoute.of("sys.meta"), sql);
		try {
			while (dataset.hasNext()) {
				Row row = dataset.next();
				set.add(row.getString(NUMBER));
			}
		} finally {
			if (dataset != null)
				dataset.close();
		}
		return set;
	}

	private static List<Map<String, String>> getAllMetaInfos() {
		// The LIKE pattern is passed as an argument so that its % signs are not read as format
		// specifiers; the query selects base and bill form designs whose stored data contains
		// AccountField.
		String sql = String.format(
				"select fnumber number,ftype type,fmasterid master from t_meta_entitydesign where fdata like %s and fmodeltype in %s",
				"'%AccountField%'", "('BaseFormModel','BillFormModel')");

		List<Map<String, String>> metaInfos = new ArrayList<>(16);
		DataSet set = DB.queryDataSet("kd.fi.bd.util.BaseDataupForAccountVersion.getAllMetadatas",
				DBRoute.of("sys.meta"), sql);
		try {
			while (set.hasNext()) {
				Row row = set.next();
				Map<String, String> map = new HashMap<>(3);
				map.put(NUMBER, row.getString(NUMBER));
				map.put(TYPE, row.getString(TYPE));
				map.put(MASTER, row.getString(MASTER));

				metaInfos.add(map);
			}
		} finally {
			if (set != null)
				set.close();
		}
		return metaInfos;
	}

}

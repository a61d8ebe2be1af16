/*
 * Validates account type records on save and adds an error for each rule a record breaks. Records
 * with no account table are skipped. The name must be unique among other types of the same account
 * table. A new record's number must not exist on any type in any table, and the message lists the
 * matching tables. A child type must share its parent's account type value. A top-level type must
 * not repeat an account type value already used at the same level in the same table.
 */
package kd.fi.bd.opplugin;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description:科目类型保存校验
 */
public class AccountTypeSaveValidator extends AbstractValidator {

    private static final String ENTITY_NAME = "bd_accounttype";

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        this.setEntityKey(ENTITY_NAME);
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            Object accounttype = dataEntity.getValue("accounttype");
            Object parentId = dataEntity.getValue("parent_id");
            MainEntityType type = EntityMetadataCache.getDataEntityType(ENTITY_NAME);
            String name = dataEntity.getValue("name").toString();
            DynamicObject typeDy = dataEntity.getDataEntity();
            DynamicObject accounttable = typeDy.getDynamicObject("accounttableid");
            if(accounttable == null){
                continue;
            }
            // Limits queries to types in the same account table and, when the record has an id
            // other than "0", excludes the record itself so saving it again does not clash with
            // its own row.
            QFilter qf = new QFilter("accounttableid", "=", accounttable.getPkValue());
            Object id = dataEntity.getBillPkId();
            if(!id.equals("0")){
                qf.and(new QFilter("id", "<>", id));
            }
            QFilter queryName = new QFilter("name", "=", name).and(qf);
            String errorMess = QueryServiceHelper.exists(ENTITY_NAME, queryName.toArray())?
                    ResManager.loadKDString("该科目表下名称已存在。", "AccountTypeSaveValidator_0", "fi-bd-opplugin", new Object[0]):"";
            if(!StringUtils.isBlank(errorMess)){
                this.addErrorMessage(dataEntity, errorMess);
            }

            // checkNumber runs for every record, but its message is added only for records not
            // loaded from the database, meaning new ones.
            Optional<String> checkRes = checkNumber(dataEntity);
            if(!typeDy.getDataEntityState().getFromDatabase() && checkRes.isPresent()){
                this.addErrorMessage(dataEntity, checkRes.get());
            }

            // A parent_id of "0" marks a top-level type and goes to the per-level uniqueness check
            // instead of the parent comparison.
            if(!"0".equals(parentId.toString())){
                DynamicObject accountType = BusinessDataReader.loadSingle(parentId, type);
                String parentAccountType = accountType.getString("accounttype");
                // 科目属性与上级科目属性不同时，校验不通过
                if(accounttype != null && !accounttype.toString().equals(parentAccountType)){
                    errorMess = ResManager.loadKDString("科目属性与上级不符。",
                            "AccountTypeSaveValidator_1", "fi-bd-opplugin", new Object[0]);
                    this.addErrorMessage(dataEntity, errorMess);
                }
            } else {
                // The level is parsed from its string form; a value that is not numeric makes
                // parseInt throw.
                int level = Integer.parseInt(String.valueOf(dataEntity.getValue("level")));
                QFilter queryType = new QFilter("accounttype", "=", accounttype)
                      .and(qf)
                      .and(new QFilter("level", "=", level));
                errorMess = QueryServiceHelper.exists(ENTITY_NAME, queryType.toArray())?
                        ResManager.loadKDString("该科目表下科目属性已存在。",
                        "AccountTypeSaveValidator_2", "fi-bd-opplugin", new Object[0]):"";
                if(!StringUtils.isBlank(errorMess)){
                    this.addErrorMessage(dataEntity, errorMess);
                }
            }
        }
    }

    /**
     * 校验编码
     * 科目会计类型编码重复判断：此功能的编码唯一与科目表无关。
     */
    private Optional<String> checkNumber(ExtendedDataEntity dataEntity) {
        // The filter matches on number alone, with no table condition, so the same number in any
        // account table is a conflict.
        String number = dataEntity.getValue("number").toString();

        QFilter numberFilter = new QFilter("number", "=", number);
        // 缓存
        Map<Object, DynamicObject> accountTypeMap = BusinessDataServiceHelper.loadFromCache(ENTITY_NAME, numberFilter.toArray());
        if (!CollectionUtils.isEmpty(accountTypeMap)) {
            List<String> tableNames = accountTypeMap.entrySet().stream()
                    .map( x -> x.getValue().getDynamicObject("accounttableid").getString("name"))
                    .collect(Collectors.toList());
            // List.toString gives "[A, B]", and the substring below strips the brackets to "A, B"
            // for the message.
            String tableName = tableNames.toString();
            return Optional.of(String.format(ResManager.loadKDString("科目类型编码需唯一：科目表（%1$s）下已经存在科目类型编码为%2$s的数据，请修改当前科目类型编码。",
                    "AccountTypeSaveValidator_3", "fi-bd-opplugin", new Object[0]),
                    tableName.substring(1, tableName.length() - 1), number));
        }
        return Optional.empty();
    }
}

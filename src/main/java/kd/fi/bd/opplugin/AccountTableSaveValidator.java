/*
 * Validates account table records before they are saved, adding an error message to each record
 * that fails a rule. validate loads the stored copies of all tables in the batch and the set of
 * tables already in use once, then checks each record in turn. The checks cover the level string
 * format, the separator setting, levels that existing accounts depend on, and the common assist
 * entries: required value sources, uniqueness, counts, balance position, licensing and changes to
 * tables already in use. The stored copies are turned into CommonAssist lists so they can be
 * compared with the record's current entries.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.AccountTableUtil;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.vo.CommonAssist;

/**
 * @Description:科目表保存校验
 */
public class AccountTableSaveValidator extends AbstractValidator {
    /**
     * Field key of the level string, one digit per level joined by LEVELSPLIT, such as "4-2-2".
     */
    private static final String ACCOUNTLEVEL = "accountlevel";
    private static final String LEVELSPLIT = "-";

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        // Ties this validator to account table records, so dataEntities holds only bd_accounttable
        // data.
        this.setEntityKey("bd_accounttable");
    }

    @Override
    public void validate() {
        // Gathers every record id first so the stored tables and the in-use set are each fetched
        // in one bulk query instead of once per record.
        Set<Long> accountTableIdSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            accountTableIdSet.add(dataEntity.getDataEntity().getLong("id"));
        }

        String selectProperties = "id, comassistentry.seq, comassistnumber, comassistname, valuesourcetype, valuesource, "
            + "assistantvaluesource.id, isbalance, isrequire";
        // Stored versions keyed by table id, loaded with only the common assist fields the
        // comparisons below need.
        Map<Long, DynamicObject> accountTableIdToDyoMap =
            AccountTableUtil.getAccountTableFromDB(accountTableIdSet, selectProperties);

        // Ids of tables that other data already refers to, which checkComAssistChanged uses to
        // block common assist changes.
        Set<Long> usedAccountTableSet = AccountTableUtil.getUsedAccountTableId(accountTableIdSet);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Each format rule that fails skips the rest of the checks for this record through
            // continue, so a record gets at most one level or separator message.
            String accountlevel = dataEntity.getValue(ACCOUNTLEVEL).toString();
            if (!isCorrectFormat(accountlevel)) {
                this.addMessage(dataEntity, ResManager.loadKDString("科目级次格式不正确或级次超过十位。", "AccountTableSaveValidator_0",
                    "fi-bd-opplugin", new Object[0]), ErrorLevel.Error);
                continue;
            }
            // Counts the levels by splitting on "-"; "4-2-2" gives 3 segments, and more than 10
            // fails.
            if (accountlevel.split(LEVELSPLIT).length > 10) {
                this.addMessage(dataEntity,
                    ResManager.loadKDString("级次超过十位。", "AccountTableSaveValidator_1", "fi-bd-opplugin", new Object[0]),
                    ErrorLevel.Error);
                continue;
            }
            // Rejects any level string that contains the character 0 anywhere.
            if (accountlevel.contains("0")) {
                this.addMessage(dataEntity,
                    ResManager.loadKDString("级次不能设置为0。",
                        "AccountTableSaveValidator_2", "fi-bd-opplugin", new Object[0]),
                    ErrorLevel.Error);
                continue;
            }
            // True means the record is flagged international but has no separator, which is an
            // error.
            if (checkCorrectConfig(dataEntity)) {
                this.addMessage(dataEntity,
                        ResManager.loadKDString("启用国际会计准则，请配置科目表分隔符。",
                                "AccountTableSaveValidator_17", "fi-bd-opplugin", new Object[0]),
                        ErrorLevel.Error);
                continue;
            }

            DynamicObject table = dataEntity.getDataEntity();
            // 新增的不用判断
            boolean isFromdatabase = table.getDataEntityState().getFromDatabase();
            // Only a record loaded from the database can already have accounts, so only then is
            // the stored level layout compared with the new one.
            if (isFromdatabase) {
                queryAcctLevel(table, accountlevel, dataEntity);
            }
            // Turns the stored snapshot into per-table CommonAssist lists for the license and
            // changed-entry checks.
            Map<Long, List<CommonAssist>> tableIdToComAssistsMap = getComAssistMap(accountTableIdToDyoMap);

            // These checks do not skip one another, so one record can collect several common
            // assist messages.
            checkHasLicense(dataEntity, tableIdToComAssistsMap);
            checkComAssistMustInput(dataEntity);
            checkComAssistUnique(dataEntity);
            checkComAssistCount(dataEntity);
            checkBalanceAssistIsFirst(dataEntity);
            checkComAssistChanged(dataEntity, tableIdToComAssistsMap, usedAccountTableSet);

        }
    }

    /**
     * 科目表分隔符校验
     */
    private boolean checkCorrectConfig(ExtendedDataEntity dataEntity) {
        // Returns true, meaning the record fails, only when isinternational is set and seperator
        // is null or empty.
        Boolean isinternational = (Boolean) dataEntity.getValue("isinternational");
        String seperator = (String) dataEntity.getValue("seperator");
        if (isinternational && StringUtils.isEmpty(seperator)) {
            return true;
        }
        return false;
    }

    /**
     * @description 校验科目必须大于科目表级次，已经录了更小级次的科目不能删减科目表级次以及更改级次名称
     *
     **/
    private void queryAcctLevel(DynamicObject table, String accountlevel, ExtendedDataEntity dataEntity) {
        // Reads the deepest level in use, max(flevel), among the accounts of this table; a null
        // result means the table has no accounts, so nothing is checked.
        try (DataSet dt = DB.queryDataSet("", DBRoute.of("fibd"),
            String.format("select max(flevel) l from t_bd_account where faccounttableid=%d", table.getPkValue()))) {
            while (dt.hasNext()) {
                Row row = dt.next();
                if (row.get("l") == null) {
                    return;
                }
                long l = row.getLong("l");
                // A maximum level of 0 gives no level to protect, so the row is skipped.
                if (l == 0L) {
                    continue;
                }
                // Compares against the stored level layout, not the edited one, to find which
                // segments existing accounts rely on.
                DynamicObject tableInDB = QueryServiceHelper.queryOne("bd_accounttable", "accountlevel,maxlevel", new QFilter("id", "=", table.getPkValue()).toArray());
                String accountlevelDB = tableInDB.getString("accountlevel");
                String[] splitTableLevelDB = accountlevelDB.split(LEVELSPLIT);
                String[] splitTableLevel = accountlevel.split(LEVELSPLIT);
                // 删减级次，提示
                if (splitTableLevel.length < l) {
                    this.addMessage(dataEntity,
                        String.format(ResManager.loadKDString("当前科目表已有第%1$d级次的科目，无法删减科目表级次到%2$d级以下。",
                                "AccountTableSaveValidator_3", "fi-bd-opplugin", new Object[0]),
                            l, l),
                        ErrorLevel.Error);
                    return;
                }
                // 修改级次名称，提示
                for (int i = 0; i < l; i++) {
                    String sDB = splitTableLevelDB[i];
                    String s = splitTableLevel[i];
                    if (!sDB.equals(s)) {
                        this.addMessage(dataEntity,
                            String.format(ResManager.loadKDString("当前科目表已有第%1$d级次的科目，无法修改科目表级次的第%2$d级。",
                                    "AccountTableSaveValidator_4", "fi-bd-opplugin", new Object[0]),
                                i + 1, i + 1),
                            ErrorLevel.Error);
                        return;
                    }

                }
            }
        }
    }

    /**
     * The last character must be a digit, every even index must be a digit, and every odd index
     * before the last must be "-"; "4-2-2" passes, "4-a-2" fails on index 2, and an empty string
     * fails.
     */
    private Boolean isCorrectFormat(String str) {
        if (StringUtils.isEmpty(str)){
           return Boolean.FALSE;
        }
        if (!isDigit(String.valueOf(str.charAt(str.length() - 1)))) {
            return Boolean.FALSE;
        }
        // 判断偶数位是数字
        for (int i = 0; i < str.length(); i = i + 2) {
            if (!isDigit(String.valueOf(str.charAt(i)))) {
                return Boolean.FALSE;
            }
        }
        // 判断奇数位是“-”
        for (int j = 1; j < str.length() - 1; j = j + 2) {
            if (!LEVELSPLIT.equals(String.valueOf(str.charAt(j)))) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * True only when every character is a digit; for the one-character strings passed in, this is
     * a single Character.isDigit test.
     */
    private Boolean isDigit(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * @description 校验公共维度的值来源或辅助值来源不能为空
     **/
    private void checkComAssistMustInput(ExtendedDataEntity dataEntity) {
        // Value source type "1" needs valuesource and type "2" needs assistantvaluesource; the
        // first row missing one reports once and stops the scan.
        DynamicObjectCollection comAssistDyns = dataEntity.getDataEntity().getDynamicObjectCollection("comassistentry");
        for (DynamicObject comAssistDyn : comAssistDyns) {
            if ("1".equals(comAssistDyn.getString("valuesourcetype")) && Objects.isNull(comAssistDyn.get("valuesource"))) {
                this.addMessage(dataEntity,
                    ResManager.loadKDString("公共维度的值来源不能为空。", "AccountTableSaveValidator_15", "fi-bd-opplugin", new Object[0]),
                    ErrorLevel.Error);
                return;
            } else if ("2".equals(comAssistDyn.getString("valuesourcetype")) && Objects.isNull(comAssistDyn.get("assistantvaluesource"))) {
                this.addMessage(dataEntity,
                    ResManager.loadKDString("公共维度的辅助值来源不能为空。", "AccountTableSaveValidator_16", "fi-bd-opplugin", new Object[0]),
                    ErrorLevel.Error);
                return;
            }
        }
    }

    /**
     * @description 校验公共维度（编码、名称、值来源和辅助值来源）唯一性
     **/
    private void checkComAssistUnique(ExtendedDataEntity dataEntity) {
        // Checks number, then name, then value source for each entry in order, and stops at the
        // first duplicate, so only one uniqueness message appears per record.
        List<CommonAssist> comAssistList =
            AccountTableUtil.createCommonAssist(dataEntity.getDataEntity().getDynamicObjectCollection("comassistentry"));
        Set<String> comAssistNumberSet = new HashSet<>(8);
        Set<String> comAssistNameSet = new HashSet<>(8);
        Set<Object> comAssistValSourceSet = new HashSet<>(8);
        for (CommonAssist comAssist : comAssistList) {
            if (comAssistNumberSet.contains(comAssist.getNumber())) {
                this.addMessage(dataEntity,
                    ResManager.loadKDString("公共维度编码不唯一。", "AccountTableSaveValidator_12", "fi-bd-opplugin", new Object[0]),
                    ErrorLevel.Error);
                return;
            } else {
                comAssistNumberSet.add(comAssist.getNumber());
            }
            if (comAssistNameSet.contains(comAssist.getName())) {
                this.addMessage(dataEntity,
                    ResManager.loadKDString("公共维度名称不唯一。", "AccountTableSaveValidator_13", "fi-bd-opplugin", new Object[0]),
                    ErrorLevel.Error);
                return;
            } else {
                comAssistNameSet.add(comAssist.getName());
            }
            if (comAssistValSourceSet.contains(comAssist.getValueSource())) {
                this.addMessage(dataEntity,
                    ResManager.loadKDString("公共维度值来源或辅助值来源不唯一。", "AccountTableSaveValidator_14", "fi-bd-opplugin", new Object[0]),
                    ErrorLevel.Error);
                return;
            } else {
                comAssistValSourceSet.add(comAssist.getValueSource());
            }
        }
    }

    /**
     * @description 无许可时，校验公共维度是否有修改
     **/
    private void checkHasLicense(ExtendedDataEntity dataEntity, Map<Long, List<CommonAssist>> tableIdToComAssistsMap) {
        DynamicObject accountTable = dataEntity.getDataEntity();
        // List equality compares element by element in order, so reordering entries also counts as
        // a change.
        List<CommonAssist> curComAssistList = AccountTableUtil.createCommonAssist(accountTable.getDynamicObjectCollection("comassistentry"));
        // A table with no stored version, such as a new one, is compared with an empty list, so
        // any entry on it counts as a change.
        List<CommonAssist> comAssistList = tableIdToComAssistsMap.getOrDefault(accountTable.getLong("id"), new ArrayList<>(8));
        // The error is raised only when the entries differ and the license lookup reports no
        // license.
        if (!curComAssistList.equals(comAssistList) && !AccountTableUtil.getHasLicense().getHasLicense()) {
            this.addMessage(dataEntity,
                ResManager.loadKDString("没有许可，不允许修改公共维度。", "AccountTableSaveValidator_10", "fi-bd-opplugin", new Object[0]),
                ErrorLevel.Error);
        }
    }

    /**
     * @description 校验公共维度个数、平衡公共维度个数是否超过参数上限（默认分别为2个、1个）
     **/
    private void checkComAssistCount(ExtendedDataEntity dataEntity) {
        // The maximum comes from a bill parameter and falls back to 2 when it is not set.
        Integer comAssistMaxCount = BillParamUtil.getIntegerValue("P9H6JC5EVP1", "fi.bd.accounttable.comAssistMaxCount",
            2);
        DynamicObject accountTable = dataEntity.getDataEntity();
        DynamicObjectCollection comAssistEntry = accountTable.getDynamicObjectCollection("comassistentry");
        // Exceeding the entry limit returns at once, so the balance count is not checked in that
        // case.
        if (CollectionUtils.isNotEmpty(comAssistEntry) && comAssistEntry.size() > comAssistMaxCount) {
            this.addMessage(dataEntity,
                ResManager.loadKDString("公共维度最多设置%s个。", "AccountTableSaveValidator_5", "fi-bd-opplugin",
                    new Object[]{comAssistMaxCount}), ErrorLevel.Error);
            return;
        }
        // The balance limit falls back to 1; with that default, the second row marked isbalance
        // triggers the message and ends the loop.
        Integer balanceAssistMaxCount = BillParamUtil.getIntegerValue("P9H6JC5EVP1", "fi.bd.accounttable.balanceAssistMaxCount",
            1);
        int balanceAssistCount = 0;
        for (DynamicObject comAssistDyo : comAssistEntry) {
            if (comAssistDyo.getBoolean("isbalance")) {
                balanceAssistCount++;
            }
            if (balanceAssistCount > balanceAssistMaxCount) {
                this.addMessage(dataEntity,
                    ResManager.loadKDString("平衡公共维度只能设置%s个。", "AccountTableSaveValidator_6",
                        "fi-bd-opplugin", new Object[]{balanceAssistMaxCount}),
                    ErrorLevel.Error);
                return;
            }
        }
    }

    /**
     * 校验是否修改已经被引用的科目表公共维度
     */
    private void checkComAssistChanged(ExtendedDataEntity dataEntity, Map<Long, List<CommonAssist>> tableIdToComAssistsMap,
                                       Set<Long> usedAccountTableSet) {
        // Stored entries for this table; only used when the table is in the in-use set.
        DynamicObject accountTableDyo = dataEntity.getDataEntity();
        List<CommonAssist> comAssistFromDBList = tableIdToComAssistsMap.get(accountTableDyo.getLong("id"));

        // 当前科目表被引用，不能修改公共维度
        if (usedAccountTableSet.contains(accountTableDyo.getLong("id"))) {
            List<CommonAssist> curComAssistList =
                AccountTableUtil.createCommonAssist(accountTableDyo.getDynamicObjectCollection("comassistentry"));
            if (isChangedComAssist(curComAssistList, comAssistFromDBList)) {
                this.addMessage(dataEntity, ResManager.loadKDString("科目表已被引用，不能新增、修改、删除公共维度。",
                    "AccountTableSaveValidator_7", "fi-bd-opplugin", new Object[0]), ErrorLevel.Error);
            }
        }
    }

    /**
     * 比较两个 CommonAssist 列表是否一致性
     *
     * @param comAssistList       要比较的一个列表
     * @param otherComAssistList 要比较的另一个列表
     * @return 两个 CommonAssist 列表是否一致性，一致 false。不一致 true
     */
    private boolean isChangedComAssist(List<CommonAssist> comAssistList, List<CommonAssist> otherComAssistList) {
        // Different sizes mean an entry was added or removed; otherwise entries are compared at
        // the same index, so a swap of two rows counts as a change.
        if (comAssistList.size() != otherComAssistList.size()) {
            return Boolean.TRUE;
        }

        for (int index = 0; index < comAssistList.size(); index++) {
            if (!comAssistList.get(index).equals(otherComAssistList.get(index))) {
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

    /**
     * @description 校验平衡维度是否为第一个公共维度
     **/
    private void checkBalanceAssistIsFirst(ExtendedDataEntity dataEntity) {
        // Stops at the first row marked isbalance: that row must have seq 1, otherwise one error
        // is added; later balance rows are left to checkComAssistCount.
        DynamicObjectCollection comAssistEntry = dataEntity.getDataEntity().getDynamicObjectCollection("comassistentry");
        for (DynamicObject entryRow : comAssistEntry) {
            if (entryRow.getBoolean("isbalance") && entryRow.getInt("seq") != 1) {
                this.addMessage(dataEntity,
                    ResManager.loadKDString("平衡维度必须设置到第一行。", "AccountTableSaveValidator_9", "fi-bd-opplugin", new Object[0]),
                    ErrorLevel.Error);
                return;
            }
            if (entryRow.getBoolean("isbalance") && entryRow.getInt("seq") == 1) {
                return;
            }
        }
    }

    /**
     * One list per stored table id, built with the same createCommonAssist used for the current
     * entries so both sides compare alike.
     */
    private Map<Long, List<CommonAssist>> getComAssistMap(Map<Long, DynamicObject> accountTableIdToDyoMap) {
        Map<Long, List<CommonAssist>> comAssistMap = new HashMap<>(8);
        for (Map.Entry<Long, DynamicObject> accountTableIdToDyoEntry : accountTableIdToDyoMap.entrySet()) {
            Long accountTableId = accountTableIdToDyoEntry.getKey();
            DynamicObject accountTableDyo = accountTableIdToDyoEntry.getValue();
            DynamicObjectCollection comAssistEntry = accountTableDyo.getDynamicObjectCollection("comassistentry");
            comAssistMap.put(accountTableId, AccountTableUtil.createCommonAssist(comAssistEntry));
        }

        return comAssistMap;
    }
}

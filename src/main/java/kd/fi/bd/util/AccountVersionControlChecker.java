/*
 * Checks that an account's control properties agree with related accounts: its parent, its
 * children, and accounts with the same number and table created in superior or subordinate
 * organizations. checkAccountControl runs the selected directions in a fixed order and stops at
 * the first mismatch. It returns a Result whose status names the failing direction, and
 * buildCheckResultTip turns that into a user message. Related accounts are loaded as latest
 * versions through latest, and each pair is judged by compare. The remaining public methods
 * compare entries and currency scopes between two accounts.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.consts.Account;

/**
 * 科目的上下级管控：上级科目、下级科目、上级组织和下级组织的同编码科目与当前科目的管控属性须相容。
 * 上级勾选的属性（往来通知、期末调汇、表外科目、数量核算）下级也须勾选；上级控制录入方向时下级须一致；
 * 上级的核算维度下级须包含，并保留其必录、明细、往来核算的勾选。
 */
public class AccountVersionControlChecker {

    /**
     * Bit flags combined into the checkTypes mask, each a distinct power of two; for example,
     * ACC_UP | PARTENT_ORG = 5 runs only the parent-account and superior-organization checks.
     */
    public enum CheckType {
        ACC_UP(1), ACC_DOWN(2), PARTENT_ORG(4), CHILD_ORG(8);

        private final int value;

        CheckType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * ORs every constant's value: 1|2|4|8 gives 15, so all four checks run, and a newly added
         * constant is included automatically.
         */
        public static int allTypes() {
            int all = 0;
            for (CheckType t : values()) {
                all |= t.value;
            }
            return all;
        }
    }

    /**
     * Bit flags for the propTypes mask: OTHERS checks the boolean flags and entry direction,
     * ASSIST checks accounting dimensions, and 3 selects both.
     */
    public enum AccPropType {
        OTHERS(1), ASSIST(2);

        private final int value;

        AccPropType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static int allTypes() {
            return OTHERS.value | ASSIST.value;
        }
    }

    /**
     * One failure status per check direction, plus ASSGIN_ACC_FAIL, which buildCheckResultTip maps
     * to its own text.
     */
    public enum Status {
        SUCCESS, ACC_UP_FAIL, ACC_DOWN_FAIL, PARTENT_ORG_FAIL, CHILD_ORG_FAIL, ASSGIN_ACC_FAIL
    }

    /**
     * Immutable outcome, created only through success(), which carries a null message, or through
     * fail().
     */
    public static class Result {
        private final Status status;
        private final String errMsg;

        private Result(Status status, String errMsg) {
            this.status = status;
            this.errMsg = errMsg;
        }

        public static Result success() {
            return new Result(Status.SUCCESS, null);
        }

        public static Result fail(Status status, String errMsg) {
            return new Result(status, errMsg);
        }

        public Status getStatus() {
            return status;
        }

        public String getErrMsg() {
            return errMsg;
        }
    }

    /**
     * Flag fields checked under OTHERS; the i-th key must line up with the i-th label in
     * fieldNames.
     */
    private static final String[] FIELD_KEYS = {"acnotice", "ischangecurrency", "bw", "isqty"};
    /**
     * Dimension entry flags; the i-th key must line up with the i-th label in entryFieldNames, and
     * this order also fixes the order of the lists that entryFlags builds.
     */
    private static final String[] ENTRY_FIELDS = {"isrequire", "isdetail", "enaccheck"};

    private static String[] fieldNames() {
        return new String[] {ResManager.loadKDString("往来通知", "AccountVersionControlChecker_2", "fi-bd-opplugin"),
                ResManager.loadKDString("期末调汇", "AccountVersionControlChecker_3", "fi-bd-opplugin"),
                ResManager.loadKDString("表外科目", "AccountVersionControlChecker_4", "fi-bd-opplugin"),
                ResManager.loadKDString("数量核算", "AccountVersionControlChecker_5", "fi-bd-opplugin")};
    }

    private static String[] entryFieldNames() {
        return new String[] {ResManager.loadKDString("必录", "AccountVersionControlChecker_6", "fi-bd-opplugin"),
                ResManager.loadKDString("明细", "AccountVersionControlChecker_7", "fi-bd-opplugin"),
                ResManager.loadKDString("往来核算", "AccountVersionControlChecker_8", "fi-bd-opplugin")};
    }

    /**
     * 按 checkTypes 检查科目（id 为 accountId，在 useorgId 中）与上级科目、下级科目、上级组织和下级组织同编码科目的管控
     */
    public static Result checkAccountControl(DynamicObject account, long useorgId, boolean unused, long accountId,
            int checkTypes, int propTypes, OperateOption option) {
        return checkAccountControl(account, useorgId, null, unused, accountId, checkTypes, propTypes, option);
    }

    /**
     * 删除一个版本后组织上的科目：被删除的版本（deletedId）由代替它的版本充当
     */
    public static class DelRevisionOrgAccountFunction {
        /**
         * Returns replacement when the account is the deleted version and the account itself
         * otherwise; e.g. with deletedId 7, an account with id 7 becomes replacement and an
         * account with id 8 stays.
         */
        DynamicObject apply(DynamicObject account, long deletedId, DynamicObject replacement) {
            return account.getLong("id") == deletedId ? replacement : account;
        }
    }

    /**
     * 同上；比较中遇到的 accountId 科目以 account 代替（删除版本 accountId 时 account 为其后生效的上一版本）
     */
    public static Result checkAccountControl(DynamicObject account, long useorgId, DelRevisionOrgAccountFunction orgAccount,
            boolean unused, long accountId, int checkTypes, int propTypes, OperateOption option) {
        // Without a function from the caller, the default one swaps any related account whose id
        // equals accountId for account.
        DelRevisionOrgAccountFunction fn = orgAccount == null ? new DelRevisionOrgAccountFunction() : orgAccount;
        long tableId = account.getLong("accounttable_id");
        String number = account.getString("number");
        // Parent check: the loaded parent is the upper side and this account is the lower side;
        // the check is skipped when there is no parent.
        if ((checkTypes & CheckType.ACC_UP.getValue()) != 0 && account.getDynamicObject("parent") != null) {
            String msg = compare(account.getDynamicObject("parent"), account, propTypes);
            if (msg != null) {
                return Result.fail(Status.ACC_UP_FAIL, msg);
            }
        }
        if ((checkTypes & CheckType.ACC_DOWN.getValue()) != 0) {
            // Children are the latest versions whose parent is accountId; each one passes through
            // fn and is compared with this account as the upper side.
            for (DynamicObject child : latest(new QFilter("parent", "=", accountId))) {
                String msg = compare(account, fn.apply(child, accountId, account), propTypes);
                if (msg != null) {
                    return Result.fail(Status.ACC_DOWN_FAIL, msg);
                }
            }
        }
        if ((checkTypes & CheckType.PARTENT_ORG.getValue()) != 0) {
            // Same-number accounts in the same table from superior organizations are the upper
            // side, so their flags and dimensions must also hold on this account.
            for (DynamicObject upper : latest(new QFilter("accounttable", "=", tableId), new QFilter("number", "=", number),
                    new QFilter("createorg", "in", BDUtil.getAllSuperiorOrgIds(useorgId, false)))) {
                String msg = compare(fn.apply(upper, accountId, account), account, propTypes);
                if (msg != null) {
                    return Result.fail(Status.PARTENT_ORG_FAIL, msg);
                }
            }
        }
        if ((checkTypes & CheckType.CHILD_ORG.getValue()) != 0) {
            // Mirror of the previous step: here this account is the upper side, and same-number
            // accounts in subordinate organizations must include its settings.
            for (DynamicObject lower : latest(new QFilter("accounttable", "=", tableId), new QFilter("number", "=", number),
                    new QFilter("createorg", "in", BDUtil.getAllSubordinateOrgs(useorgId, false)))) {
                String msg = compare(account, fn.apply(lower, accountId, account), propTypes);
                if (msg != null) {
                    return Result.fail(Status.CHILD_ORG_FAIL, msg);
                }
            }
        }
        // Reached only when every selected check passed or none was selected, e.g. checkTypes 0.
        return Result.success();
    }

    /**
     * Adds the latest-version condition (enddate equal to AccountVersionUtil.getEndDate()) to the
     * given filters and loads the matching bd_accountview rows.
     */
    private static DynamicObject[] latest(QFilter... filters) {
        List<QFilter> all = new ArrayList<>(List.of(filters));
        all.add(new QFilter("enddate", "=", AccountVersionUtil.getEndDate()));
        return BusinessDataServiceHelper.load("bd_accountview", "id", all.toArray(new QFilter[0]));
    }

    /**
     * 上级 upper 与下级 lower 的管控属性是否相容，不相容时返回说明
     */
    private static String compare(DynamicObject upper, DynamicObject lower, int propTypes) {
        String upperNumber = upper.getString("number");
        String lowerNumber = lower.getString("number");
        if ((propTypes & AccPropType.OTHERS.getValue()) != 0) {
            // Returns at the first difference: flags are checked in FIELD_KEYS order, then
            // direction, then dimensions, so only one message is ever produced.
            for (int i = 0; i < FIELD_KEYS.length; i++) {
                // One-way rule: a flag set on upper must be set on lower, while lower may set
                // flags that upper lacks.
                if (upper.getBoolean(FIELD_KEYS[i]) && !lower.getBoolean(FIELD_KEYS[i])) {
                    return String.format(ResManager.loadKDString("%1$s科目勾选了%2$s，%3$s科目也须勾选。",
                            "AccountVersionControlChecker_9", "fi-bd-opplugin"), upperNumber, fieldNames()[i], lowerNumber);
                }
            }
            String direction = upper.getString("accrualdirection");
            // An upper direction of "nocontrol" allows any lower direction; any other value, null
            // included, must equal the lower value exactly, so a lower "nocontrol" under a
            // controlled upper fails.
            if (!"nocontrol".equals(direction) && !Objects.equals(direction, lower.getString("accrualdirection"))) {
                return ResManager.loadKDString("上级科目录入方向为借方（贷方），下级科目不能改为贷方（借方）或不控制。",
                        "AccountVersionControlChecker_1", "fi-bd-opplugin");
            }
        }
        if ((propTypes & AccPropType.ASSIST.getValue()) != 0) {
            // Lower dimensions are indexed by dimension id once, so each upper dimension is found
            // by a map lookup.
            Map<Long, DynamicObject> lowerItems = items(lower);
            for (Map.Entry<Long, DynamicObject> item : items(upper).entrySet()) {
                DynamicObject row = lowerItems.get(item.getKey());
                // items() keeps only rows that have a dimension, so there is always an object here
                // to read the name from.
                String itemName = item.getValue().getDynamicObject("asstactitem").getString("name");
                if (row == null) {
                    return String.format(ResManager.loadKDString("%1$s科目有核算维度“%2$s”，%3$s科目也须包含。",
                            "AccountVersionControlChecker_10", "fi-bd-opplugin"), upperNumber, itemName, lowerNumber);
                }
                // The same one-way rule applies per dimension: any isrequire, isdetail or
                // enaccheck flag set above must also be set below.
                for (int i = 0; i < ENTRY_FIELDS.length; i++) {
                    if (item.getValue().getBoolean(ENTRY_FIELDS[i]) && !row.getBoolean(ENTRY_FIELDS[i])) {
                        return String.format(ResManager.loadKDString("%1$s科目的核算维度“%2$s”勾选了%3$s，%4$s科目也须勾选。",
                                "AccountVersionControlChecker_11", "fi-bd-opplugin"), upperNumber, itemName,
                                entryFieldNames()[i], lowerNumber);
                    }
                }
            }
        }
        return null;
    }

    /** 核算维度 id -> 分录行 */
    private static Map<Long, DynamicObject> items(DynamicObject account) {
        // Rows without a dimension are skipped; if two rows share a dimension id, the later row
        // wins.
        Map<Long, DynamicObject> items = new HashMap<>();
        for (DynamicObject row : account.getDynamicObjectCollection("checkitementry")) {
            DynamicObject item = row.getDynamicObject("asstactitem");
            if (item != null) {
                items.put(item.getLong("id"), row);
            }
        }
        return items;
    }

    /**
     * Maps a status to a message with the error text substituted. SUCCESS gives an empty Optional,
     * and ACC_UP_FAIL and ACC_DOWN_FAIL share the default current-organization text.
     */
    public static Optional<String> buildCheckResultTip(Result result) {
        String text;
        switch (result.getStatus()) {
            case SUCCESS:
                return Optional.empty();
            case PARTENT_ORG_FAIL:
                text = ResManager.loadKDString("不满足上级组织同一科目上下级管控校验：%s", "AccountVersionControlChecker_12", "fi-bd-opplugin");
                break;
            case CHILD_ORG_FAIL:
                text = ResManager.loadKDString("不满足下级组织同一科目上下级管控校验：%s", "AccountVersionControlChecker_13", "fi-bd-opplugin");
                break;
            case ASSGIN_ACC_FAIL:
                text = ResManager.loadKDString("不满足分配科目的上下级管控校验：%s", "AccountVersionControlChecker_14", "fi-bd-opplugin");
                break;
            default:
                text = ResManager.loadKDString("不满足当前组织科目上下级管控校验：%s", "AccountVersionControlChecker_15", "fi-bd-opplugin");
        }
        return Optional.of(String.format(text, result.getErrMsg()));
    }

    /**
     * 科目除分录外的属性值（基础资料取主键），用于比较属性是否改变
     */
    public static Map<String, Object> getWithoutEntryAccountProp(DynamicObject account) {
        Map<String, Object> props = new HashMap<>();
        // Walks every property of the account's type and skips entry collections; referenced
        // objects are reduced to their primary key, so two loads of the same data compare equal.
        for (IDataEntityProperty property : account.getDynamicObjectType().getProperties()) {
            if (!(property instanceof EntryProp)) {
                Object value = account.get(property);
                props.put(property.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return props;
    }

    /**
     * 核算维度分录与币别分录都相同
     */
    public static boolean compareAccountEntryIsEqual(DynamicObject account, DynamicObject acctInDB) {
        // Dimension entries must match and the currency entry ids must form the same set; the
        // acctcurrency scope itself is not compared.
        return compareAccountEntryIsEqual(account, acctInDB, false) && currencyIds(account).equals(currencyIds(acctInDB));
    }

    /**
     * 核算维度分录（维度及其必录、明细、往来核算）相同；withCurrency 时币种核算范围也须相同
     */
    public static boolean compareAccountEntryIsEqual(DynamicObject account, DynamicObject acctInDB, boolean withCurrency) {
        // Dimension ids and their three flags must match exactly; row order does not matter
        // because both sides are maps.
        if (!entryFlags(account).equals(entryFlags(acctInDB))) {
            return false;
        }
        return !withCurrency || !checkCurrencyChange(acctInDB, account);
    }

    private static Map<Long, List<Boolean>> entryFlags(DynamicObject account) {
        Map<Long, List<Boolean>> flags = new HashMap<>();
        // Each dimension id maps to [isrequire, isdetail, enaccheck], e.g. {5: [true, false,
        // true]}, so list equality compares the flags position by position.
        items(account).forEach((id, row) -> {
            List<Boolean> values = new ArrayList<>(ENTRY_FIELDS.length);
            for (String field : ENTRY_FIELDS) {
                values.add(row.getBoolean(field));
            }
            flags.put(id, values);
        });
        return flags;
    }

    /**
     * 币种核算范围是否改变：核算方式不同，或都指定币种而币种不同
     */
    public static boolean checkCurrencyChange(DynamicObject acctInDB, DynamicObject account) {
        String dbCurrency = acctInDB.getString("acctcurrency");
        // Any change of scope counts, null included, e.g. nocurrency changing to allcurrency.
        if (!Objects.equals(dbCurrency, account.getString("acctcurrency"))) {
            return true;
        }
        // With the same scope, only descurrency compares currencies; e.g. both descurrency with
        // {1,2} against {1,3} is a change, while for other scopes the currency entries are
        // ignored.
        return "descurrency".equals(dbCurrency) && !currencyIds(acctInDB).equals(currencyIds(account));
    }

    /**
     * 目标科目的币种核算范围未包含源科目的币种核算范围：范围更小，或都指定币种而目标未包含源科目的币种
     */
    public static boolean accountCurrencyControlCheck(DynamicObject source, DynamicObject target) {
        Map<String, Integer> ranks = Account.getCurtypevals();
        String t = target.getString("acctcurrency");
        String s = source.getString("acctcurrency");
        // Unknown or null scopes rank 0. For example, a target of descurrency (1) under a source
        // of allcurrency (2) fails, while a target of allcurrency under a source of descurrency
        // passes.
        if (ranks.getOrDefault(t, 0) < ranks.getOrDefault(s, 0)) {
            return true;
        }
        // When both specify currencies, the target must contain all of the source's currencies;
        // e.g. source {1} with target {1,2} passes, and source {1,3} with target {1,2} fails.
        // Other equal-rank pairs pass.
        return "descurrency".equals(t) && "descurrency".equals(s) && !currencyIds(target).containsAll(currencyIds(source));
    }

    private static Set<Long> currencyIds(DynamicObject account) {
        // Ids of the currency field across the currencyentry rows, held as a set, so order and
        // duplicates are ignored.
        return new HashSet<>(BDUtil.getKeyFieldIdsInEntry(account.getDynamicObjectCollection("currencyentry"), "currency"));
    }
}

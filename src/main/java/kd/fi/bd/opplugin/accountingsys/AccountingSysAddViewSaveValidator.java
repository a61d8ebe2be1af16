/*
 * Checks the save-view operation before its transaction begins. First it rejects the whole batch
 * with an exception when the schema number, root node or save node option is empty. Then, for each
 * entity, it flags a code already used in the same accounting system and a code already taken by
 * an org view schema. Only when both pass does it check that a main view does not become the
 * system's second one. The filter lists are reused and cleared at the start of each entity.
 */
package kd.fi.bd.opplugin.accountingsys;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算体系视图保存校验器
 * 
 *
 */
public class AccountingSysAddViewSaveValidator extends AbstractValidator {

    private static final String BD_ACCOUNTINGSYSVIEWSCH = "bd_accountingsysviewsch";
    private static final String BOS_ORG_VIEWSCHEMA = "bos_org_viewschema";
    private static final String ACCOUNTINGSYS = "accountingsys";
    private static final String ISMAINVIEW = "ismainview";

    @Override
    public void validate() {
        // These option checks throw rather than add messages, so a single missing value fails
        // every entity in the batch.
        String viewschemanumber = getOption().getVariableValue("viewschemanumber", null);
        if (StringUtils.isEmpty(viewschemanumber)) {
            throw new KDBizException(ResManager.loadKDString("组织视图方案编码不能为空。", "AccountingSysAddViewSaveValidator_3",
                "fi-bd-opplugin", new Object[0]));
        }

        String rootnode = getOption().getVariableValue("rootnode", null);

        // 根节点校验
        if (StringUtils.isEmpty(rootnode)) {
            throw new KDBizException(ResManager.loadKDString("组织视图根节点不能为空。", "AccountingSysAddViewSaveValidator_4",
                "fi-bd-opplugin", new Object[0]));
        }
        String savenode = getOption().getVariableValue("savenode", null);
        if (StringUtils.isEmpty(savenode)) {
            throw new KDBizException(ResManager.loadKDString("核算体系视图只存在根组织，请在根组织下添加下级组织。", "AccountingSysAddViewSaveValidator_5",
                "fi-bd-opplugin", new Object[0]));
        }

        // 需要判断是否在当前核算体系下已经存在该视图方案，
        // 或该视图方案已经作为其它核算体系的业务单元视图。
        List<QFilter> qFilters = new ArrayList<>(3);
        List<QFilter> viewSchemaFilters = new ArrayList<>(2);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 编码唯一校验
            String number = dataEntity.getBillNo();
            // The primary key is 0 for a new record. For a saved record, its own row is excluded
            // so it does not count as a duplicate of itself.
            Long primaryKey = (Long) dataEntity.getValue("id");
            // 当前是否是主视图
            boolean ismainview = (boolean) dataEntity.getValue(ISMAINVIEW);
            Long accSysId = (Long) dataEntity.getValue("accountingsys_id");
            // 清理条件
            qFilters.clear();
            viewSchemaFilters.clear();
            // 视图编码
            qFilters.add(new QFilter("number", "=", number));
            // 由于视图编码在组织视图方案中需要加上核算体系前缀，为了保持一致
            viewSchemaFilters.add(new QFilter("number", "=", accSysId + ":" + number));
            if (!primaryKey.equals(0L)) {
                // 新增过程中主键id总是为0
                qFilters.add(new QFilter("id", "!=", primaryKey));
                viewSchemaFilters.add(new QFilter("id", "!=", primaryKey));
            }
            // 当前核算体系
            qFilters.add(new QFilter("accountingsys", "=", accSysId));
            //判断当前核算体系下是否有相同的视图编码
            boolean isExistCurrent = QueryServiceHelper.exists(BD_ACCOUNTINGSYSVIEWSCH, qFilters.toArray(new QFilter[0]));
            // At most one code message is added per entity, because each failed check continues to
            // the next entity.
            if (isExistCurrent) {
                // 当前核算体系下已经存在相同编码的视图
                this.addMessage(dataEntity,
                    ResManager.loadKDString("编码不允许重复。", "AccountingSysAddViewSaveValidator_0", "fi-bd-opplugin",
                        new Object[0]), ErrorLevel.Error);
                // 当前核算体系下已经存在相同编码的视图,则中断继续处理
                continue;
            }
            boolean isExistOrgView = QueryServiceHelper.exists(BOS_ORG_VIEWSCHEMA, viewSchemaFilters.toArray(new QFilter[0]));
            if (isExistOrgView) {
                //其它核算体系中使用相同组织视图编码
                this.addMessage(dataEntity,
                    ResManager.loadKDString("编码和业务单元视图重复。", "AccountingSysAddViewSaveValidator_1", "fi-bd-opplugin",
                        new Object[0]), ErrorLevel.Error);
                continue;
            }

            // Main-view uniqueness is checked only for entities marked as main view and only after
            // both code checks have passed.
            if (ismainview) {
                //当前核算体系下是否存在主视图
                qFilters.clear();
                qFilters.add(new QFilter(ACCOUNTINGSYS, "=", accSysId));
                qFilters.add(new QFilter(ISMAINVIEW, "=", "1"));
                if(!primaryKey.equals(0L)){
                    //复制不需要排除当前记录
                    qFilters.add(new QFilter("id", "!=", primaryKey));
                }
                boolean isExistMainView =
                        QueryServiceHelper.exists(BD_ACCOUNTINGSYSVIEWSCH, qFilters.toArray(new QFilter[0]));
                if (isExistMainView) {
                    this.addMessage(dataEntity,
                            ResManager.loadKDString("该核算体系下已存在一个主视图。", "AccountingSysAddViewSaveValidator_2", "fi-bd-opplugin",
                                    new Object[0]), ErrorLevel.Error);
                }
            }
        }
    }

}

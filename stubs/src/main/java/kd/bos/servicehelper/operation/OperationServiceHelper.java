/* Stand-in for the host platform (not the platform itself): runs an operation of an entity as its
 * definition lists it, in the host's order: onPreparePropertys, load, onAddValidators, the validators
 * (the host's required-field check first on a save; an object with an error drops out), beforeExecuteOperationTransaction, then in one transaction
 * beginOperationTransaction, the operation's own write, endOperationTransaction; then the services
 * registered with ECGlobalSession and afterExecuteOperationTransaction; onReturnOperation at the end, also when the
 * validators or an error stopped the operation. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.MustInputValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.stub.Db;
import kd.bos.stub.EntityDefs;
import kd.bos.stub.Orm;
import kd.bos.stub.Services;
import kd.bos.util.ThreadLocals;

public class OperationServiceHelper {
    private static final Log LOG = LogFactory.getLog(OperationServiceHelper.class);
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        MainEntityType type = EntityDefs.get(entity);
        return run(opKey, type, Orm.load(type, pks), option);
    }

    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        return run(opKey, EntityDefs.get(entity), objs, option);
    }

    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objs) {
        return run(opKey, EntityDefs.get(entity), objs, OperateOption.create());
    }

    private static OperationResult run(String opKey, MainEntityType type, DynamicObject[] objs, OperateOption option) {
        DEPTH.get()[0]++;
        try {
            return steps(opKey, type, objs, option == null ? OperateOption.create() : option);
        } finally {
            if (--DEPTH.get()[0] == 0) {
                ThreadLocals.release();
                ThreadCache.release();
            }
        }
    }

    private static OperationResult steps(String opKey, MainEntityType type, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        JSONObject def = (JSONObject) type.getOperations().get(opKey);
        if (def == null) {
            return fail(result, "实体" + type.getName() + "没有操作" + opKey);
        }
        String opType = def.getString("type") == null ? opKey : def.getString("type");
        int txDepth = 0;
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        DynamicObject[] returned = objs;
        try {
            for (Object cls : list(def, "plugins")) {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Services.newInstance((String) cls);
                p.initialize(type, opKey, option, result);
                plugins.add(p);
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugins.forEach(p -> p.onPreparePropertys(prepare));
            List<AbstractValidator> validators = new ArrayList<>();
            if ("save".equals(opType)) {
                validators.add(new MustInputValidator());
            }
            for (Object cls : list(def, "validators")) {
                validators.add((AbstractValidator) Services.newInstance((String) cls));
            }
            AddValidatorsEventArgs add = new AddValidatorsEventArgs(validators, objs);
            plugins.forEach(p -> p.onAddValidators(add));
            ExtendedDataEntity[] all = new ExtendedDataEntity[objs.length];
            for (int i = 0; i < objs.length; i++) {
                all[i] = new ExtendedDataEntity(objs[i], i);
            }
            ValidateContext ctx = new ValidateContext();
            for (AbstractValidator v : new ArrayList<>(validators)) {
                v.setEntityKey(type.getName());
                v.setOperateKey(opKey);
                v.setOperateType(opType);
                v.setOption(option);
                v.setValidateContext(ctx);
                v.setValidateResult(new ValidateResult());
                v.setDataEntities(all);
                v.initializeConfiguration();
                v.validate();
                ctx.getValidateResults().addValidateError(v.getValidateResult());
            }
            Set<Integer> failed = new HashSet<>();
            for (ValidateResult r : ctx.getValidateResults().getValidateErrors()) {
                failed.addAll(r.failedIndexes());
                if (!r.getAllErrorInfo().isEmpty()) {
                    result.getValidateResult().addValidateError(r);
                }
            }
            List<ExtendedDataEntity> valid = new ArrayList<>();
            for (ExtendedDataEntity e : all) {
                if (!failed.contains(e.getDataEntityIndex()) && !failed.contains(-1)) {
                    valid.add(e);
                }
            }
            if (!failed.isEmpty()) {
                result.setSuccess(false);
            }
            if (valid.isEmpty()) {
                return result;
            }
            BeforeOperationArgs before = new BeforeOperationArgs(valid);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beforeExecuteOperationTransaction(before);
            }
            if (before.getCancelMessage() != null) {
                result.setMessage(before.getCancelMessage());
            }
            if (before.isCancel()) {
                result.setSuccess(false);
                return result;
            }
            DynamicObject[] data = before.getDataEntities();
            Db.begin();
            txDepth = 1;
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(data);
            plugins.forEach(p -> p.beginOperationTransaction(begin));
            data = begin.getDataEntities();
            returned = data;
            write(opType, def, type, data);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(data);
            plugins.forEach(p -> p.endOperationTransaction(end));
            txDepth = 0;
            Db.end(false);
            if (!Db.inTransaction()) {
                ECGlobalSession.runRegistered();
            }
            for (DynamicObject o : data) {
                result.addSuccessPkId(o.getPkValue());
            }
            AfterOperationArgs after = new AfterOperationArgs(data);
            plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
            return result;
        } catch (RuntimeException e) {
            LOG.error("操作" + opKey + "失败", e);
            if (txDepth > 0) {
                Db.end(true);
                if (!Db.inTransaction()) {
                    ECGlobalSession.clear();
                }
            }
            result.getSuccessPkIds().clear();
            return fail(result, e.getMessage() == null ? e.toString() : e.getMessage());
        } finally {
            ReturnOperationArgs ret = new ReturnOperationArgs(returned);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.onReturnOperation(ret);
            }
        }
    }

    private static List<Object> list(JSONObject def, String key) {
        return def.getJSONArray(key) == null ? List.of() : def.getJSONArray(key);
    }

    private static OperationResult fail(OperationResult result, String message) {
        OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, null);
        info.setMessage(message);
        result.addErrorInfo(info);
        result.setMessage(message);
        result.setSuccess(false);
        return result;
    }

    /** The operation's own write: the named service, the registered type's operate class, or the host's own. */
    private static void write(String opType, JSONObject def, MainEntityType type, DynamicObject[] data) {
        if (def.getString("service") != null) {
            ((EntityOperateService) Services.newInstance(def.getString("service"))).invoke(data);
            return;
        }
        if (Services.find("operation." + opType) != null) {
            ((DefaultEntityOperate) Services.create("operation." + opType)).invoke(opType, data);
            return;
        }
        switch (opType) {
            case "save":
                Orm.save(data);
                break;
            case "delete":
                Object[] pks = new Object[data.length];
                for (int i = 0; i < data.length; i++) {
                    pks[i] = data[i].getPkValue();
                }
                Orm.delete(type, pks);
                break;
            case "enable":
            case "disable":
                // the status operation writes the status field only
                String status = "enable".equals(opType) ? "1" : "0";
                for (DynamicObject o : data) {
                    o.set("enable", status);
                    Db.execute("UPDATE " + type.getAlias() + " SET " + type.getProperty("enable").getAlias()
                            + " = ? WHERE fid = ?", new Object[] {status, o.getPkValue()});
                }
                break;
            default:
        }
    }

}

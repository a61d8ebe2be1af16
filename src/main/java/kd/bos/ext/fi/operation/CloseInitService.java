/*
 * Operation service for system initialization; its executeOperate is an empty extension point that
 * acts on none of the objects it receives.
 */
package kd.bos.ext.fi.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.operation.EntityOperateService;

/**
 * 系统初始化
 */
public class CloseInitService extends EntityOperateService {
    @Override
    protected void executeOperate(DynamicObject[] objs) {
        //扩展，自定义
    }
}

/*
 * Operation service for reversing initialization; executeOperate receives the operated objects but
 * acts on none of them.
 */
package kd.bos.ext.fi.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.operation.EntityOperateService;

/**
 * 反初始化Op
 */
public class AntiCloseInitService extends EntityOperateService {

    @Override
    protected void executeOperate(DynamicObject[] objs) {
    }
}

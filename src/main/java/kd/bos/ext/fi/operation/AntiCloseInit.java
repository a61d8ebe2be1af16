/*
 * Account operation that re-opens a closed initialization, using default entity behaviour.
 */
package kd.bos.ext.fi.operation;

import kd.bos.entity.operate.DefaultEntityOperate;

public class AntiCloseInit extends DefaultEntityOperate {
}

/*
 * Account operation that closes initialization, using default entity behaviour.
 */
package kd.bos.ext.fi.operation;

import kd.bos.entity.operate.DefaultEntityOperate;

public class CloseInit extends DefaultEntityOperate {
}

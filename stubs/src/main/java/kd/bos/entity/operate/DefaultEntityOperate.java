/* Stand-in for the host platform (not the platform itself): an operation type as the form side knows it. */
package kd.bos.entity.operate;

public class DefaultEntityOperate {
}

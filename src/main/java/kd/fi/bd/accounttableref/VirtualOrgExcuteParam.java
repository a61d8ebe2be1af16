package kd.fi.bd.accounttableref;

/**
 * 科目表版本化按组织执行的参数；其类名也作查询方案分配组织的算法标识
 */
public class VirtualOrgExcuteParam {
}

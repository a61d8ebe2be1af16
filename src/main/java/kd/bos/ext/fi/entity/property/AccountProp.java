/*
 * Fixes the base data entity to the account view in the constructor, so the field picks accounts.
 */
package kd.bos.ext.fi.entity.property;

import kd.bos.entity.property.BasedataProp;

/**
 * 科目字段（设计器中的 AccountField）的运行时属性：引用会计科目（bd_accountview）的基础资料属性
 */
public class AccountProp extends BasedataProp {

    public AccountProp() {
        setBaseEntityId("bd_accountview");
    }
}

/*
 * Key of account table id, use org id and account number; equals and hashCode use the same three
 * fields, so keys built from equal values find the same HashMap entry. The number is compared
 * null-safely, and an object of another class is never equal.
 */
package kd.fi.bd.opplugin.accountimport;

import java.util.Objects;

/**
 * 定义科目行唯一标识
 */
public class AccountKeyVO {

    private long accTableId;
    private long userOrgId;
    private String accNumber;

    public AccountKeyVO(long accTableId,long userOrgId,String accNumber) {
        this.accTableId = accTableId;
        this.userOrgId = userOrgId;
        this.accNumber = accNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AccountKeyVO accountVO = (AccountKeyVO) o;
        return accTableId == accountVO.accTableId && userOrgId == accountVO.userOrgId && Objects.equals(accNumber, accountVO.accNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accTableId, userOrgId, accNumber);
    }
}

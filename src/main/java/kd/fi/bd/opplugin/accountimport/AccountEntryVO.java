/*
 * Composite key built from an org number, an account-table number and an accounting-system number.
 * equals and hashCode both cover all three fields, so the class can be used as a map or set key.
 */
package kd.fi.bd.opplugin.accountimport;

import java.util.Objects;

/**
 * 实体类
 */
public class AccountEntryVO {
    // 核算组织编码
    private String orgNumber;

    // 科目表编码
    private String accTableNumber;

    // 核算体系编码
    private String entryValueNumber;

    public AccountEntryVO(String orgNumber,
                          String accTableNumber,
                          String entryValueNumber) {
        this.orgNumber = orgNumber;
        this.accTableNumber = accTableNumber;
        this.entryValueNumber = entryValueNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only the exact same class can be equal, and null fields compare equal to each other.
        if (o == null || getClass() != o.getClass()) return false;
        AccountEntryVO that = (AccountEntryVO) o;
        return Objects.equals(orgNumber, that.orgNumber) && Objects.equals(accTableNumber, that.accTableNumber) && Objects.equals(entryValueNumber, that.entryValueNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgNumber, accTableNumber, entryValueNumber);
    }

}

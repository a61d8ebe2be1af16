/*
 * Immutable value of one common-dimension row. equals and hashCode both cover all six fields, so
 * two rows with the same code, name, source type, source, balance flag and required flag are equal
 * and collapse in hash sets.
 */
package kd.fi.bd.vo;

import java.util.Objects;

/**
 * 科目表公共维度：一行公共维度分录的值，两个相同的维度相等。
 */
public class CommonAssist {
    private final String number;
    private final String name;
    private final String valueSourceType;
    private final Object valueSource;
    private final boolean balance;
    private final boolean require;

    public CommonAssist(String number, String name, String valueSourceType, Object valueSource, boolean balance,
        boolean require) {
        this.number = number;
        this.name = name;
        this.valueSourceType = valueSourceType;
        this.valueSource = valueSource;
        this.balance = balance;
        this.require = require;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /**
     * 值来源（值来源类型为1）或辅助值来源（类型为2）的id
     */
    public Object getValueSource() {
        return valueSource;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also makes null compare unequal.
        if (!(obj instanceof CommonAssist)) {
            return false;
        }
        CommonAssist other = (CommonAssist) obj;
        // Objects.equals lets null fields match null, so two rows with no value source can still
        // be equal.
        return Objects.equals(number, other.number) && Objects.equals(name, other.name)
            && Objects.equals(valueSourceType, other.valueSourceType) && Objects.equals(valueSource, other.valueSource)
            && balance == other.balance && require == other.require;
    }

    @Override
    public int hashCode() {
        return Objects.hash(number, name, valueSourceType, valueSource, balance, require);
    }
}

/*
 * Immutable view of one local currency configuration: its number, the currency and exchange rate
 * table field names on the entity, and the enable flag, filled by LocalCurrencyConfigService from
 * the columns number, currencyfield, exratefield and enable.
 */
package kd.fi.bd.business.vo;

/**
 * 本位币配置：所在实体上的币别字段、汇率表字段，是否已启用
 */
public class LocalCurrencyConfigVO {
    private final String number;
    private final String currencyField;
    private final String exRateField;
    private final boolean enabled;

    public LocalCurrencyConfigVO(String number, String currencyField, String exRateField, boolean enabled) {
        this.number = number;
        this.currencyField = currencyField;
        this.exRateField = exRateField;
        this.enabled = enabled;
    }

    public String getNumber() {
        return number;
    }

    public String getCurrencyField() {
        return currencyField;
    }

    public String getExRateField() {
        return exRateField;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

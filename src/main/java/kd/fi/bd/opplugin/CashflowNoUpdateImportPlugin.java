/*
 * Configures batch import for cash flow items. It locks radiofield1 and radiofield2, defaults to
 * the "new" import type, matches records on id, and keeps the base class's override-field options
 * unchanged.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;

/**
 * 现金流量项目不可修改部分的模板导入功能
 *
 */
public class CashflowNoUpdateImportPlugin extends BatchImportPlugin {

    public List<String> getDefaultLockUIs() {
        List<String> records = new ArrayList(2);
        records.add("radiofield1");
        records.add("radiofield2");
        return records;
    }

    public String getDefaultImportType() {
        return "new";
    }

    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        return super.getOverrideFieldsConfig();
    }

    public String getDefaultKeyFields() {
        return "id";
    }

}

package com.huawei.dm.tools.bean.deploymanager;

/**
 * A table of the LLD template (sheet/sheet.json, sheet/en_sheet.json): key is the SheetEnum value
 * it is looked up by, name the workbook sheet that holds it, table the title in column 0 of the row
 * above its data.
 */
public class FsSheet {
    /**
     * Must equal the SheetEnum value the table is looked up by.
     */
    private String key;

    private String name;

    /**
     * The title sits in column 0 of the row just above the first data row.
     */
    private String table;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }
}

package com.huawei.dm.tools.bean.deploymanager;

import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;

/**
 * A table found in the LLD workbook: the sheet, the first and last data rows (TemplateConstants
 * START_KEY and END_KEY) and the table's definition.
 */
public class SheetInfo {
    /**
     * Maps TemplateConstants START_KEY and END_KEY to the first and last data rows.
     */
    private Map<String, Integer> num;

    private Sheet sheet;

    private FsSheet fsSheet;

    public Map<String, Integer> getNum() {
        return num;
    }

    public void setNum(Map<String, Integer> num) {
        this.num = num;
    }

    public Sheet getSheet() {
        return sheet;
    }

    public void setSheet(Sheet sheet) {
        this.sheet = sheet;
    }

    public FsSheet getFsSheet() {
        return fsSheet;
    }

    public void setFsSheet(FsSheet fsSheet) {
        this.fsSheet = fsSheet;
    }
}

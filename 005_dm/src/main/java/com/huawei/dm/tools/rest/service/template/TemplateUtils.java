package com.huawei.dm.tools.rest.service.template;

import com.huawei.dm.tools.bean.InstallErrorInfo;
import com.huawei.dm.tools.bean.deploymanager.FsSheet;
import com.huawei.dm.tools.bean.deploymanager.FusionStorage;
import com.huawei.dm.tools.bean.deploymanager.SheetInfo;
import com.huawei.dm.tools.bean.deploymanager.TemplateParserInfo;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.ErrorMessageManager;
import com.huawei.dm.tools.utils.DeployFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * It's a template utility class
 */
public class TemplateUtils {
    private static final Logger logger = LogManager.getLogger(TemplateUtils.class);
    private static final Map<CellType, Function<Cell, String>> cellFunctionMap = new HashMap<>();

    private static String getStringValue(Cell cell) {
        return cell.getStringCellValue().trim();
    }

    private static String getBooleanValue(Cell cell) {
        return String.valueOf(cell.getBooleanCellValue());
    }

    private static String getFormulaValue(Cell cell) {
        // Formula cells return the formula text, not its computed result.
        return cell.getCellFormula();
    }

    private static String getNUMERICValue(Cell cell) {
        // The cast truncates toward zero, so 3.9 becomes "3" and -1.5 becomes "-1"; values past
        // the int range are clamped.
        return String.valueOf((int) cell.getNumericCellValue());
    }

    /**
     * Get specify information of the Excel file.
     *
     * @param sheet   The sheet you want to parse.
     * @param fsSheet The sheet definition you want to parse.
     * @return The range of the information you want to extract.
     */
    public static Map<String, Integer> parseSheetByType(Sheet sheet, FsSheet fsSheet) {
        // getLastRowNum is zero-based; a sheet with rows 0..9 gives 9.
        int lastR = sheet.getLastRowNum();
        int start = getStart(fsSheet, sheet, lastR);
        // getStart returns the header row plus one, so 0 means the table title was never found.
        if (start == 0) {
            throwStartIsZeroException(fsSheet);
        }
        int end = getEnd(sheet, lastR, start);
        Map<String, Integer> map = new HashMap<>();
        map.put(TemplateConstants.START_KEY, start);
        map.put(TemplateConstants.END_KEY, end);
        return map;
    }

    private static void throwStartIsZeroException(FsSheet fsSheet) {
        logger.error("parse {} in {} error", fsSheet.getTable(), fsSheet.getName());
        String reason = ErrorMessageManager.getInstance()
                .getErrorMessage(48322174L,
                        InstallErrorInfo.getInstance().getLanguageString()).getReason();
        String errorMsg = reason.replace("{0}", fsSheet.getName())
                .replace("{1}", fsSheet.getTable());
        throw new CustomException(errorMsg, 48322174L);
    }

    /**
     * Scans from the first data row and stops before the first empty row or separator row. A
     * merged block in column 0 is skipped as a whole, and end jumps to its last row.
     */
    private static int getEnd(Sheet sheet, int lastR, int start) {
        int end = lastR;
        List<CellRangeAddress> cellRangeAddresses = getCombineCell(sheet);
        for (int j = start; j <= lastR; j++) {
            Row row = sheet.getRow(j);
            // Set before the end check, so when a stop row is hit end points at that stop row, not
            // at the last data row.
            end = j;
            if (findEndFlag(row)) {
                break;
            }
            if (findMergeRegion(sheet, end, row)) {
                // The next j++ resumes scanning on the row after the merged block.
                end = getRowNum(cellRangeAddresses, sheet.getRow(end).getCell(0));
                j = end;
            }
        }
        return end;
    }

    private static boolean findMergeRegion(Sheet sheet, int end, Row row) {
        return StringUtils.isNotEmpty(getCellValue(row.getCell(0))) && isMergedRegion(sheet, end);
    }

    /**
     * Row is null when the row was never written. It also ends the table when the first cell is
     * blank or holds either the Chinese or the English separator text.
     */
    private static boolean findEndFlag(Row row) {
        return row == null || StringUtils.isEmpty(getCellValue(row.getCell(0)))
                || getCellValue(row.getCell(0)).trim().equals("表格间保留此行")
                || getCellValue(row.getCell(0)).trim().equals("Leave this row between tables");
    }

    /**
     * The loop uses i < lastR, so the last row can never be the header. If the title is found at
     * row 4, the result is 5, the first data row; a title that is not found gives 0.
     */
    private static int getStart(FsSheet fsSheet, Sheet sheet, int lastR) {
        int result = -1;
        for (int i = 0; i < lastR; i++) {
            Row row = sheet.getRow(i);
            if (row == null) {
                continue;
            }
            if (findSpecifiedLine(fsSheet, row)) {
                result = row.getRowNum();
                break;
            }
        }
        result = result + 1;
        return result;
    }

    private static boolean findSpecifiedLine(FsSheet fsSheet, Row row) {
        // A substring match is used, so the first row whose column 0 contains the table name is
        // taken as the header.
        return getCellValue(row.getCell(0)) != null && getCellValue(row.getCell(0)).contains(fsSheet.getTable());
    }

    /**
     * Get cell value.
     *
     * @param cell The cell you want to parse.
     * @return The value of the cell you want to parse.
     */
    public static String getCellValue(Cell cell) {
        if (cell == null) {
            return "";
        }
        // Filled lazily on first call; the fill is not synchronized.
        initCellFunctionMap();
        if (cellFunctionMap.containsKey(cell.getCellType())) {
            return cellFunctionMap.get(cell.getCellType()).apply(cell);
        }
        // Cell types with no entry, such as BLANK or ERROR, read as an empty string.
        return "";
    }

    private static void initCellFunctionMap() {
        if (cellFunctionMap.isEmpty()) {
            cellFunctionMap.put(CellType.STRING, TemplateUtils::getStringValue);
            cellFunctionMap.put(CellType.BOOLEAN, TemplateUtils::getBooleanValue);
            cellFunctionMap.put(CellType.FORMULA, TemplateUtils::getFormulaValue);
            cellFunctionMap.put(CellType.NUMERIC, TemplateUtils::getNUMERICValue);
        }
    }

    /**
     * Remove the specified file.
     *
     * @param excelSrc The location of the file you want to remove.
     */
    public static void removeTemplate(String excelSrc) {
        DeployFileUtils.deleteTempFile(excelSrc);
    }

    private static List<CellRangeAddress> getCombineCell(Sheet sheet) {
        List<CellRangeAddress> list = new ArrayList<>();
        // Get the combined cells in the sheet.
        int sheetMergerCount = sheet.getNumMergedRegions();
        for (int i = 0; i < sheetMergerCount; i++) {
            CellRangeAddress ca = sheet.getMergedRegion(i);
            list.add(ca);
        }
        return list;
    }

    // Determines whether a cell is between the collection of merged cells
    // If so, return the last row of that region (starting with 0)
    private static int getRowNum(List<CellRangeAddress> listCombineCell, Cell cell) {
        // Returns 0 if the cell lies in no merged region. The last matching region wins when
        // regions overlap.
        int xr = 0;
        for (CellRangeAddress ca : listCombineCell) {
            if (isCellValid(cell, ca)) {
                xr = ca.getLastRow();
            }
        }
        return xr;
    }

    private static boolean isCellValid(Cell cell, CellRangeAddress ca) {
        return cell.getRowIndex() >= ca.getFirstRow() && cell.getRowIndex() <= ca.getLastRow() && cell
                .getColumnIndex() >= ca.getFirstColumn() && cell.getColumnIndex() <= ca.getLastColumn();
    }

    /**
     * Obtain the cell values in the specified region.
     *
     * @param sheet  The sheet you want to parse.
     * @param row    The row number you want to obtain.
     * @param column The column number you want to obtain.
     * @return The value of merged_region.
     */
    public static String getMergedRegionValue(Sheet sheet, int row, int column) {
        int sheetMergeCount = sheet.getNumMergedRegions();
        for (int i = 0; i < sheetMergeCount; i++) {
            CellRangeAddress ca = sheet.getMergedRegion(i);
            // The value of a merged region lives in its top-left cell, so any cell inside it reads
            // from there.
            if (isMergeRegion(row, column, ca)) {
                Row fRow = sheet.getRow(ca.getFirstRow());
                Cell fCell = fRow.getCell(ca.getFirstColumn());
                return getCellValue(fCell);
            }
        }
        // Returns empty when the position is not inside any merged region.
        return "";
    }

    private static boolean isMergeRegion(int row, int column, CellRangeAddress ca) {
        return row >= ca.getFirstRow() && row <= ca.getLastRow() && column >= ca.getFirstColumn() && column <= ca
                .getLastColumn();
    }

    private static boolean isMergedRegion(Sheet sheet, int row) {
        int sheetMergeCount = sheet.getNumMergedRegions();
        for (int i = 0; i < sheetMergeCount; i++) {
            CellRangeAddress ca = sheet.getMergedRegion(i);
            // Only column 0 is checked, because merges in the first column mark multi-row records.
            if (isMergeRegion(row, 0, ca)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determine whether the start and end lines are legal.
     *
     * @param infoMap The information map you want to check.
     */
    public static void checkLegal(Map<String, Integer> infoMap) {
        // start > end occurs when the first data row is already a stop row and a later row stops
        // the scan, meaning the table has no records.
        if (infoMap.get(TemplateConstants.START_KEY) > infoMap.get(TemplateConstants.END_KEY)) {
            logger.error("parse template error, table is empty");
            throw new CustomException(48322210L);
        }
    }

    /**
     * Read the Excel file as a workbook.
     *
     * @param filePath The template file path.
     * @return XSSFWorkbook or Exception.
     * @throws CustomException Exception.
     */
    public static XSSFWorkbook readXssWorkBook(String filePath) throws CustomException {
        // try-with-resources closes the stream after the workbook is built.
        try (FileInputStream fileInputStream = FileUtils.openInputStream(new File(filePath))) {
            return new XSSFWorkbook(fileInputStream);
        } catch (IOException e) {
            logger.error("IOException: ", e);
            throw new CustomException(48322210L, "Failed to read file:" + e);
        }
    }

    /**
     * Check if sheet has too many lines.
     *
     * @param sheet The sheet you want to check.
     * @throws CustomException Exception
     */
    public static void checkSheetLegal(Sheet sheet) {
        int lastRowNum = sheet.getLastRowNum();
        if (lastRowNum > TemplateConstants.MAX_ROW_NUM) {
            logger.error("XssException: exceed max row {}", lastRowNum);
            throw new CustomException(48322210L);
        }
    }

    /**
     * get fusionStorage from template
     *
     * @return fusionStorage
     */
    public static FusionStorage getFusionStorage() {
        List<FusionStorage> fusionStorages = ApplicationContext.getTemplate().get(0).getFusionStorage();
        // Only the first template's first FusionStorage is used.
        if (CollectionUtils.isEmpty(fusionStorages) || fusionStorages.size() < 1) {
            logger.error("cannot find fusionstorage");
            throw new CustomException(48322127L);
        }
        return fusionStorages.get(0);
    }

    /**
     * find fusionstorage by cluster name
     *
     * @param clusterName the name of cluster
     * @return fusionstorage
     */
    public static FusionStorage getFusionStorageByClusterName(String clusterName) {
        List<FusionStorage> fusionStorages = ApplicationContext.getTemplate().get(0).getFusionStorage();
        // Collectors.toMap throws IllegalStateException on duplicate cluster names. The result is
        // null when no cluster has the name.
        Map<String, FusionStorage> collect = fusionStorages.stream()
                .collect(Collectors.toMap(FusionStorage::getClusterName, Function.identity()));
        return collect.get(clusterName);
    }

    /**
     * get the sheet info
     *
     * @param templateParserInfo template parser info
     * @param sheetName          sheet name
     * @return sheet info
     */
    public static SheetInfo getSheetInfo(TemplateParserInfo templateParserInfo, String sheetName) {
        FsSheet fsSheet = ApplicationContext.getSheetByLanguage(ApplicationContext.getSheetLanguage())
                .get(sheetName);
        // getSheet returns null when the workbook has no sheet with this name.
        Sheet sheet = templateParserInfo.getXssfWorkbook().getSheet(fsSheet.getName());
        logger.info("sheet is [{}]", fsSheet.getName());
        checkSheetLegal(sheet);
        SheetInfo sheetInfo = new SheetInfo();
        sheetInfo.setNum(parseSheetByType(sheet, fsSheet));
        sheetInfo.setSheet(sheet);
        sheetInfo.setFsSheet(fsSheet);
        return sheetInfo;
    }

    /**
     * get the sheet info
     *
     * @param xssfWorkbook the template workbook
     * @param sheetName          sheet name
     * @return sheet info
     */
    public static SheetInfo getSheetInfo(XSSFWorkbook xssfWorkbook, String sheetName) {
        // Same as the overload above, but it takes the workbook directly instead of a parser info.
        FsSheet fsSheet = ApplicationContext.getSheetByLanguage(ApplicationContext.getSheetLanguage())
                .get(sheetName);
        Sheet sheet = xssfWorkbook.getSheet(fsSheet.getName());
        logger.info("sheet is [{}]", fsSheet.getName());
        checkSheetLegal(sheet);
        SheetInfo sheetInfo = new SheetInfo();
        sheetInfo.setNum(parseSheetByType(sheet, fsSheet));
        sheetInfo.setSheet(sheet);
        sheetInfo.setFsSheet(fsSheet);
        return sheetInfo;
    }
}

/*
 * Builds the same small workbook as .xls and as .xlsx and checks that Excel and DataLibrary read
 * both the same way: row counts, lookups by header text, and cells that are missing or whose
 * header does not exist.
 */
package com.huawei.dm.dataLibrary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.FileOutputStream;
import java.nio.file.Path;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ExcelTest {

	@TempDir
	Path dir;

	@ParameterizedTest
	@ValueSource(strings = { "xls", "xlsx" })
	void looksUpCellsByHeader(String type) throws Exception {
		String path = dir.resolve("book." + type).toString();
		try (Workbook wb = type.equals("xls") ? new HSSFWorkbook() : new XSSFWorkbook();
				FileOutputStream out = new FileOutputStream(path)) {
			Row header = wb.createSheet("WebUI").createRow(0);
			header.createCell(0).setCellValue("TC_ID");
			header.createCell(1).setCellValue("Execute");
			Row row = wb.getSheet("WebUI").createRow(1);
			row.createCell(0).setCellValue(100);
			wb.createSheet("ComponentSelection");
			wb.write(out);
		}
		Excel excel = new Excel(path);
		assertEquals(2, excel.getRows("WebUI"));
		// A numeric ID reads as shown in the sheet, so it matches the suite's "100".
		assertEquals("100", excel.getValue("WebUI", 1, "TC_ID"));
		// Row 1 has no Execute cell and there is no Feature header, so both give null.
		assertNull(excel.getValue("WebUI", 1, "Execute"));
		assertNull(excel.getValue("WebUI", 1, "Feature"));
		// A sheet with no rows counts 0 through the physical row check.
		assertEquals(0, excel.getRows("ComponentSelection"));
		// DataLibrary reads by zero-based row and column, not by header.
		assertEquals("100", DataLibrary.GetExcelCellValue(path, "WebUI", 1, 0));
	}
}

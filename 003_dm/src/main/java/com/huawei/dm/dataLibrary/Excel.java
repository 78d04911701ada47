package com.huawei.dm.dataLibrary;

import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * A workbook (.xls or .xlsx) read once; row 0 of each sheet holds the column headers.
 */
public class Excel {

	/**
	 * Stays null when the constructor failed; every lookup then throws NullPointerException.
	 */
	private Workbook workbook;
	private DataFormatter formatter = new DataFormatter();

	/**
	 * A file that cannot be read is reported and leaves no workbook, so later lookups throw.
	 */
	public Excel(String path) {
		try (InputStream in = new FileInputStream(path)) {
			workbook = WorkbookFactory.create(in);
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * Rows up to the last one used, header included; 0 for an empty sheet.
	 */
	public int getRows(String sheetName) {
		Sheet sheet = workbook.getSheet(sheetName);
		// getLastRowNum alone cannot tell an empty sheet from one holding only row 0, so the rows
		// are counted first.
		if (sheet.getPhysicalNumberOfRows() == 0) {
			return 0;
		}
		// Gaps count: a sheet using rows 0 and 5 gives 6.
		return sheet.getLastRowNum() + 1;
	}

	/**
	 * The cell's text as shown in the sheet (100 stays "100"); null when the header is not found
	 * or the row or cell is missing.
	 */
	public String getValue(String sheetName, int row, String columnHeader) {
		// A missing sheet throws NullPointerException.
		Sheet sheet = workbook.getSheet(sheetName);
		Row header = sheet.getRow(0);
		Row data = sheet.getRow(row);
		if (header == null || data == null) {
			return null;
		}
		// The first exact, case-sensitive header match wins.
		for (Cell cell : header) {
			if (formatter.formatCellValue(cell).equals(columnHeader)) {
				Cell value = data.getCell(cell.getColumnIndex());
				return value == null ? null : formatter.formatCellValue(value);
			}
		}
		return null;
	}
}

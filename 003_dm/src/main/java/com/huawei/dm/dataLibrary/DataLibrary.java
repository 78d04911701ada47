package com.huawei.dm.dataLibrary;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Static helpers over workbooks (.xls or .xlsx) and text files; workbook errors are printed and
 * give empty results.
 */
public class DataLibrary {

	/**
	 * The stream is closed once the workbook is built. WorkbookFactory tells .xls from .xlsx by
	 * content, and callers must close the workbook.
	 */
	private static Workbook open(String excelName) throws IOException {
		try (InputStream in = new FileInputStream(excelName)) {
			return WorkbookFactory.create(in);
		}
	}

	/**
	 * The text of the cell at a zero-based row and column; "" when it is missing.
	 */
	public static String GetExcelCellValue(String excelName, String sheetName, int row, int col) {
		try (Workbook workbook = open(excelName)) {
			// A missing sheet gives null here. The resulting NullPointerException is printed and
			// the method returns "".
			Row r = workbook.getSheet(sheetName).getRow(row);
			if (r != null) {
				// A missing cell formats as "".
				return new DataFormatter().formatCellValue(r.getCell(col));
			}
		} catch (Exception e) {
			System.out.println(e);
		}
		return "";
	}

	/**
	 * The sheet as a map from each row's first cell to its second.
	 */
	public static Map<String, String> getValues(String excelName, String sheetName) {
		Map<String, String> values = new HashMap<String, String>();
		DataFormatter formatter = new DataFormatter();
		try (Workbook workbook = open(excelName)) {
			Sheet sheet = workbook.getSheet(sheetName);
			// A missing sheet ends in the catch with an empty map. Rows with an empty first cell
			// are skipped, and a repeated key keeps the last row's value.
			for (Row row : sheet) {
				String key = formatter.formatCellValue(row.getCell(0));
				if (!key.equals("")) {
					values.put(key, formatter.formatCellValue(row.getCell(1)));
				}
			}
		} catch (Exception e) {
			System.out.println(e);
		}
		return values;
	}

	public static String readFile(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
	}

	/**
	 * Overwrites the file. Unlike readFile, a write error is printed, not thrown.
	 */
	public static void writeToFile(String path, String content) {
		try (OutputStream out = new FileOutputStream(path)) {
			out.write(content.getBytes("UTF-8"));
		} catch (IOException e) {
			System.out.println(e);
		}
	}
}

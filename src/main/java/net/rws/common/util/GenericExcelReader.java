package net.rws.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.read.biff.BiffException;

/**
 * Reads the first sheet of an .xls workbook as one map per data row, keyed by the header row's
 * text in upper case. Empty cells are left out of a row's map; empty rows are skipped.
 */
public class GenericExcelReader {

	public List<Map<String, String>> getRowMaps(byte[] file) throws BiffException, IOException {
		return getRowMaps(new ByteArrayInputStream(file), 0);
	}

	public List<Map<String, String>> getRowMaps(InputStream file) throws BiffException, IOException {
		return getRowMaps(file, 0);
	}

	/** The header is the row at headerRow (0 for the first); rows above it are ignored. */
	public List<Map<String, String>> getRowMaps(byte[] file, int headerRow) throws BiffException, IOException {
		return getRowMaps(new ByteArrayInputStream(file), headerRow);
	}

	private List<Map<String, String>> getRowMaps(InputStream file, int headerRow) throws BiffException, IOException {
		WorkbookSettings settings = new WorkbookSettings();
		settings.setSuppressWarnings(true);
		Workbook workbook = Workbook.getWorkbook(file, settings);
		try {
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			Sheet sheet = workbook.getSheet(0);
			if (sheet.getRows() <= headerRow) {
				return rows;
			}
			Cell[] header = sheet.getRow(headerRow);
			for (int r = headerRow + 1; r < sheet.getRows(); r++) {
				Cell[] cells = sheet.getRow(r);
				Map<String, String> row = new LinkedHashMap<String, String>();
				for (int c = 0; c < cells.length && c < header.length; c++) {
					String name = header[c].getContents().trim().toUpperCase(Locale.US);
					String value = cells[c].getContents().trim();
					if (name.length() > 0 && value.length() > 0) {
						row.put(name, value);
					}
				}
				if (!row.isEmpty()) {
					rows.add(row);
				}
			}
			return rows;
		} finally {
			workbook.close();
		}
	}
}

package net.rws.common.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * CSV text from rows of cells.
 */
public class CSVGenerator {

	/** The rows as CSV (UTF-8, CRLF line ends); a cell holding a comma, quote or line break is quoted. */
	public static ByteArrayOutputStream generateBAOS(List<List<String>> rows) {
		StringBuilder csv = new StringBuilder();
		for (List<String> row : rows) {
			for (int i = 0; i < row.size(); i++) {
				String cell = row.get(i) == null ? "" : row.get(i);
				if (i > 0) {
					csv.append(',');
				}
				if (cell.indexOf(',') >= 0 || cell.indexOf('"') >= 0 || cell.indexOf('\n') >= 0 || cell.indexOf('\r') >= 0) {
					csv.append('"').append(cell.replace("\"", "\"\"")).append('"');
				} else {
					csv.append(cell);
				}
			}
			csv.append("\r\n");
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] bytes = csv.toString().getBytes(StandardCharsets.UTF_8);
		baos.write(bytes, 0, bytes.length);
		return baos;
	}
}

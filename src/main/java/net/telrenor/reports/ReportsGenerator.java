/*
 * Builds Excel workbooks in memory with the jxl library from nested lists of cell strings, and
 * mails them as attachments. Each workbook is a map from sheet name to rows of strings.
 * generateBAOS writes each sheet's cells, then applies the optional merge, column width,
 * alignment, background, wrap and font colour maps, each keyed by the same sheet name. Several
 * workbooks are bundled into one zip whose name replaces the caller's file-name list. The send
 * methods pass the resulting bytes either to SendEmail's attachment helper or to an SMTP message
 * built here.
 */
package net.telrenor.reports;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import jxl.CellView;
import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.util.ByteArrayDataSource;

import org.apache.log4j.Logger;

public class ReportsGenerator {

	private static Logger	log	= Logger.getLogger(ReportsGenerator.class);

	/**
	 * Renders each sheet map as its own workbook. With one workbook the result is that workbook's
	 * stream; with two or more it is a zip holding each workbook under the file name at the same
	 * index, so fileNames needs at least as many entries as workbooks. The caller's fileNames list
	 * is changed: after zipping it holds only the archive name, which sendReports relies on to
	 * label its single attachment. With an empty workbooks list, baos stays null and null is
	 * returned.
	 */
	public static ByteArrayOutputStream generateBAOS(List<Map<String, List<List<String>>>> workbooks, List<String> fileNames) {
		List<byte[]> files = new ArrayList<byte[]>();
		ByteArrayOutputStream baos = null;
		
		for( Map<String, List<List<String>>> sheets: workbooks ){
			baos = generateBAOS(sheets);
			files.add(baos.toByteArray());
		}
		
		if (files.size() > 1) {
			
			// Reuses baos for the archive; the last workbook's bytes are already copied into
			// files.
			baos = new ByteArrayOutputStream();
			ZipOutputStream out = new ZipOutputStream(baos);
			try {
				for (int i = 0; i < files.size(); i++) {
					byte[] file = files.get(i);
					ZipEntry zipEntry = new ZipEntry(fileNames.get(i));
					out.putNextEntry(zipEntry);
					out.write(file, 0, file.length);
					out.closeEntry();
				}

				// Closing the zip stream writes the archive's central directory, without which the
				// bytes in baos would not form a complete zip.
				out.close();
			} catch (IOException e) {
				// An I/O failure is only logged; the partly written archive is still returned and
				// fileNames is still replaced.
				log.error(e, e);
			}
			fileNames.clear();
			fileNames.add("archive.zip");
		}
		
		return baos;
	}
	
	/**
	 * Sends exactly one attachment, either the lone workbook or the zip of all of them, named by
	 * fileNames as generateBAOS leaves it.
	 */
	public static void sendReports(String recipients, List<String> fileNames, String subject, List<Map<String, List<List<String>>>> workbooks){
		List<byte[]> files = new ArrayList<byte[]>();
		files.add(generateBAOS(workbooks, fileNames).toByteArray());
		SendEmail.sendMandrillHtmlEmailWithAttachments("info@company.example", recipients, "", files, fileNames, subject, "");
	}
	
	public static void sendReport(String recipients, String fileName, String subject, Map<String, List<List<String>>> sheets ){
		ByteArrayOutputStream baos = generateBAOS(sheets);
		SendEmail.sendMandrillHtmlEmailWithAttachments("info@company.example", recipients, "", Arrays.asList(new byte[][] {baos.toByteArray()}), Arrays.asList( new String[] { fileName }), subject, "");
	}
	
	/**
	 * This method creates Workbook and returns object of Byte Array Output Stream
	 */
	public static ByteArrayOutputStream generateBAOS(Map<String, List<List<String>>> sheets) {
		// Passes empty style maps, so every lookup by sheet name yields null and each styling step
		// returns unchanged; setColumnSizes still autosizes every written column.
		return generateBAOS(sheets, new HashMap<String, List<Integer[]>>(), new HashMap<String, List<Integer[]>>(),
				new HashMap<String, List<Object[]>>(), new HashMap<String, List<Object[]>>(), new HashMap<String, List<Integer[]>>(), new HashMap<String, List<Object[]>>());
	}

	public static ByteArrayOutputStream generateBAOS(Map<String, List<List<String>>> sheets, Map<String, List<Integer[]>> merges, Map<String, List<Integer[]>> sizes,
			Map<String, List<Object[]>> alignments, Map<String, List<Object[]>> backgroundColors, Map<String, List<Integer[]>> wraps, Map<String, List<Object[]>> colors) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		WritableWorkbook workBook = null;
		try {
			workBook = Workbook.createWorkbook(outputStream);

			for( Map.Entry<String, List<List<String>>> sheet : sheets.entrySet()){
				log.info("Creating Work Sheet " + sheet.getKey() );
				// Each sheet is created at index 0, so later map entries are placed ahead of
				// earlier ones in the workbook.
				WritableSheet writableSheet = workBook.createSheet(sheet.getKey(), 0);

				// Merges go first and styling goes after writeToSheet, because the styling steps
				// only restyle cells that already exist.
				applySheetMerges(writableSheet, merges.get(sheet.getKey()));
				writeToSheet(writableSheet, sheet.getValue());
				// setColumnSizes walks sheet.getColumns(), which counts only columns that already
				// hold cells, so this call must follow writeToSheet.
				setColumnSizes(writableSheet, sizes.get(sheet.getKey()));
				setAlignments(writableSheet, alignments.get(sheet.getKey()));
				setBackgroundColors(writableSheet, backgroundColors.get(sheet.getKey()));
				setWraps(writableSheet, wraps.get(sheet.getKey()));
				setFontColors(writableSheet,  colors.get(sheet.getKey()));
			}
			
			// write() serialises the workbook into outputStream and close() ends it; on any
			// exception the error is logged and the stream is returned with whatever was written,
			// possibly nothing.
			workBook.write();
			workBook.close();

		} catch (RowsExceededException e) {
			log.error(e, e);
		} catch (WriteException e) {
			log.error(e, e);
		} catch (IOException e) {
			log.error(e, e);
		}

		return outputStream;
	}

	/**
	 * Each entry is {Colour, column, row}. The cell's format is copied rather than changed in
	 * place because formats are shared between cells (writeToSheet gives all integer cells one
	 * format), so editing it directly would recolour every cell using it.
	 */
	private static void setBackgroundColors(WritableSheet sheet, List<Object[]> backgroundColors) throws WriteException {
		if (backgroundColors == null)
			return;
		for (Object[] bgColor : backgroundColors) {
			Colour colour = (Colour) bgColor[0];
			int x = (Integer) bgColor[1];
			int y = (Integer) bgColor[2];
			if (sheet.getCell(x, y) != null) {
				WritableCellFormat format = sheet.getWritableCell(x, y).getCellFormat() != null ? new WritableCellFormat(sheet.getWritableCell(x, y).getCellFormat())
						: new WritableCellFormat();
				format.setBackground(colour);
				sheet.getWritableCell(x, y).setCellFormat(format);
			}
		}
	}
	
	/**
	 * Each entry is {Colour, column, row}; the font is copied from the cell's current format and
	 * only its colour changed, so size and weight are kept.
	 */
	private static void setFontColors(WritableSheet sheet, List<Object[]> colors) throws WriteException {
		if (colors == null)
			return;
		for (Object[] color : colors) {
			Colour colour = (Colour) color[0];
			int x = (Integer) color[1];
			int y = (Integer) color[2];
			if (sheet.getCell(x, y) != null) {
				WritableCellFormat format = sheet.getWritableCell(x, y).getCellFormat() != null ? new WritableCellFormat(sheet.getWritableCell(x, y).getCellFormat())
						: new WritableCellFormat();
				WritableFont font = new WritableFont( format.getFont());
				font.setColour(colour);
				format.setFont(font);
				sheet.getWritableCell(x, y).setCellFormat( format);
			}
		}
	}

	/**
	 * Each entry is {column, row}; wrapping is turned on in a copy of the cell's format, for the
	 * same sharing reason as the background colours.
	 */
	private static void setWraps(WritableSheet sheet, List<Integer[]> wraps) throws WriteException {
		if (wraps == null)
			return;
		for (Integer[] wrap : wraps) {
			int x = wrap[0];
			int y = wrap[1];
			if (sheet.getCell(x, y) != null) {
				WritableCellFormat format = sheet.getWritableCell(x, y).getCellFormat() != null ? new WritableCellFormat(sheet.getWritableCell(x, y).getCellFormat())
						: new WritableCellFormat();
				format.setWrap(true);
				sheet.getWritableCell(x, y).setCellFormat(format);
			}
		}
	}

	/**
	 * Each entry is {Alignment, row, column}: the first number is passed as getCell's second
	 * argument (row) and the second as its first (column).
	 */
	private static void setAlignments(WritableSheet sheet, List<Object[]> alignments) throws WriteException {
		if (alignments == null)
			return;
		for (Object[] alignmentInfo : alignments) {
			Alignment alignment = (Alignment) alignmentInfo[0];
			int x = (Integer) alignmentInfo[1];
			int y = (Integer) alignmentInfo[2];
			if (sheet.getCell(y, x) != null) {
				WritableCellFormat format = sheet.getWritableCell(y, x).getCellFormat() != null ? new WritableCellFormat(sheet.getWritableCell(y, x).getCellFormat())
						: new WritableCellFormat();
				format.setAlignment(alignment);
				sheet.getWritableCell(y, x).setCellFormat(format);
			}
		}
	}

	/**
	 * Each size entry is {column index, width}. For every written column the last matching entry
	 * wins, and columns with no entry are autosized. Example: sizes [{0,20},{0,30}] give column 0
	 * width 30, and every other column is autosized.
	 */
	private static void setColumnSizes(WritableSheet sheet, List<Integer[]> sizes) {
		for (int i = 0; i < sheet.getColumns(); i++) {
			Integer[] columnSize = null;
			for (int j = 0; sizes != null && j < sizes.size(); j++) {
				Integer[] size = sizes.get(j);
				if (i == size[0]) {
					columnSize = size;
				}
			}
			CellView cellView = sheet.getColumnView(i);
			if (columnSize != null) {
				cellView.setSize(columnSize[1]);
			} else {
				cellView.setAutosize(true);
			}
			sheet.setColumnView(i, cellView);
		}
	}

	/**
	 * Each entry is {left column, top row, right column, bottom row}, in the order jxl's
	 * mergeCells takes them.
	 */
	private static void applySheetMerges(WritableSheet sheet, List<Integer[]> merges) throws RowsExceededException, WriteException {
		if (merges == null) {
			return;
		}

		for (Integer[] merge : merges) {
			sheet.mergeCells(merge[0], merge[1], merge[2], merge[3]);
		}

	}

	/**
	 * Sends an already built workbook stream to every address in recipients; address and messaging
	 * errors are logged, not thrown.
	 */
	public static void sendReport(String[] recipients, String fileName, String subject, ByteArrayOutputStream outputStream) {
		try {
			sendByte( fileName, subject, outputStream.toByteArray(), recipients );
		} catch (AddressException e) {
			log.error(e, e);
		} catch (MessagingException e) {
			log.error(e, e);
		}
	}

	/**
	 * Attaches the bytes as one Excel file, adds each recipient as a TO address, and sends through
	 * the host named by the smtp.host system property, falling back to a fixed default host.
	 */
	private static void sendByte( String fileName, String subject, byte[] bytes, String[] recipients) throws AddressException, MessagingException {
		Session session = SendEmail.createSession("mail.smtp.auth");

		List<ByteArrayDataSource> dataSources = new ArrayList<ByteArrayDataSource>();
		List<String> fileNames = new ArrayList<String>();
		fileNames.add(fileName);
		dataSources.add(new ByteArrayDataSource(bytes, "application/vnd.ms-excel"));

		MimeMessage msg = SendEmail.createMessageWithAttachments(dataSources, fileNames, subject, session);

		for (String recipient : recipients) {
			msg.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
		}
		msg.setFrom(new InternetAddress("info@company.example"));

		SendEmail.sendMessage(session, msg, System.getProperty("smtp.host", "smtp.mandrillapp.com"), "reports@company.example", SendEmail.MANDRILL_EMAIL_PASSWORD, "smtp");
	}

	/**
	 * Fills rows from row 0 downward and cells from column 0 rightward, choosing a cell type per
	 * string. A null is written as a Label, a whole number as an integer-formatted Number, another
	 * parseable number as a float-formatted Number, and anything else as text. Both number formats
	 * are left-aligned and shared by every numeric cell of the sheet.
	 */
	public static void writeToSheet(WritableSheet sheet, List<List<String>> rows) throws RowsExceededException, WriteException {

		WritableCellFormat intFormat = new WritableCellFormat(NumberFormats.INTEGER);
		WritableCellFormat doubleFormat = new WritableCellFormat(NumberFormats.FLOAT);
		int rowCount = 0;
		intFormat.setAlignment(Alignment.LEFT);
		doubleFormat.setAlignment(Alignment.LEFT);
		for (List<String> row : rows) {
			int columnCount = 0;
			for (String cell : row) {
				if (cell == null) {
					sheet.addCell(new Label(columnCount, rowCount, cell));
				} else if (isInteger(cell)) {
					// jxl Numbers hold doubles, so longs beyond 2^53 are rounded to the nearest
					// double.
					sheet.addCell(new jxl.write.Number(columnCount, rowCount, Double.parseDouble(cell), intFormat));
				} else if (isDouble(cell)) {
					sheet.addCell(new jxl.write.Number(columnCount, rowCount, Double.parseDouble(cell), doubleFormat));
				} else {
					sheet.addCell(new Label(columnCount, rowCount, cell));
				}
				columnCount++;
			}
			rowCount++;
		}
	}

	/**
	 * True when the string parses as a long and has no leading zero, except "0" itself. Example:
	 * "42" and "-5" give true, "0" gives true, and "042" gives false, so "042" is written as text
	 * and keeps its zero.
	 */
	private static boolean isInteger(String value) {
		boolean isInteger = false;
		try {
			Long.parseLong(value);
			isInteger = true;
		} catch (NumberFormatException e) {

		}
		return isInteger && (!value.startsWith("0") || value.length() == 1);
	}

	/**
	 * Applies the same leading-zero rule to any string Double.parseDouble accepts. So "1.5"
	 * passes, while "0.5" starts with 0 and is longer than one character, and is therefore written
	 * as text.
	 */
	private static boolean isDouble(String value) {
		boolean isInteger = false;
		try {
			Double.parseDouble(value);
			isInteger = true;
		} catch (NumberFormatException e) {

		}
		return isInteger && (!value.startsWith("0") || value.length() == 1);
	}
}

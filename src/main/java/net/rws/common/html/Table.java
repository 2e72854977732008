package net.rws.common.html;

import java.util.List;
import java.util.Map;

/**
 * Lays its elements out row by row in the given number of columns; an element with a colspan takes
 * that many cells, one with a rowspan also takes the cells below it. The element list is live:
 * changes to it change the table.
 */
public class Table extends Element {

	private static final long serialVersionUID = 1L;

	private int columns;

	public Table(List<Element> elements, int columns) {
		setElements(elements);
		this.columns = Math.max(1, columns);
	}

	public int getColumns() {
		return columns;
	}

	@Override
	public String getHtml(String value, Map<?, ?> values) {
		return getHtml(values, java.util.Collections.emptyMap());
	}

	@Override
	public String getHtml(Map<?, ?> values, Map<?, ?> errors) {
		StringBuilder sb = new StringBuilder("<table" + getAttributesHtml() + ">\n<tr>");
		// covered[c] = rows, counting the current one, that column c is still taken by a placed cell.
		int[] covered = new int[columns];
		int column = skipCovered(covered, 0);
		for (Element element : getElements()) {
			if (element == null) {
				continue;
			}
			int cells = Math.min(element.getCellCount(), columns);
			if (cells == 0) {
				sb.append(element.getCell(values, errors));
				continue;
			}
			while (!fits(covered, column, cells)) {
				column = nextRow(sb, covered);
			}
			sb.append(cellWithAlignment(element.getCell(values, errors), element));
			for (int c = column; c < column + cells; c++) {
				covered[c] = Math.max(1, element.getRowspan());
			}
			column = skipCovered(covered, column + cells);
			if (column >= columns) {
				column = nextRow(sb, covered);
			}
		}
		return sb.append("</tr>\n</table>").toString();
	}

	private int nextRow(StringBuilder sb, int[] covered) {
		sb.append("</tr>\n<tr>");
		for (int c = 0; c < columns; c++) {
			if (covered[c] > 0) {
				covered[c]--;
			}
		}
		return skipCovered(covered, 0);
	}

	/** Whether cells columns from column lie within the row and none is taken by a rowspan. */
	private boolean fits(int[] covered, int column, int cells) {
		if (column + cells > columns) {
			return false;
		}
		for (int c = column; c < column + cells; c++) {
			if (covered[c] > 0) {
				return false;
			}
		}
		return true;
	}

	/** The first column from start that no rowspan from a row above takes. */
	private int skipCovered(int[] covered, int start) {
		int column = start;
		while (column < columns && covered[column] > 0) {
			column++;
		}
		return column;
	}

	/** Applies the table's vertical alignment to a cell that has none of its own. */
	private String cellWithAlignment(String cell, Element element) {
		if (getValignment() != null && element.getValignment() == null && cell.startsWith("<td")) {
			return "<td valign=\"" + getValignment() + "\"" + cell.substring(3);
		}
		return cell;
	}
}

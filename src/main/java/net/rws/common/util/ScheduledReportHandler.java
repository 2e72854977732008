package net.rws.common.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.rws.common.data.PersistenceInterface;

import org.hibernate.SQLQuery;
import org.hibernate.transform.ResultTransformer;

/**
 * Runs the sheets of a ScheduledReport.
 */
public class ScheduledReportHandler {

	private static final String START_DATE = "startDate";
	private static final String END_DATE = "endDate";

	/**
	 * Sheet name to rows: the first row holds the column names of the sheet's SQL query, the
	 * others its results as text (dates as yyyy-MM-dd HH:mm:ss, null as ""). A query gets the
	 * parameters it names among :startDate, :endDate and the keys of parameters (which may be
	 * null).
	 */
	public static Map<String, List<List<String>>> getSheets(PersistenceInterface pi, Map<String, String> excelSheets,
			Date startDate, Date endDate, Map<String, Object> parameters) {
		Map<String, List<List<String>>> sheets = new LinkedHashMap<String, List<List<String>>>();
		for (Map.Entry<String, String> sheet : excelSheets.entrySet()) {
			SQLQuery query = pi.getSession().createSQLQuery(sheet.getValue());
			List<String> names = Arrays.asList(query.getNamedParameters());
			if (names.contains(START_DATE)) {
				query.setTimestamp(START_DATE, startDate);
			}
			if (names.contains(END_DATE)) {
				query.setTimestamp(END_DATE, endDate);
			}
			if (parameters != null) {
				for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
					if (names.contains(parameter.getKey())) {
						query.setParameter(parameter.getKey(), parameter.getValue());
					}
				}
			}
			final List<List<String>> rows = new ArrayList<List<String>>();
			query.setResultTransformer(new ResultTransformer() {
				private static final long serialVersionUID = 1L;

				public Object transformTuple(Object[] tuple, String[] aliases) {
					if (rows.isEmpty()) {
						rows.add(Arrays.asList(aliases));
					}
					List<String> row = new ArrayList<String>();
					for (Object value : tuple) {
						row.add(value == null ? "" : value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
								.format((Date) value) : String.valueOf(value));
					}
					return row;
				}

				@SuppressWarnings("rawtypes")
				public List transformList(List collection) {
					return collection;
				}
			});
			@SuppressWarnings("unchecked")
			List<List<String>> results = query.list();
			rows.addAll(results);
			sheets.put(sheet.getKey(), rows);
		}
		return sheets;
	}
}

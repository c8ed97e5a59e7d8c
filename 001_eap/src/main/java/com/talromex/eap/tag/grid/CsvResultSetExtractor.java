/*
 * Streams a JDBC result set into the HTTP response as a CSV download and returns nothing.
 * extractData reads the column labels from the metadata, writes a byte order mark and a header
 * line, then maps each row through the inherited row mapper and writes one line per row, with
 * toText turning each value into text and writeLine quoting fields. An IOException is handed to
 * the request context's response instead of being thrown, and the servlet stream is closed in
 * every case.
 */
package com.talromex.eap.tag.grid;

import com.talromex.eap.web.RequestContext;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;

/**
 * Writes the exported rows to the HTTP response as "reportid".csv: a header line of the column
 * labels, then one line per row. UTF-8 with a byte order mark, so spreadsheet programs read
 * Chinese text correctly.
 */
public class CsvResultSetExtractor<T> extends AbstractResultSetExtractor<T> {

	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	public CsvResultSetExtractor(RequestContext context, RowMapper<Map<String, Object>> rowMapper) {
		super(context, rowMapper);
	}

	/**
	 * A value is found only when the row mapper keys its map by the same column label; otherwise
	 * row.get gives null and the field is written empty.
	 */
	public T extractData(ResultSet rs) throws SQLException, DataAccessException {
		ResultSetMetaData meta = rs.getMetaData();
		List<String> columns = new ArrayList<String>();
		for (int i = 1; i <= meta.getColumnCount(); i++)
			columns.add(meta.getColumnLabel(i));

		HttpServletResponse resp = context.getHttpResponse();
		OutputStream os = null;
		try {
			String reportId = (String) context.getParameter("reportid");
			resp.setContentType("text/csv;charset=UTF-8");
			// The filename is the reportid parameter as given; a missing one is appended as
			// "null", giving null.csv.
			resp.setHeader("Content-Disposition", new StringBuilder("attachment; success=true; filename=").append(reportId).append(".csv").toString());
			os = resp.getOutputStream();
			Writer writer = new OutputStreamWriter(os, "UTF-8");
			// The single character U+FEFF becomes three UTF-8 bytes ahead of the header line.
			writer.write('\uFEFF');
			writeLine(writer, columns);

			// A new format for each call, so no format is shared between requests.
			SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
			List<String> values = new ArrayList<String>(columns.size());
			int rowNum = 0;
			while (rs.next()) {
				Map<String, Object> row = rowMapper.mapRow(rs, rowNum++);
				values.clear();
				for (String column : columns)
					values.add(toText(row.get(column), dateFormat));
				writeLine(writer, values);
			}
			// The writer buffers, and only the underlying stream is closed below, so without this
			// flush the last lines could be lost.
			writer.flush();
		} catch (IOException e) {
			// SQLException is not caught here and reaches the caller; only write failures are
			// recorded on the response.
			context.getResponse().setError(e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					//closeQuietly
				}
			}
		}
		return null;
	}

	private static String toText(Object value, SimpleDateFormat dateFormat) {
		if (value == null)
			return "";
		if (value instanceof Date)
			return dateFormat.format((Date) value);
		return value.toString();
	}

	/**
	 * Writes the fields separated by commas; a field holding a comma, quote or line break is
	 * quoted, with its quotes doubled.
	 */
	private static void writeLine(Writer writer, List<String> fields) throws IOException {
		for (int i = 0; i < fields.size(); i++) {
			if (i > 0)
				writer.write(',');
			String field = fields.get(i);
			// For example a"b,c is written as "a""b,c"; a field with none of these characters goes
			// out unchanged.
			if (field.indexOf(',') >= 0 || field.indexOf('"') >= 0 || field.indexOf('\n') >= 0 || field.indexOf('\r') >= 0)
				writer.write('"' + field.replace("\"", "\"\"") + '"');
			else
				writer.write(field);
		}
		// Every line, the header included, ends with CR LF.
		writer.write("\r\n");
	}
}

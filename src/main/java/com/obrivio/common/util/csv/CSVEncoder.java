package com.obrivio.common.util.csv;

import com.obrivio.common.exception.CommonException;

import java.io.IOException;
import java.io.PrintWriter;

/**Writes rows of data as CSV lines
*/
public final class CSVEncoder {

	/**
	 * Source of the exported rows.
	 */
	public interface DataModel {

		public Object get(int column, int row) throws CommonException;

		public int getColumnCount() throws CommonException;

		public String getColumnName(int column) throws CommonException;

		/**
		 * Rows to write between flushes; 0 or less flushes only at the end.
		 */
		public int getFlushCount() throws CommonException;

		public int getRowCount() throws CommonException;

		public boolean needHeader() throws CommonException;
	}

	private CSVEncoder() {
	}

	/**
	 * Writes the column names first if the model needs a header, then a line for each row. The
	 * writer is flushed at the end but not closed.
	 * @throws IOException if the writer reports an error
	 */
	public static void export(DataModel data, PrintWriter writer) throws IOException, CommonException {
		// The column count is read once and used for the header and for every row.
		int columns = data.getColumnCount();
		if(data.needHeader()) {
			// Column names go through the same quoting as values.
			for(int k = 0; k < columns; k++) print(writer, k, data.getColumnName(k));
			writer.println();
		}
		int flushCount = data.getFlushCount();
		for(int i = 0, rows = data.getRowCount(); i < rows; i++) {
			for(int k = 0; k < columns; k++) print(writer, k, data.get(k, i));
			writer.println();
			// Example: with a flush count of 100, the writer is flushed after rows 100, 200 and so
			// on.
			if(flushCount > 0 && (i + 1) % flushCount == 0) writer.flush();
		}
		writer.flush();
		// PrintWriter keeps its IOExceptions to itself, so checkError is the only way to find out
		// the write failed.
		if(writer.checkError()) throw new IOException("Error writing CSV data.");
	}

	/**
	 * A null value is an empty token; a value holding a comma, a double quote or a line break is
	 * put in double quotes with its quotes doubled.
	 */
	private static void print(PrintWriter writer, int column, Object value) {
		// The separator is written before the null check, so a null value still keeps its column.
		if(column > 0) writer.print(',');
		if(value == null) return;
		String token = value.toString();
		// A carriage return or newline also needs quotes, or the token would split the record when
		// the line is read back.
		if(token.indexOf(',') >= 0 || token.indexOf('"') >= 0 || token.indexOf('\n') >= 0 || token.indexOf('\r') >= 0) {
			token = "\"" + token.replace("\"", "\"\"") + "\"";
		}
		writer.print(token);
	}
}

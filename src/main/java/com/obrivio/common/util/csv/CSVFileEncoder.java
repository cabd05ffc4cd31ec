/*
 * Converts beans, collection elements or rows from an ExportIterator into string arrays in the
 * column order from FILE_FORMAT. It buffers those arrays in the inner DataModel and then hands the
 * model to CSVEncoder.export, which writes them. Every PrintWriter-based export first resets
 * EncoderState and the buffered rows, so the state describes only the latest call. setProperties
 * must supply the format before exporting. haltProcess decides whether a failing object stops the
 * export or is recorded as an ExportError while the remaining objects continue.
 */
package com.obrivio.common.util.csv;

import com.obrivio.common.exception.CommonException;
import com.obrivio.common.exception.SystemException;
import com.obrivio.common.util.csv.iterator.ExportIterator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.ConvertUtils;

public class CSVFileEncoder {
	
	/**Set 'haltOnAnyException' property to <code>true</code> if 
	 * any exception during running of <code>export(...)</code> method
	 * should halt execution.
	 */
	public static final String HALT_PROCESS = "haltOnAnyException";
	
	/**Set this property to define order of data columns.
	 */
	public static final String FILE_FORMAT = "fileFormat";
	
	/**Flag that set what to do on error during export process.
	 * <br><code>true</code> - halt on any error (default). 
	 * */
	protected boolean haltProcess = true;
	
	String[] format = null;
	
	Properties properties;
	
	protected EncoderState state = new EncoderState();
	
	/**
	 * Rows buffered by the current export, written out in one CSVEncoder.export call at the end.
	 */
	protected DataModel data = new DataModel();
	
	public CSVFileEncoder() {
		properties = new Properties();
	}
	
	public CSVFileEncoder(Properties properties) {
		setProperties(properties);
	}
	
	/**
	 * The writer is opened in try-with-resources, so the file is closed even when the export
	 * throws.
	 */
	public void export(File file, Object[] objects) throws CommonException {
		try(PrintWriter writer = new PrintWriter(new FileWriter(file))){
			export(writer, objects);
		} catch(IOException ioe){
			throw new SystemException(ioe, "Error exporting data.");
		}
	}
	
	public void export(File file, ExportIterator iterator) throws CommonException {
		try(PrintWriter writer = new PrintWriter(new FileWriter(file))){
			export(writer, iterator);
		} catch(IOException ioe){
			throw new SystemException(ioe, "Error exporting data.");
		}
	}
	
	public void export(File file, ExportIterator iterator, Class beanClass) throws CommonException {
		try(PrintWriter writer = new PrintWriter(new FileWriter(file))){
			export(writer, iterator, beanClass);
		} catch(IOException ioe){
			throw new SystemException(ioe, "Error exporting data.");
		}
	}
	
	/**
	 * The stream is wrapped in a new PrintWriter that this class does not close, so closing the
	 * stream is left to the caller.
	 */
	public void export(OutputStream os, Object[] objects) throws CommonException {
		export(new PrintWriter(os), objects);
	}

	public void export(OutputStream os, Collection objects) throws CommonException {
		export(new PrintWriter(os), objects);
	}
	
	public void export(OutputStream os, ExportIterator iterator) throws CommonException {
		export(new PrintWriter(os), iterator);
	}
	
	public void export(OutputStream os, ExportIterator iterator, Class beanClass) throws CommonException {
		export(new PrintWriter(os), iterator, beanClass);
	}

	public void export(PrintWriter writer, Object[] objects) throws CommonException {
		state.init();
		data.init();
		// Null or empty input returns before the format check and writes nothing.
		if(objects == null || objects.length == 0) return;
		if(format == null) throw new SystemException("Format is undefined");
		String[] tokens = null;
		int i = 0;
		int l = objects.length;
		for(i = 0; i < l; i++){
			try{
				tokens = objectToTokens(objects[i]);
				data.addObject(tokens);
				state.objectExported();	
			} catch(Exception e){
				if(haltProcess){
					state.interrupt();
					// Unlike the other export variants, halting here only breaks the loop, so the
					// rows converted before the failure are still written below.
					break;
				} else state.failedToExportObject(i+1, e);
			}
		}
		//format tokens
		try{
			CSVEncoder.export(data, writer);
		} catch(IOException ioe){
			throw new SystemException(ioe, "Error exporting data.");
		}
	}

	public void export(PrintWriter writer, Collection objects) throws CommonException {
		state.init();
		data.init();
		if(objects == null || objects.size() == 0) return;
		if(format == null) throw new SystemException("Format is undefined");
		String[] tokens = null;
		int i = 0;
		Iterator iter = objects.iterator();
		while(iter.hasNext()){
			try{
				tokens = objectToTokens(iter.next());
				data.addObject(tokens);
				state.objectExported();	
			} catch(Exception e){
				if(haltProcess){
					state.interrupt();
					// Halting throws before CSVEncoder.export runs, so nothing is written for this
					// call.
					throw new SystemException(e);
				} else state.failedToExportObject(i+1, e);
			}
			// i counts every element, failed or not, so error numbers are 1-based positions in the
			// collection.
			i++;
		}
		//format tokens
		try{
			CSVEncoder.export(data, writer);
		} catch(IOException ioe){
			throw new SystemException(ioe, "Error exporting data.");
		}
	}
	
	public void export(PrintWriter writer, ExportIterator iterator) throws CommonException {
		state.init();
		data.init();
		if(iterator == null) return;
		if(format == null) throw new SystemException("Format is undefined");
		// A null from next() ends the loop, including on the very first call, which then writes no
		// rows.
		Map row = iterator.next();
		String[] tokens = null;
        int i = 0;
		while(row != null){
			try{
				tokens = mapToTokens(row);
				data.addObject(tokens);
				state.objectExported();	
			} catch(Exception e){
				if(haltProcess){
					state.interrupt();
					throw new SystemException(e);
				} else state.failedToExportObject(i+1, e);
			}
			row = iterator.next();
			i++;
		}
		//format tokens
		try{
			CSVEncoder.export(data, writer);
		} catch(IOException ioe){
			throw new SystemException(ioe, "Error exporting data.");
		}
	}
	
	public void export(PrintWriter writer, ExportIterator iterator, Class beanClass) throws CommonException {
		state.init();
		data.init();
		if(iterator == null) return;
		if(format == null) throw new SystemException("Format is undefined");
		
		int i = 0;
		Object row ;
		while((row = iterator.next(beanClass)) != null){
			try{
				String[] tokens = objectToTokens(row);
				data.addObject(tokens);
				state.objectExported();
				// i counts only successful rows, so an error number is the count of successes so
				// far plus one. For example, if rows 2 and 3 both fail after row 1 succeeds, both
				// are numbered 2.
				i++;
			} catch(Exception e){
				if(haltProcess){
					state.interrupt();
					throw new SystemException(e);
				} else state.failedToExportObject(i+1, e);
			}
		}
		
		//format tokens
		try{
			CSVEncoder.export(data, writer);
		} catch(IOException ioe){
			throw new SystemException(ioe, "Error exporting data.");
		}
	}
	
	public void setProperties(Properties properties) {
		this.properties = properties;
		String str = properties.getProperty(HALT_PROCESS);
		// Parsed with Boolean.valueOf, so "TRUE" halts and "yes" or a missing value does not.
		haltProcess = (str!= null && Boolean.valueOf(str).booleanValue());
		// FILE_FORMAT must be present, as a null string makes the StringTokenizer constructor
		// throw.
		StringTokenizer st = new StringTokenizer(properties.getProperty(FILE_FORMAT), ",; ");
		format = new String[st.countTokens()];
		int i= 0;
		while(st.hasMoreTokens()) {
			format[i] = st.nextToken();
			i++;
		}
	}
	
	public EncoderState getState() {
		return state;
	}
	
	/**
	 * Reads each format property through BeanUtils.getProperty, which yields the value as a
	 * String. Each reflection failure is wrapped together with the property name.
	 */
	protected String[] objectToTokens(Object object) throws CommonException {
		String[] list = new String[format.length];
		for(int i = 0, l = format.length; i < l; i++){
			try{ 
				list[i] = BeanUtils.getProperty(object, format[i]);
			}catch(IllegalAccessException iae) {
				throw new SystemException(iae, "Failed to get bean's properties, access error on property '" + format[i] + "'.");
			} catch(InvocationTargetException ite) {
                throw new SystemException(ite, "Failed to get bean's properties, invocation error on property '" + format[i] + "'.");
            } catch(NoSuchMethodException nsme) {
                throw new SystemException(nsme, "Failed to get bean's properties, no property '" + format[i] + "' specified.");
            }
		}
		return list;
	}

	/**
	 * Looks up each format name as a map key, so extra keys in the map are ignored.
	 */
	protected String[] mapToTokens(Map map) throws CommonException {
		String[] list = new String[format.length];
		for(int i = 0, l = format.length; i < l; i++){
			 list[i] = ConvertUtils.convert(map.get(format[i]));
		}
		return list;
	}
	
	/**
	 * Row storage that CSVEncoder reads from. Each row is the token array produced for one object.
	 */
	public class DataModel implements CSVEncoder.DataModel{
		
		private ArrayList lines = new ArrayList();
		
		protected void init(){
			lines = new ArrayList();
		}
		
		protected void addObject(String[] tokens) {
			lines.add(tokens);
		}
		
		/* (non-Javadoc)
		 * @see com.obrivio.common.util.csv.CSVEncoder.DataModel#get(int, int)
		 */
		public Object get(int column, int row) throws CommonException {
			// Only the upper bound is checked here. A negative row index fails inside
			// ArrayList.get.
			if(row >= lines.size()) throw new IndexOutOfBoundsException("Row number (" + row + ") is out of range");
			String[] tokens = ((String[]) lines.get(row));
			if(tokens == null || tokens.length <= column) throw new IndexOutOfBoundsException("Column number (" + column + " is out of range");
			return tokens[column];
		}
		/* (non-Javadoc)
		 * @see com.obrivio.common.util.csv.CSVEncoder.DataModel#getColumnCount()
		 */
		public int getColumnCount() throws CommonException {
			// Returns -1 when no format has been set.
			if(format != null) return format.length;
			return -1;
		}
		/* (non-Javadoc)
		 * @see com.obrivio.common.util.csv.CSVEncoder.DataModel#getColumnName(int)
		 */
		public String getColumnName(int column) throws CommonException {
			if(format != null) return format[column];
			return null;
		}
		/* (non-Javadoc)
		 * @see com.obrivio.common.util.csv.CSVEncoder.DataModel#getFlushCount()
		 */
		public int getFlushCount() throws CommonException {
			// Always returns -1.
			return -1;
		}
		/* (non-Javadoc)
		 * @see com.obrivio.common.util.csv.CSVEncoder.DataModel#getRowCount()
		 */
		public int getRowCount() throws CommonException {
			if(lines != null) return lines.size();
			return 0;
		}
		/* (non-Javadoc)
		 * @see com.obrivio.common.util.csv.CSVEncoder.DataModel#needHeader()
		 */
		public boolean needHeader() throws CommonException {
			// Always returns false.
			return false;
		}
	}
	
	/**
	 * The wrapped exception is kept in a plain field and is not set as the Throwable cause.
	 */
	public static class ExportError extends Exception{
		
		int objectNumber;
		
		Exception exception;
		
		protected ExportError(int number, Exception e){
			objectNumber = number;
			exception = e;
		}

		public String getMessage() {
			StringBuffer sb = new StringBuffer("Failed to export object ");
			// A negative number is left out of the message. For example, number 3 with the message
			// "x" gives "Failed to export object 3 due to error: x".
			if(objectNumber >= 0) sb.append(objectNumber).append(" ");
			sb.append("due to error: " + (exception != null ? exception.getMessage() : "unknown"));
			return sb.toString();
		}
	}
	
	/**
	 * state stays OK while every object converts. It becomes INTERRUPTED when haltProcess stops
	 * the export, and ERROR once any failure is recorded without halting.
	 */
	public class EncoderState {
		
		public static final int OK = 0;
		public static final int INTERRUPTED = 1;
		public static final int ERROR = 2;
		
		private int state = OK;
		
		/**
		 * Counts objects converted into rows, not lines actually written.
		 */
		private int objectsExported = 0;
		
		private ArrayList errors = null;
		
		protected void init() {
			state = OK;
 			objectsExported = 0;
 			errors = null;
		}
		
		protected void objectExported(){
			objectsExported++;
		}
		
		protected void failedToExportObject(int number, Exception e){
			if(errors == null) errors = new ArrayList();
			errors.add(new ExportError(number, e));
			state = ERROR;
		}
		
		protected void interrupt(){
			state = INTERRUPTED;
		}
		
		public int getState(){
			return state;
		}
		
		public boolean isOK(){
			return (state == OK);
		}
		
		public int objectsExported(){
			return objectsExported;
		}
		
		public ExportError[] getErrors(){
			if(errors == null) return new ExportError[0];
			// Returns an empty array, not null, when no errors were recorded.
			return (ExportError[]) errors.toArray(new ExportError[errors.size()]);
        }
	}
}

/*
 * Reads CSV text line by line and turns each data line into a bean, filling either new beans or a
 * caller-supplied array in order. setProperties must run first, directly or through a constructor,
 * because it derives the error-handling flags, the column-to-property order and the per-column
 * defaults that later calls rely on. readFile skips blank lines and lines starting with "*---",
 * then passes each remaining line to readLine. readLine splits the line, optionally runs validate
 * on the tokens, and then populates the bean. DecoderState holds the counters and collected
 * errors, and each readFile call resets them.
 */
package com.obrivio.common.util.csv;

import com.obrivio.common.exception.CommonException;
import com.obrivio.common.exception.SystemException;
import com.obrivio.common.exception.ValidationError;
import com.obrivio.common.util.helper.BeanHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class CSVFileDecoder {

	/**
	 * Name of property, which defines what class should an encoded bean has.
	 * If specified then bean constructor without arguments will be used to 
	 * instantiate a bean.
	 * */
	public static final String BEAN_CLASS = "bean_class_name";

	/**
	 * Formata description string
	 * */
	public static final String FILE_FORMAT = "file_format";

	/**
	 * Action to perform if data doesn't correspond to the format
	 * */
	public static final String VALIDATION_FALL_REPLY = "validationFallReply";

	/**
	 * Default values
	 * */
	public static final String DEFAULTS = "defaultValues";

	/**
	 * Add additanal flags to validation fail replay
	 * */
	public interface Replies {
		/*
		 * Halt process and throw exception
		 */
		public static final String HALT_PROCESS = "Halt process and throw exception";
		/**
		 * Skip any invalid line
		 */
		public static final String SKIP = "Skip any invalid line";
		/**
		 * Use default value if specified and halt on any validation error
		 */
		public static final String USE_DEFAULT_OR_HALT = "Use default or halt and throw exception";
		/**
		 * Use default value if specified and skip line on any validation error
		 */
		public static final String USE_DEFAULT_OR_SKIP = "Use default or halt and skip line";
		/**
		 * Use default value on empty token, halt on other errors
		 */
		public static final String USE_DEFAULT_ON_EMPTY_OR_HALT = "Use default on empty token else halt";
		/**
		 * Use default value on empty token, skip line on other errors
		 */
		public static final String USE_DEFAULT_ON_EMPTY_OR_SKIP = "Use default on empty token else skip line";
	}
	
	/**Flag shows which validation type will be performed
	 * If true then decoder will add the validation to the process of data decoding
	 * If false then validation will not be performed
	 * <br>Valid values:
	 * <br>true - validate
	 * <br>false (by default) - don't validate
	 * */
	protected boolean doValidate = false;

	/**
	 * Derived in setProperties from VALIDATION_FALL_REPLY. When that property is absent,
	 * useDefault ends up true, useOnEmpty false and lineHalt false.
	 */
	protected boolean useDefault = true;
	protected boolean useOnEmpty = true;
	protected boolean lineHalt = false;

	/**Map of validation rules, defined explicitly
	* Must be set when validation is enabled, otherwise validation fails*/
	protected Map validationRules = null;

	Properties properties;

	/**
	 * Property names in column order: token i of a line is written to property format[i].
	 */
	String[] format = null;
	/**
	 * Default values aligned with format by index. Stays null when the DEFAULTS property is
	 * missing or empty.
	 */
	String[] defaults = null;

	protected DecoderState state = new DecoderState();

	public CSVFileDecoder() {
		properties = new Properties();
	}

	public CSVFileDecoder(boolean doValidate) {
		this();
		this.doValidate = doValidate;
	}

	public CSVFileDecoder(Properties properties) throws CommonException {
		setProperties(properties);
	}

	public CSVFileDecoder(Properties properties, boolean doValidate) throws CommonException {
		this(properties);
		this.doValidate = doValidate;
	}

	public void setProperties(Properties properties) throws CommonException {
		this.properties = properties;
		String str = properties.getProperty(VALIDATION_FALL_REPLY);
		// Defaults are allowed by every reply value except HALT_PROCESS and SKIP, and also by an
		// unrecognised or missing value.
		useDefault = !Replies.HALT_PROCESS.equals(str) && !Replies.SKIP.equals(str);
		useOnEmpty = useDefault && (Replies.USE_DEFAULT_ON_EMPTY_OR_SKIP.equals(str) || Replies.USE_DEFAULT_ON_EMPTY_OR_HALT.equals(str));
		// lineHalt makes readFile rethrow a ValidationError instead of recording it and moving on
		// to the next line.
		lineHalt = Replies.HALT_PROCESS.equals(str) || Replies.USE_DEFAULT_OR_HALT.equals(str) || Replies.USE_DEFAULT_ON_EMPTY_OR_HALT.equals(str); 
		// FILE_FORMAT must be present, because a null string makes the StringTokenizer constructor
		// throw. For example, "name; age,city" gives {"name","age","city"}.
		StringTokenizer st = new StringTokenizer(properties.getProperty(FILE_FORMAT), ",; ");
		format = new String[st.countTokens()];
		int i= 0;
		while(st.hasMoreTokens()) {
			format[i] = st.nextToken();
			i++;
		}
		String def = properties.getProperty(DEFAULTS);
		if(def != null && def.length() > 0){
			defaults = CSVDecoder.splitCSVString(def);
		}
	}

	/**Enable or disable validation
	*/
	public void doValidate(boolean doValidate) {
		this.doValidate = doValidate;
	}

	/** Set validation rules to use for current validation
	*/
	public void setValidationRules(Map rules) {
		validationRules = rules;
	}

	public Object[] readFile(Reader reader) throws CommonException {
		return readFile(reader, null);
	}

 	public Object[] readFile(File file) throws CommonException {
 		try {
 			return readFile(new FileReader(file), null);
		} catch (FileNotFoundException fnfe) {
			throw new SystemException(fnfe, "Error importing data, file not found.");
		}
 	}

	public Object[] readFile(File file, Object[] objects) throws CommonException {
 		try {
 			return readFile(new FileReader(file), objects); 			
		} catch (FileNotFoundException fnfe) {
			throw new SystemException(fnfe, "Error importing data, file not found.");
		}
 	}

 	/**
 	 * With objects == null, a new bean is created for each data line and the beans are returned as
 	 * a new array. Otherwise the beans in objects are populated in order and the same array is
 	 * returned.
 	 */
 	public Object[] readFile(Reader reader, Object[] objects) throws CommonException {
 		ArrayList result = null;
 		if(objects == null) result = new ArrayList();
 		state.init();
		BufferedReader csvReader = null;
 		if(reader instanceof BufferedReader) csvReader = (BufferedReader) reader;
 		else csvReader = new BufferedReader(reader);
 		String line = null;
 		Object object = null;
 		try {
	 		while( (line=csvReader.readLine()) != null) {
	 			if(line.trim().startsWith("*---") || line.trim().length() < 1) {
	 				continue;
	 			}
	 			if(objects != null) {
	 				// The counter has not been incremented yet, so the first data line uses
	 				// objects[0]. Reading stops silently once the data lines outnumber the
	 				// supplied beans.
	 				if(objects.length > state.getLinesRead()) object = objects[state.getLinesRead()];
	 				else break;
	 			} else object = null;
	 			// The counter is incremented before parsing, so the number set on an error is
	 			// 1-based and counts only data lines. For example, the third non-blank, non-"*---"
	 			// line is number 3.
	 			state.lineRead();
	 			try{
	 				object = readLine(line, object);
		 			if(doValidate) state.lineValidated();
			 	} catch(ValidationError error) {
			 		error.setNumber(state.getLinesRead());
			 		// In the halt modes the error leaves readFile, and the finally block still
			 		// closes the reader.
			 		if(lineHalt) throw error;
			 		state.invalidLine(error);
	 			}
	 			// When readLine throws in new-bean mode, object keeps the null set above, so a
	 			// rejected line adds nothing. A supplied bean stays untouched because validation
	 			// runs before population.
	 			if(objects == null && object != null) result.add(object);
	 		}
	 	} catch(IOException ioe) {
	 		throw new SystemException(ioe, "Error reading imported data.");
	 	} finally {
	 		// The reader is closed here even when the caller supplied it.
	 		if(csvReader != null) {
	 			try{
		 			csvReader.close();
		 		} catch(Exception e){}
		 	}
		}
		if(objects != null) return objects;
		return result.toArray();
	}

	/**
	 * Validation runs on the tokens before beanPopulate, so a rejected line never changes the
	 * bean. The raw line is attached to the error so it can be reported.
	 */
	public Object readLine(String line, Object object) throws CommonException {
		if( object == null){
			String typeName = properties.getProperty(BEAN_CLASS);
			Class type = BeanHelper.beanClass(typeName);
			if( type != null) {
				try{
					object = type.newInstance();
				} catch(IllegalAccessException iae) {
					throw new SystemException(iae, "Failed to instantiate bean, access error.");
				} catch(InstantiationException ie) {
					throw new SystemException(ie, "Failed to instantiate bean.");
				}
			}
		}
		// Reached when no bean was passed in and BEAN_CLASS did not resolve to a class.
		if( object == null ) throw new SystemException("Failed to instantiate bean.");

 		String[] lineTokens = CSVDecoder.splitCSVString(line);
 		if(doValidate)	{
	 		try{
		 		validate(lineTokens);
			} catch(ValidationError ve) {
				ve.setLine(line);
				throw ve;
			}
		}
		if(lineTokens != null) BeanHelper.beanPopulate(object, lineTokens, format);
		return object;
	}

	public Object readLine(String line) throws CommonException {
		return readLine(line, null);
	}

	public DecoderState getState() {
		return state;
	}

	/**
	 * Checks columns up to the shorter of the token count and the format length. Each rule string
	 * has the form "name" or "name:key=value,...". On failure, a default may be validated and
	 * written back into values, and readLine then populates the bean from those values.
	 */
	protected void validate(String[] values) throws CommonException {
		if(validationRules == null) throw new SystemException("Validation rules haven't been defined.");
		int l = values.length;
		int l2 = format.length;
		for(int i = 0; i < l && i < l2; i++) {
			String[] tests = (String[])validationRules.get(format[i]);
			if(tests == null) continue;
			int l3 = tests.length;
			for(int k = 0; k < l3; k++) {
				String test = test(tests[k]);
				TokenValidator validator = TokenValidatorUtils.lookup(test);
				// Thrown when no validator is registered under the test name.
				if(validator == null) throw new ValidationError(1, test);
				try {
					try {
						validator.validate(test, values[i], parameters(tests[k]));
					} catch (ValidationError ex) {
						// Rethrows when defaults are off, when the token is non-empty in an
						// on-empty mode, or when the column has no default. For example, under
						// USE_DEFAULT_ON_EMPTY_OR_SKIP with token "" and default "0", the rule is
						// retried on "0" and the token becomes "0".
						if( (!useDefault || ((values[i] != null && values[i].length() > 0) && useOnEmpty)) || (defaults == null || defaults.length <= i) ) {
							throw ex;
						}
						validator.validate(test, defaults[i], parameters(tests[k]));
						values[i] = defaults[i];
					}
				} catch (ValidationError ex) {
					// Tags both the original failure and a failed default with the property name
					// and the 1-based column number.
					ex.setPropertyName(format[i]);
					ex.setTokenNumber(i + 1);
					throw ex;
				}
			}
		}
	}

	/**
	 * Returns the trimmed text before the first colon, for example "range" from
	 * "range:min=1,max=9". A string without a colon is returned unchanged and untrimmed.
	 */
	protected String test(String full) {
		if(full.indexOf(':') >= 0) return full.trim().substring(0, full.trim().indexOf(':'));
		return full;
	}

	/**
	 * Parses the text after the colon into key/value pairs, for example {min=1,max=9}. Without a
	 * colon, indexOf gives -1, so the whole string is parsed. A piece with no '=' makes substring
	 * throw, and null is returned.
	 */
	protected Properties parameters(String full) {
		try {
			String params = full.trim().substring(full.trim().indexOf(':')+1);
			StringTokenizer st = new StringTokenizer(params, ",; ");
			Properties p = new Properties();
			while(st.hasMoreTokens()) {
				String param = st.nextToken();
				p.setProperty(param.substring(0, param.indexOf('=')), param.substring(param.indexOf("=") + 1));
			}
			return p;
		} catch(Exception ex) {
			return null;
		}
	}

	/**
	 * Per-read counters. getInvalidLines returns an empty array, not null, when nothing failed.
	 */
	public class DecoderState {

		private int linesRead = 0;
		private int linesValidated = 0;

		private ArrayList invalidLines = null;

		protected void init() {
			linesRead = 0;
			linesValidated = 0;
 			invalidLines = null;
		}

		protected void lineRead() {
			linesRead++;
		}

		protected void lineValidated() {
			linesValidated++;
		}

		protected void invalidLine(ValidationError error) {
			if(invalidLines == null) invalidLines = new ArrayList();
			invalidLines.add(error);
		}

		public ValidationError[] getInvalidLines() {
			if(invalidLines == null) return new ValidationError[0];
			return (ValidationError[]) invalidLines.toArray(new ValidationError[invalidLines.size()]);
		}

		public int getLinesRead() {
			return linesRead;
		}

		public int getLinesValidated() {
			return linesValidated;
		}
	}
}

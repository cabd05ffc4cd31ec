package com.obrivio.common.util.csv.example;

import com.obrivio.common.exception.CommonException;
import com.obrivio.common.exception.ValidationError;
import com.obrivio.common.util.csv.CSVFileDecoder;
import com.obrivio.common.util.csv.CSVFileEncoder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Example: reads the CSV file named by the one argument into Person beans, checking the birth
 * date and the code; an empty birth date takes the default, other invalid lines are skipped and
 * printed to standard error. The beans read are written as CSV to standard output.
 */
public class CSVExample {

	public static void main(String[] args) throws CommonException {
		Properties in = new Properties();
		in.setProperty(CSVFileDecoder.BEAN_CLASS, Person.class.getName());
		in.setProperty(CSVFileDecoder.FILE_FORMAT, "id, name, birth, code");
		// An empty birth date takes the default; every other failing line is skipped and recorded.
		in.setProperty(CSVFileDecoder.VALIDATION_FALL_REPLY, CSVFileDecoder.Replies.USE_DEFAULT_ON_EMPTY_OR_SKIP);
		// Defaults are given by column position; only the birth date has one.
		in.setProperty(CSVFileDecoder.DEFAULTS, ",,1970-01-01,");
		Map rules = new HashMap();
		rules.put("birth", new String[] {"date:format=yyyy-MM-dd"});
		rules.put("code", new String[] {"mask:format=[A-Z]{3}"});

		CSVFileDecoder decoder = new CSVFileDecoder(in, true);
		decoder.setValidationRules(rules);
		// The file name is args[0], so running with no argument throws.
		Object[] people = decoder.readFile(new File(args[0]));
		ValidationError[] invalid = decoder.getState().getInvalidLines();
		for(int i = 0; i < invalid.length; i++) System.err.println(invalid[i].getMessage());

		Properties out = new Properties();
		out.setProperty(CSVFileEncoder.FILE_FORMAT, "id, name, birth, code");
		// Uses the same format as the input, so the output can be read back by this example.
		new CSVFileEncoder(out).export(System.out, people);
	}
}

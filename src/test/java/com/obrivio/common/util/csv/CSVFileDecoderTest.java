/*
 * Tests CSVFileDecoder on Person beans. They cover reading from a reader or a file, filling beans
 * the caller supplies, and how each validation fall reply handles failing lines. They also check
 * the state counters and the errors for a rule that has no validator or for missing rules, and
 * they test MaskValidator directly. Every case builds its decoder with decoder(reply), so all
 * share one format and one set of defaults. outcome turns a validated run into a short string such
 * as "ids 1 3; invalid 2 4".
 */
package com.obrivio.common.util.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obrivio.common.exception.SystemException;
import com.obrivio.common.exception.ValidationError;
import com.obrivio.common.util.csv.example.Person;
import com.obrivio.common.util.csv.validators.MaskValidator;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class CSVFileDecoderTest {

	/**
	 * The tests expect two beans from these four lines, so the line that starts with "*---" and
	 * the whitespace-only line give no bean. The second line checks a quoted token that holds a
	 * comma and doubled quotes.
	 */
	static final String DATA = "*--- id, name, birth, code\n"
			+ "1,\"Smith, \"\"J\"\"\",1990-01-01,ABC\n"
			+ "   \n"
			+ "2,Ann,,\n";

	static final String VALIDATED = "1,A,1990-01-01,ABC\n"
			+ "2,B,1990-13-01,ABC\n"
			+ "3,C,,ABC\n"
			+ "4,D,1990-01-01,abc\n";

	static CSVFileDecoder decoder(String reply) throws Exception {
		Properties p = new Properties();
		p.setProperty(CSVFileDecoder.BEAN_CLASS, Person.class.getName());
		// The names are split by a comma, a semicolon and a space, and the tests expect the four
		// names to map to the columns in order.
		p.setProperty(CSVFileDecoder.FILE_FORMAT, "id, name;birth code");
		if(reply != null) p.setProperty(CSVFileDecoder.VALIDATION_FALL_REPLY, reply);
		// Defaults are positional and only the third one (birth) is non-empty, so a failing code
		// has no usable default.
		p.setProperty(CSVFileDecoder.DEFAULTS, ",,1970-01-01,");
		return new CSVFileDecoder(p);
	}

	@Test
	public void readsBeansFromReaderAndFile() throws Exception {
		File file = File.createTempFile("decoder", ".csv");
		file.deleteOnExit();
		FileWriter w = new FileWriter(file);
		w.write(DATA);
		w.close();
		// Reads the same data once from a reader and once from the temp file, and both results
		// must match.
		Object[][] results = {decoder(null).readFile(new StringReader(DATA)), decoder(null).readFile(file)};
		for(int i = 0; i < results.length; i++) {
			assertEquals(2, results[i].length);
			Person p = (Person) results[i][0];
			assertEquals(1, p.getId());
			assertEquals("Smith, \"J\"", p.getName());
			assertEquals("1990-01-01", p.getBirth());
			assertEquals("ABC", p.getCode());
			assertEquals("Ann", ((Person) results[i][1]).getName());
			// Defaults are not applied here: without validation an empty birth token stays null.
			assertNull(((Person) results[i][1]).getBirth());
		}
		// A line with fewer tokens than the format still gives a bean.
		assertEquals(7, ((Person) decoder(null).readLine("7,Bob")).getId());
		try {
			decoder(null).readFile(new File(file.getPath() + ".missing"));
			fail();
		} catch(SystemException expected) {
		}
	}

	@Test
	public void fillsGivenBeansUntilTheyRunOut() throws Exception {
		Person p = new Person();
		Object[] beans = {p};
		CSVFileDecoder decoder = decoder(null);
		// The supplied array itself is returned, and reading stops once its one bean is filled.
		assertSame(beans, decoder.readFile(new StringReader(DATA), beans));
		assertEquals(1, p.getId());
		// Only the first data line counts; the "*---" line is not counted as read.
		assertEquals(1, decoder.getState().getLinesRead());
	}

	/**
	 * Reads VALIDATED with a date rule on birth and a mask rule on code; the code has no usable
	 * default, so line 4 fails under every reply.
	 */
	static String outcome(CSVFileDecoder decoder) throws Exception {
		Map rules = new HashMap();
		rules.put("birth", new String[] {"date:format=yyyy-MM-dd"});
		rules.put("code", new String[] {"mask:format=[A-Z]{3}"});
		decoder.setValidationRules(rules);
		decoder.doValidate(true);
		StringBuffer sb = new StringBuffer();
		try {
			Object[] beans = decoder.readFile(new StringReader(VALIDATED));
			sb.append("ids");
			for(int i = 0; i < beans.length; i++) sb.append(' ').append(((Person) beans[i]).getId());
		} catch(ValidationError e) {
			// A halting reply throws at the first line it can't rescue, so only that line number
			// is reported.
			return "halt " + lineOf(e);
		}
		// Non-halting replies leave the failed lines in the decoder state instead.
		ValidationError[] invalid = decoder.getState().getInvalidLines();
		sb.append("; invalid");
		for(int i = 0; i < invalid.length; i++) sb.append(' ').append(lineOf(invalid[i]));
		return sb.toString();
	}

	static String lineOf(ValidationError e) {
		// Relies on ValidationError.getMessage, which prints "on line N" only when the line number
		// is set; without it the whole message is returned.
		Matcher m = Pattern.compile("on line (\\d+)").matcher(e.getMessage());
		return m.find() ? m.group(1) : e.getMessage();
	}

	@Test
	public void eachReplyHaltsSkipsOrUsesDefaults() throws Exception {
		assertEquals("halt 2", outcome(decoder(CSVFileDecoder.Replies.HALT_PROCESS)));
		assertEquals("ids 1; invalid 2 3 4", outcome(decoder(CSVFileDecoder.Replies.SKIP)));
		assertEquals("halt 4", outcome(decoder(CSVFileDecoder.Replies.USE_DEFAULT_OR_HALT)));
		assertEquals("ids 1 2 3; invalid 4", outcome(decoder(CSVFileDecoder.Replies.USE_DEFAULT_OR_SKIP)));
		assertEquals("halt 2", outcome(decoder(CSVFileDecoder.Replies.USE_DEFAULT_ON_EMPTY_OR_HALT)));
		assertEquals("ids 1 3; invalid 2 4", outcome(decoder(CSVFileDecoder.Replies.USE_DEFAULT_ON_EMPTY_OR_SKIP)));
	}

	@Test
	public void defaultsReplaceFailingTokensAndStateCounts() throws Exception {
		CSVFileDecoder decoder = decoder(CSVFileDecoder.Replies.USE_DEFAULT_OR_SKIP);
		outcome(decoder);
		assertEquals(4, decoder.getState().getLinesRead());
		assertEquals(3, decoder.getState().getLinesValidated());
		String message = decoder.getState().getInvalidLines()[0].getMessage();
		assertTrue(message, message.indexOf("token 4") >= 0 && message.indexOf("'code'") >= 0 && message.indexOf("4,D,1990-01-01,abc") >= 0);
		// Rules set by outcome stay on this decoder, so a second read applies the same defaults.
		Object[] beans = decoder.readFile(new StringReader(VALIDATED));
		assertEquals("1970-01-01", ((Person) beans[1]).getBirth());
		assertEquals("1970-01-01", ((Person) beans[2]).getBirth());
	}

	@Test
	public void unknownRuleAndMissingRulesFail() throws Exception {
		CSVFileDecoder decoder = decoder(CSVFileDecoder.Replies.HALT_PROCESS);
		Map rules = new HashMap();
		rules.put("id", new String[] {"range:min=1"});
		decoder.setValidationRules(rules);
		decoder.doValidate(true);
		try {
			decoder.readFile(new StringReader(VALIDATED));
			fail();
		} catch(ValidationError expected) {
			// The "range" rule has no validator, which ValidationError reports as error 1.
			assertTrue(expected.getMessage(), expected.getMessage().indexOf("error 1") >= 0);
		}
		decoder.setValidationRules(null);
		try {
			// With validation still on but no rules, the test expects a SystemException rather
			// than a ValidationError.
			decoder.readLine("1,A");
			fail();
		} catch(SystemException expected) {
		}
	}

	@Test
	public void maskValidatorChecksStrictDatesAndWholeMasks() throws Exception {
		MaskValidator validator = new MaskValidator();
		Properties date = new Properties();
		date.setProperty(MaskValidator.FORMAT, "yyyy-MM-dd");
		Properties mask = new Properties();
		mask.setProperty(MaskValidator.FORMAT, "[A-Z]{3}");
		// Valid tokens pass without an exception.
		validator.validate("date", "2020-12-31", date);
		validator.validate("mask", "ABC", mask);
		// Each row: test, token, parameters (null as a rule without them), expected message part.
		Object[][] failing = {{"date", "2020-13-01", date, "value '2020-13-01'"}, {"date", "2020-12-31x", date, "value '2020-12-31x'"},
				{"date", "2020-12-31", null, "value '2020-12-31'"}, {"mask", "ABCD", mask, "value 'ABCD'"}, {"mask", null, mask, "value 'null'"},
				{"mask", "ABC", null, "value 'ABC'"}, {"range", "1", mask, "error 0"}};
		for(int i = 0; i < failing.length; i++) {
			try {
				validator.validate((String) failing[i][0], (String) failing[i][1], (Properties) failing[i][2]);
				fail(i + "");
			} catch(ValidationError expected) {
				assertTrue(expected.getMessage(), expected.getMessage().indexOf((String) failing[i][3]) >= 0);
			}
		}
	}
}

/*
 * Tests CSVFileEncoder writing Person beans, maps and iterator rows to a file, a stream and a
 * writer. They check that halting stops at a bad object while the default mode records the error
 * and goes on. They also check that rows it writes read back unchanged through CSVFileDecoder. The
 * format property picks and orders the columns, so "name,id" writes the name before the id.
 */
package com.obrivio.common.util.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obrivio.common.exception.SystemException;
import com.obrivio.common.util.csv.example.Person;
import com.obrivio.common.util.csv.iterator.ExportIterator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class CSVFileEncoderTest {

	/**
	 * Expected output uses the platform line separator, as PrintWriter.println does.
	 */
	static final String NL = System.getProperty("line.separator");

	static final Object[] PEOPLE = {person(1, "Ann"), person(2, "Smith, \"J\"")};

	/**
	 * The second name holds a comma and quotes, so it is written quoted with each quote doubled.
	 */
	static final String PEOPLE_CSV = "Ann,1" + NL + "\"Smith, \"\"J\"\"\",2" + NL;

	static Person person(int id, String name) {
		Person p = new Person();
		p.setId(id);
		p.setName(name);
		p.setBirth("1990-01-01");
		return p;
	}

	static CSVFileEncoder encoder(String format, String halt) {
		Properties p = new Properties();
		p.setProperty(CSVFileEncoder.FILE_FORMAT, format);
		// When halt is null, HALT_PROCESS is left unset to test the default mode.
		if(halt != null) p.setProperty(CSVFileEncoder.HALT_PROCESS, halt);
		return new CSVFileEncoder(p);
	}

	static File tempFile() throws Exception {
		File file = File.createTempFile("encoder", ".csv");
		file.deleteOnExit();
		return file;
	}

	static String read(File file) throws Exception {
		// Compared as UTF-8, so the encoder is expected to write UTF-8 to files and streams.
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/** The caller's iterator: rows are handed out by next() as maps or by next(Class) as beans. */
	static ExportIterator iterator(final Object[] rows) {
		return new ExportIterator() {
			int i = 0;
			public Object next(Class itemClass) {
				// Returning null marks the end of the rows; cast fails if a row isn't of the
				// requested class.
				return i < rows.length ? itemClass.cast(rows[i++]) : null;
			}
			public Map next() {
				return i < rows.length ? (Map) rows[i++] : null;
			}
			public void close() {
			}
			public String[] getHeaders() {
				return null;
			}
		};
	}

	@Test
	public void writesBeansToFileStreamAndWriter() throws Exception {
		CSVFileEncoder encoder = encoder("name,id", null);
		File file = tempFile();
		encoder.export(file, PEOPLE);
		assertEquals(PEOPLE_CSV, read(file));
		// After the file export the state reports success and a count of two objects.
		assertTrue(encoder.getState().isOK());
		assertEquals(2, encoder.getState().objectsExported());
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		encoder.export(os, Arrays.asList(PEOPLE));
		encoder.export(os, new Object[0]);
		encoder.export(os, (Object[]) null);
		// The list writes both rows, while the empty and null arrays add nothing to the stream.
		assertEquals(PEOPLE_CSV, os.toString("UTF-8"));
		StringWriter sw = new StringWriter();
		encoder.export(new PrintWriter(sw), PEOPLE);
		assertEquals(PEOPLE_CSV, sw.toString());
	}

	@Test
	public void haltOnAnyExceptionStopsOrRecordsFailures() throws Exception {
		Object[] objects = {PEOPLE[0], new Object(), PEOPLE[1]};
		CSVFileEncoder encoder = encoder("name,id", "true");
		StringWriter sw = new StringWriter();
		// The plain Object has no name or id, so with halting on the export stops at it and only
		// Ann is written.
		encoder.export(new PrintWriter(sw), objects);
		assertEquals(CSVFileEncoder.EncoderState.INTERRUPTED, encoder.getState().getState());
		assertEquals("Ann,1" + NL, sw.toString());
		try {
			// The same objects given as a list are expected to raise a SystemException instead.
			encoder.export(new PrintWriter(new StringWriter()), Arrays.asList(objects));
			fail();
		} catch(SystemException expected) {
		}

		encoder = encoder("name,id", null);
		sw = new StringWriter();
		encoder.export(new PrintWriter(sw), objects);
		assertEquals(CSVFileEncoder.EncoderState.ERROR, encoder.getState().getState());
		// Without halting, the bad object writes no line and both Persons are still written.
		assertEquals(PEOPLE_CSV, sw.toString());
		String message = encoder.getState().getErrors()[0].getMessage();
		// The recorded error names the failing object by position (2) and the property it could
		// not read.
		assertTrue(message, message.indexOf("object 2 ") >= 0 && message.indexOf("'name'") >= 0);
	}

	@Test
	public void writesIteratorRowsAsMapsAndAsBeans() throws Exception {
		Map row = new HashMap();
		row.put("id", new Integer(3));
		StringWriter sw = new StringWriter();
		encoder("name,id", null).export(new PrintWriter(sw), iterator(new Object[] {row}));
		// A map with no "name" key gives an empty first token.
		assertEquals(",3" + NL, sw.toString());

		CSVFileEncoder encoder = encoder("name,id", null);
		File file = tempFile();
		encoder.export(file, iterator(PEOPLE), Person.class);
		assertEquals(PEOPLE_CSV, read(file));
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		encoder.export(os, iterator(PEOPLE), Person.class);
		assertEquals(PEOPLE_CSV, os.toString("UTF-8"));
		sw = new StringWriter();
		encoder.export(new PrintWriter(sw), iterator(PEOPLE), Person.class);
		assertEquals(PEOPLE_CSV, sw.toString());
	}

	@Test
	public void beansWrittenAreReadBackEqual() throws Exception {
		StringWriter sw = new StringWriter();
		encoder("id,name,birth,code", null).export(new PrintWriter(sw), PEOPLE);
		// A decoder with the same column order reads the written rows, and the null code must come
		// back as null.
		Object[] beans = CSVFileDecoderTest.decoder(null).readFile(new StringReader(sw.toString()));
		assertEquals(PEOPLE.length, beans.length);
		for(int i = 0; i < beans.length; i++) {
			Person expected = (Person) PEOPLE[i], actual = (Person) beans[i];
			assertEquals(expected.getId(), actual.getId());
			assertEquals(expected.getName(), actual.getName());
			assertEquals(expected.getBirth(), actual.getBirth());
			assertEquals(expected.getCode(), actual.getCode());
		}
	}
}

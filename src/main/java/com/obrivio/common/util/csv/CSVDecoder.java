package com.obrivio.common.util.csv;

import java.util.ArrayList;

/**Splits lines of CSV data into tokens
*/
public final class CSVDecoder {

	private CSVDecoder() {
	}

	/**
	 * Splits one line on commas. A token that starts with a double quote runs to the closing
	 * quote and may hold commas; two double quotes inside it stand for one. Tokens are not
	 * trimmed, an empty token is "" and a line ending in a comma ends with an empty token.
	 * @return tokens of the line, or null for a null line
	 */
	public static String[] splitCSVString(String line) {
		if(line == null) return null;
		ArrayList tokens = new ArrayList();
		StringBuffer token = new StringBuffer();
		boolean quoted = false;
		for(int i = 0, l = line.length(); i < l; i++) {
			char c = line.charAt(i);
			if(quoted) {
				// Inside quotes a pair of quotes stands for one quote, and the second one is
				// skipped. A single quote closes the token.
				if(c != '"') token.append(c);
				else if(i + 1 < l && line.charAt(i + 1) == '"') {
					token.append(c);
					i++;
				} else quoted = false;
			} else if(c == ',') {
				tokens.add(token.toString());
				token = new StringBuffer();
			} else if(c == '"' && token.length() == 0) {
				quoted = true;
			} else token.append(c);
		}
		// The last token is always added, so "" gives one empty token and "a," gives "a" and "".
		tokens.add(token.toString());
		return (String[]) tokens.toArray(new String[tokens.size()]);
	}
}

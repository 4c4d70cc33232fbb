/*
 * Greedy word wrapping: words are added to the current line until the font measures it wider than
 * the limit, and then a new line starts.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrapper {
	/**
	 * Breaks text at spaces into lines no wider than width. A single word wider than width keeps a
	 * line of its own.
	 */
	public static final String[] wrapText(String text, int width, Font font) {
		Vector lines = new Vector();
		String line = "";
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf(' ', start);
			if (end == -1) {
				end = text.length();
			}
			String word = text.substring(start, end);
			start = end + 1;
			// Runs of spaces and leading or trailing spaces produce empty words, which are
			// skipped, so empty text gives an empty array.
			if (word.length() == 0) {
				continue;
			}
			String joined = line.length() == 0 ? word : line + " " + word;
			// If the width fits "ab cd" but not "ab cd ef", then "ef" starts a second line.
			if (line.length() > 0 && font.stringWidth(joined) > width) {
				lines.addElement(line);
				line = word;
			} else {
				line = joined;
			}
		}
		if (line.length() > 0) {
			lines.addElement(line);
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}

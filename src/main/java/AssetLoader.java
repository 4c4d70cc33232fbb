/*
 * Loads raw resource bytes by numeric id and looks up text by id, filling in its numbered
 * placeholders. The strings file is parsed once, on the first getString call, into a table shared
 * by all later calls. After that, each call only looks up and substitutes.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Reads the game's data resources from the jar: /data/ID.bin for data and music, and the strings
 * in /data/strings.txt, one "ID=text" a line, with {0}, {1}, ... marking where arguments go.
 */
public final class AssetLoader {
	private static Hashtable strings = null;

	public static final DataInputStream openData(int id) {
		InputStream in = AssetLoader.class.getResourceAsStream("/data/" + id + ".bin");
		return in == null ? null : new DataInputStream(in);
	}

	/**
	 * Copies the whole stream into memory through a 512-byte buffer. It returns null when the
	 * resource is absent or a read fails, and closes the stream in every case.
	 */
	public static final byte[] loadBytes(int id) {
		DataInputStream in = openData(id);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public static final String getString(int id, String[] args) {
		if (strings == null) {
			strings = loadStrings();
		}
		// An id that is not in the file gives an empty string, never null.
		String text = (String) strings.get(new Integer(id));
		if (text == null) {
			return "";
		}
		// Argument i replaces every {i} in the text, so "Level {0}" with {"7"} becomes "Level 7".
		for (int i = 0; args != null && i < args.length; i++) {
			String mark = "{" + i + "}";
			int at;
			while ((at = text.indexOf(mark)) != -1) {
				text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
			}
		}
		return text;
	}

	private static Hashtable loadStrings() {
		Hashtable table = new Hashtable();
		try {
			InputStreamReader in = new InputStreamReader(AssetLoader.class.getResourceAsStream("/data/strings.txt"), "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			do {
				c = in.read();
				// The end of the stream also finishes a last line that has no newline. Carriage
				// returns are dropped, so CRLF files parse the same way.
				if (c == '\n' || c == -1) {
					String s = line.toString();
					int eq = s.indexOf('=');
					// eq > 0 skips lines with no '=' or with an empty key. Everything after the
					// first '=' is kept whole, so the text may itself hold '='.
					if (eq > 0) {
						table.put(Integer.valueOf(s.substring(0, eq).trim()), s.substring(eq + 1));
					}
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			} while (c != -1);
			in.close();
		} catch (IOException e) {
		}
		// After a read error, the lines parsed so far are kept.
		return table;
	}
}

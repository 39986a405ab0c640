/*
 * Serves localized strings from a "/locale_<lang>.dat" resource holding a table of 213
 * unsigned-short offsets followed by UTF strings. loadLanguage reads all strings in order into a
 * cache; getString returns cached values or, on a miss, seeks through the offset table to read the
 * single string, then replaces %1, %2 placeholders with arguments. Error cases return marker
 * strings instead of throwing.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Text {

    private static String resourcePrefix = "/locale_";
    private static String resourceSuffix = ".dat";
    private static Text instance = null;
    private static DataInputStream dataInput = null;
	private static String language = "";
	/**
	 * One slot per key; keys must lie in 0..212.
	 */
	private static String[] strings = new String[213];

	private Text() {
	}
	
	private static void clearCache() {
		for (int i = 0; i < Text.strings.length; i++) {
			Text.strings[i] = null;
		}
		
		System.gc();
	}

	public static synchronized String get(int key) {
		return Text.getString(key, null);
	}

	public static synchronized String formatNumber(int key, int arg) {
		return Text.getString(key, new String[] { Integer.toString(arg) });
	}
	
	public static synchronized String format(int key, int arg1, int arg2) {
		return Text.getString(key, new String[] { Integer.toString(arg1),
				Integer.toString(arg2) });
	}

	public static synchronized String format(int key, String arg) {
		return Text.getString(key, new String[] { arg });
	}
	
	public static synchronized String getString(int key, String[] args) {
		InputStream is = null;
		String val;

		// No language yet gives "NoLangSet"; a missing resource gives "NoLang"; any read failure
		// gives "Err".
		if (Text.language.equals("")) {
			return "NoLangSet";
		}

		val = Text.strings[key];

		if (val == null) {
			Text.dataInput = null;

			try {
				if (instance == null) {
					instance = new Text();
				}

				is = instance.getClass().getResourceAsStream(
						resourcePrefix + Text.language + resourceSuffix);

				if (is == null)
					return "NoLang";

				dataInput = new DataInputStream(is);
				dataInput.mark(512);
				// The table entry for key 5 sits at bytes 10..11; after reading it the stream is
				// at byte 12, so skipping start - 12 lands on absolute offset start.
				dataInput.skipBytes(key * 2);
				int start = dataInput.readUnsignedShort();
				dataInput.skipBytes(start - key * 2 - 2);
				val = dataInput.readUTF();

				dataInput.close();

				// Strings of 1000 characters or more are not cached and are reread on every call.
				if (val.length() < 1000) {
					Text.strings[key] = val;
				}
			} catch (Exception e) {
				return "Err";
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
				}
			}
		}

		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				val = replacePlaceholder(val, "%" + (i + 1), args[i]);
			}
		}

		return val;
	}

    /**
     * Only the first occurrence of the placeholder is replaced.
     */
    private static String replacePlaceholder(String val, String placeholder, String replacement) {
        String result = val;
        int pos = val.indexOf(placeholder);
        
        if (pos >= 0) {
            result = val.substring(0, pos) + replacement + val.substring(pos + placeholder.length());
        }

        return result;
	}

	public static void loadLanguage(String lang) {
		Text.language = lang;
		// The cache is cleared first, so if the resource is missing every later lookup goes
		// through getString's per-key path and returns "NoLang".
		Text.clearCache();

		if (instance == null) {
            instance = new Text();
        }
        
        try {
            System.out.print("Lang: " + resourcePrefix + Text.language + resourceSuffix + "\n");
			InputStream is = instance.getClass().getResourceAsStream(resourcePrefix + Text.language + resourceSuffix);
			String val;
			
			if (is != null) {
				dataInput = new DataInputStream(is);
				// Skips the 426-byte offset table; strings are then read in key order.
				dataInput.skipBytes(Text.strings.length * 2);
				
				for (int i = 0; i < Text.strings.length; i++) {
					val = dataInput.readUTF();

					if (val.length() < 1000) {
						Text.strings[i] = val;
					}
				}

				dataInput.close();
				dataInput = null;
				is.close();
			}
		} catch (IOException e) {
			return;
		}
	}
}

import java.util.Vector;

/**
 * CLDC has no String.split.
 */
public final class TextUtil {

	/**
	 * With skipEmpty the empty pieces are dropped, such as the one after a trailing separator.
	 */
	public static String[] split(String text, char separator, boolean skipEmpty) {
		Vector parts = new Vector();
		int start = 0;
		// The <= yields a final piece after a trailing separator: "a,b," gives a, b, "" without
		// skipEmpty. Empty text gives one "".
		while (start <= text.length()) {
			int end = text.indexOf(separator, start);
			if (end == -1) {
				end = text.length();
			}
			String part = text.substring(start, end);
			if (!skipEmpty || part.length() > 0) {
				parts.addElement(part);
			}
			start = end + 1;
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}

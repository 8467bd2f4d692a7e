import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Downloads the online high-score table: one "name:score" line an entry, best first.
 */
public final class ScoreClient {

	public String[] names;

	public int[] scores;

	/**
	 * Any status but 200, or a line without a number after its colon, throws.
	 */
	public final void download(String url, String key) throws IOException {
		HttpConnection connection = (HttpConnection) Connector.open(url + "?key=" + key);
		try {
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.openInputStream();
			StringBuffer body = new StringBuffer();
			int ch;
			while ((ch = in.read()) != -1) {
				// Each byte becomes one char, so only single-byte text reads correctly.
				body.append((char) ch);
			}
			in.close();

			// Empty lines are dropped, including the one after a trailing newline.
			String[] lines = TextUtil.split(body.toString(), '\n', true);
			names = new String[lines.length];
			scores = new int[lines.length];
			for (int i = 0; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				// A line without a colon gives -1, and substring then throws.
				names[i] = lines[i].substring(0, colon);
				// trim drops the \r of CRLF line endings.
				scores[i] = Integer.parseInt(lines[i].substring(colon + 1).trim());
			}
		} finally {
			connection.close();
		}
	}
}

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Takes each response of an ad request: its header fields, content type, length and body.
 */
public interface AdReceiver {

	/**
	 * length is -1 when the response gives none, as HttpConnection.getLength returns.
	 */
	void receiveAd(Hashtable headers, String contentType, long length, InputStream stream)
			throws IOException;
}

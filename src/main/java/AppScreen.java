import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The ad screen of both periods. Before the game it requests the ads and caches them; on exit it
 * shows the cached ones. Its dismiss command starts the game or ends the MIDlet.
 */
public final class AppScreen extends Form implements CommandListener, Runnable {

	// every cached ad begins with these bytes
	public static final byte[] cacheHeader = { 'A', 'D', 'C', '1' };

	// part 0 is the menu, then one ad a part until the answer is not 200
	private static final String AD_URL = "http://www.ads.example/site/Ads/";

	// the header fields that AdCacheManager reads
	private static final String[] HEADER_NAMES = { "Interval", "ConcurrentAds", "MaxReports",
			"ShowAdsImmediately", "Count", "TransactionIDs", "GamePlacement", "ExpiryDate" };

	public final ActionCommand dismissCommand = new ActionCommand(Texts.dismissLong,
			Texts.dismissShort, Command.OK, 1);

	private final MIDlet midlet;
	private final AdCacheManager adCacheManager;
	private WRAPPER wrapper;
	private String appId;
	private boolean startPeriod;
	private HttpConnection request;

	public AppScreen(MIDlet midlet) {
		super(Texts.adsTitle);
		this.midlet = midlet;
		this.adCacheManager = new AdCacheManager(this);
		setCommandListener(this);
	}

	public final void setAppId(String appId) {
		this.appId = appId;
	}

	public final String getContext() {
		return appId;
	}

	public final void setWrapper(WRAPPER wrapper) {
		this.wrapper = wrapper;
	}

	public final WRAPPER getWrapper() {
		return wrapper;
	}

	/**
	 * Shows the wait item and requests the ads on a thread of its own.
	 */
	public final void showOnStart() {
		// This is set before the thread starts, so the dismiss command starts the game rather than
		// ending the MIDlet.
		startPeriod = true;
		setTitle(Texts.waitTitle);
		append(Texts.waitMessage);
		Display.getDisplay(midlet).setCurrent(this);
		// The requests block, so they run off the event thread.
		new Thread(this).start();
	}

	public final void run() {
		// The listener gets onSuccess or onError, then onFinish in both cases.
		ResultListener listener = new ChainedCallback(this, adCacheManager);
		try {
			adCacheManager.beginCaching();
			// There is no upper bound: only a status other than 200 or an exception ends the loop.
			for (int part = 0;; part++) {
				request = (HttpConnection) Connector.open(AD_URL + "?app=" + appId + "&part="
						+ part);
				if (request.getResponseCode() != HttpConnection.HTTP_OK) {
					break;
				}
				Hashtable headers = new Hashtable();
				// Missing fields stay out, since a Hashtable takes no null value.
				for (int i = 0; i < HEADER_NAMES.length; i++) {
					String value = request.getHeaderField(HEADER_NAMES[i]);
					if (value != null) {
						headers.put(HEADER_NAMES[i], value);
					}
				}
				InputStream in = request.openInputStream();
				adCacheManager.receiveAd(headers, request.getType(), request.getLength(), in);
				in.close();
				finishRequest();
			}
			// Nothing is saved when any part throws.
			adCacheManager.saveCache();
			listener.onSuccess();
		} catch (Exception e) {
			listener.onError(e);
		}
		listener.onFinish();
	}

	/**
	 * Each ad is the block that receiveAd put in front of its body, then the body.
	 */
	public final void showAds(byte[] ids, boolean startPeriod) {
		this.startPeriod = startPeriod;
		setTitle(Texts.adsTitle);
		for (int i = 0; i < ids.length; i++) {
			// A null ad is skipped. ad[0] is the content type and ad[1] the cached bytes.
			Object[] ad = adCacheManager.fetchAd(this, "AdCache" + ids[i]);
			if (ad == null) {
				continue;
			}
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) ad[1]));
				in.skipBytes(cacheHeader.length);
				// These are name and value pairs, ended by an empty name.
				while (in.readUTF().length() > 0) {
					in.readUTF();
				}
				in.readUTF();
				// A negative stored length throws here, and the catch skips that ad.
				byte[] body = new byte[(int) in.readLong()];
				in.readFully(body);
				// Any type starting with image becomes an Image item; every other type is shown as
				// UTF-8 text.
				if (((String) ad[0]).startsWith("image")) {
					append(Image.createImage(body, 0, body.length));
				} else {
					append(new String(body, "UTF-8"));
				}
			} catch (Exception e) {
				// A broken ad is logged, and the remaining ads are still shown.
				logError(e);
			}
		}
		// Adding a command the screen already holds has no effect in MIDP.
		addCommand(dismissCommand);
		Display.getDisplay(midlet).setCurrent(this);
	}

	/**
	 * Ends the MIDlet at once when no cached ad can be shown.
	 */
	public final void showOnExit() {
		// A false result means no ad was shown.
		if (!adCacheManager.restoreAds(this, false)) {
			wrapper.exitApp();
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Start ads run the cached ads and then start the game; exit ads end the MIDlet.
		if (startPeriod) {
			adCacheManager.runCachedAds();
			wrapper.restartApp();
		} else {
			wrapper.exitApp();
		}
	}

	/* records the shown ad in the TOC history */
	public final void setID(String id) {
		AdCacheManager.appendTocEntry('i', id);
	}

	public final void stopWaiting() {
		deleteAll();
	}

	public final void finishRequest() {
		try {
			if (request != null) {
				request.close();
			}
		} catch (IOException e) {
		}
		// The field is cleared even when close fails, so the connection is not closed twice.
		request = null;
	}

	public final void showError(Exception ex) {
		// This replaces the wait item or ads with the exception text and keeps the dismiss command
		// reachable.
		deleteAll();
		setTitle(Texts.errorTitle);
		append(ex.toString());
		addCommand(dismissCommand);
	}

	public final void logError(Exception ex) {
		System.out.println(ex.toString());
	}

	public final void onPermissionDenied() {
		wrapper.restartApp();
	}

	public static void closeStore(RecordStore rs) {
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	public static int randomInt(Random random, int n) {
		// n must be positive, or nextInt throws IllegalArgumentException.
		return random.nextInt(n);
	}

	/**
	 * Reads until data is full or the stream ends.
	 */
	public static void readFully(InputStream in, int offset, byte[] data) throws IOException {
		int read;
		// A read of 0 or -1 stops the loop without any sign, and the tail of data keeps its old
		// bytes.
		while (offset < data.length && (read = in.read(data, offset, data.length - offset)) > 0) {
			offset += read;
		}
	}

	public static boolean parseBoolean(String text, boolean defaultValue) {
		// Only the exact lower-case words count; null, "True" or "yes" give defaultValue.
		if ("true".equals(text)) {
			return true;
		}
		if ("false".equals(text)) {
			return false;
		}
		return defaultValue;
	}
}

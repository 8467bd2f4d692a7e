/*
 * Caches downloaded ads in the device record store and picks which of them to show. Between
 * beginCaching and saveCache, receiveAd handles each server response. A menu-options body is kept
 * in memory. An ad body is packed with its headers into an AdFetchThread, which is either held in
 * cachedAds for the "mx" and "st" placements or started at once, with one started thread running
 * at a time. saveCache waits for the last thread and writes the "AdCacheTOC" store. Later,
 * restoreAds filters the cached serials by impressions, expiry and placement and hands the chosen
 * ones to the screen, and fetchAd returns one ad and uses up one of its impressions. The per-run
 * state in adIds, headers and menuData is cleared by saveCache.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class AdCacheManager implements AdReceiver, ResultListener {

	/**
	 * Appends "type=id@millis" to the space-separated history in record 5. For example, "a=0@100"
	 * becomes "a=0@100 a=0@250". A null id or a store that does not exist (it is opened without
	 * create) drops the entry silently, as does any store error.
	 */
	public static void appendTocEntry(char type, String id) {
		if (id == null) {
			return;
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("AdCacheTOC", false);
			// A missing record 5 reads as "", so the first entry gets no leading space.
			StringBuffer sb = new StringBuffer(readString(rs, 5, ""));
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(type).append('=').append(id).append('@').append(
					new Date().getTime());
			writeString(rs, 5, sb.toString());
		} catch (RecordStoreException e) {
			return;
		} finally {
			AppScreen.closeStore(rs);
		}
	}

	/**
	 * True only when records 1 to 3 all exist.
	 */
	public static boolean hasCachedAds() {
		RecordStore rs = null;
		try {
			// When the store does not exist, openRecordStore throws, and the method ends in false
			// below.
			rs = RecordStore.openRecordStore("AdCacheTOC", false);
			if (readString(rs, 1, null) != null 
					   && readString(rs, 2, null) != null 
					   && readString(rs, 3, null) != null) {
				return true;
			}
		} catch (RecordStoreException e) {
		} finally {
			AppScreen.closeStore(rs);
		}
		return false;
	}

	/*
	 * Records of the "AdCacheTOC" store: 1-3: fields written by saveTocFields.
	 * 4: ids of the cached ads. 5: TOC history. 6: time the cache was created.
	 * 7: interval. 8: number of concurrent ads. 9: maximum number of reports.
	 * 10: number of stored messages. 11: cached menu ad data.
	 */
	public static String[] readTocFields() {
		RecordStore rs = null;
		try {
			// Returns null only if the store cannot be opened; a missing record gives a null
			// entry. Records 1 to 3 are written as maxConcurrent, delay and duration, so the array
			// comes back in that order and not in saveTocFields' parameter order.
			rs = RecordStore.openRecordStore("AdCacheTOC", false);
			return new String[] { readString(rs, 1, null), readString(rs, 2, null),
					readString(rs, 3, null) };
		} catch (RecordStoreException e) {
			return null;
		} finally {
			AppScreen.closeStore(rs);
		}
	}

	/**
	 * Returns null when record 11 is missing or cannot be read.
	 */
	public static DataInputStream openTocStream() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("AdCacheTOC", false);
			byte[] data = readBytes(rs, 11, null);
			if (data == null) {
				return null;
			}
			// The record bytes are already in memory, so the stream stays readable after the store
			// is closed in finally.
			return new DataInputStream(new ByteArrayInputStream(data));
		} catch (Exception e) {
			return null;
		} finally {
			AppScreen.closeStore(rs);
		}
	}

	/**
	 * Returns true only after the screen has been given at least one eligible serial. When none
	 * qualify, it deletes every per-ad store "AdCache<serial>" listed in record 4. A serial whose
	 * store is already gone throws RecordStoreNotFoundException, which ends that loop and returns
	 * false without logging. A missing TOC store also returns false unlogged, while other store
	 * errors are logged.
	 */
	public final boolean restoreAds(AppScreen ui, boolean startPeriod) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("AdCacheTOC", false);
			// An unparsable or missing count reads as 1, so one ad at a time is shown.
			int numAds = readInt(rs, 8, 1);
			byte[] serials = readBytes(rs, 4, null);
			byte[] available = pickAdIds(serials, numAds, startPeriod);
			if (available.length == 0) {
				if (serials != null) {
					for (int i = 0; i < serials.length; i++) {
						RecordStore.deleteRecordStore(new StringBuffer().append(
								"AdCache").append(serials[i]).toString());
					}
				}
				return false;
			}
			ui.showAds(available, startPeriod);
			return true;
		} catch (RecordStoreFullException e) {
			ui.logError(e);
			return false;
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
			ui.logError(e);
			return false;
		} finally {
			AppScreen.closeStore(rs);
		}
		return false;
	}

	/**
	 * Looks in cachedAds first and falls back to the record store named id, which holds
	 * transaction ids in record 2, impressions in 4, content type in 6 and body in 7. The
	 * impression count is decremented and written back on each call. Returns {contentType, body},
	 * or null when the store fails.
	 */
	public final Object[] fetchAd(AppScreen ui, String id) {
		int impsLeft;
		String transactionIds;
		String contentType;
		byte[] ad;
		AdFetchThread adft = (AdFetchThread) this.cachedAds.get(id);
		if (adft == null) {
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore(id, false);
				// A missing or unparsable record 4 reads as 1, so impsLeft becomes 0.
				impsLeft =  readInt(rs, 4, 1) - 1;
				writeInt(rs, 4, impsLeft);
				transactionIds = readString(rs, 2, null);
				contentType = readString(rs, 6, null);
				ad = readBytes(rs, 7, null);
			} catch (RecordStoreException e) {
				ui.logError(e);
				return null;
			} finally {
				AppScreen.closeStore(rs);
			}
		} else {
			// Only the in-memory count string is lowered here; nothing is written to a store.
			impsLeft = parseIntOrDefault(adft.count, 1) - 1;
			adft.count = Integer.toString(impsLeft);
			transactionIds = adft.transactionIds;
			contentType = adft.contentType;
			ad = adft.data;
		}
		if (transactionIds != null) {
			// split the comma-separated list
			Vector ids = new Vector();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < transactionIds.length(); i++) {
				char ch = transactionIds.charAt(i);
				if (ch == ',') {
					ids.addElement(sb.toString());
					sb.setLength(0);
				} else {
					sb.append(ch);
				}
			}
			// The last segment is added after the loop, so "a,b" gives two ids and a string
			// without commas gives one.
			ids.addElement(sb.toString());
			// Ids are taken in order as impressions are used up. With 3 ids: 2 left gives
			// index 0, 1 left gives 1, and 0 left gives 2. Any index out of range falls back to 0.
			int index = ids.size() - impsLeft - 1;
			if (index >= ids.size() || index < 0) {
				index = 0;
			}
			ui.setID(((String) ids.elementAt(index)).trim());
		}
		return new Object[] { contentType, ad };
	}

	/**
	 * An ad is eligible when it has impressions left and has not expired. An "st" ad qualifies
	 * only in the start period and an "en" ad only outside it. Values come from cachedAds when
	 * present, otherwise from records 4, 3 and 5 of its store. A store that cannot be opened
	 * leaves imps at 0, which excludes that ad. A missing expiry means it never expires.
	 */
	private byte[] pickAdIds(byte[] ids, int maxOnScreen, boolean startPeriod) {
		if (ids == null) {
			return new byte[0];
		}
		long now = new Date().getTime();
		RecordStore rs = null;
		Vector valid = new Vector();
		for (int i = 0; i < ids.length; i++) {
			Byte serial = new Byte(ids[i]);
			// The byte prints as a signed decimal, so serial -3 names "AdCache-3".
			String id = new StringBuffer().append("AdCache").append(serial).toString();
			String mode = null;
			long expires = 0L;
			int imps = 0;
			AdFetchThread adft = (AdFetchThread) this.cachedAds.get(id);
			if (adft == null) {
				try {
					rs = RecordStore.openRecordStore(id, false);
					imps = readInt(rs, 4, 1);
					mode = readString(rs, 3, null);
					expires = readLong(rs, 5, Long.MAX_VALUE);
				} catch (RecordStoreException e) {
				} finally {
					AppScreen.closeStore(rs);
				}
			} else {
				imps = parseIntOrDefault(adft.count, 1);
				expires = parseLongOrDefault(adft.expiryDate, Long.MAX_VALUE);
				mode = adft.placement;
			}
			if ((imps > 0) && (expires >= now) && ((!"st"
					.equals(mode)) || (startPeriod))
					&& ((!"en".equals(mode)) || (!startPeriod))) {
				valid.addElement(serial);
			}
		}
		// With no more eligible ads than the limit, all are returned in stored order. A limit of 0
		// returns an empty array.
		if (maxOnScreen >= valid.size()) {
			return toByteArray(valid);
		}
		Vector selected = new Vector();
		Random rand = new Random();
		for (int i = 0; i < maxOnScreen; i++) {
			Byte serial;
			// This retry always ends, because the limit is below valid.size() here, so an unpicked
			// serial remains. Byte compares by value in contains. For example, with eligible
			// [3,5,7] and a limit of 2, two distinct serials are drawn.
			do {
				serial = (Byte) valid.elementAt(AppScreen.randomInt(rand, valid.size()));
			} while (selected.contains(serial));
			selected.addElement(serial);
		}
		return toByteArray(selected);
	}

	/**
	 * Any failure, including a missing record, yields null.
	 */
	private static byte[] readBytes(RecordStore rs, int record, byte[] defMsg) {
		try {
			return rs.getRecord(record);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * A missing or non-numeric record yields 1.
	 */
	private static int readInt(RecordStore rs, int record, int defInt) {
		String str = readString(rs, record, null);
		return parseIntOrDefault(str, 1);
	}

	private static int parseIntOrDefault(String str, int defInt) {
		try {
			return Integer.parseInt(str);
		} catch (Exception e) {
		}
		return defInt;
	}

	public static long readLong(RecordStore rs, int record, long defLong) {
		String str = readString(rs, record, null);
		return parseLongOrDefault(str, defLong);
	}

	private static long parseLongOrDefault(String str, long defLong) {
		try {
			return Long.parseLong(str);
		} catch (Exception e) {
		}
		return defLong;
	}

	/**
	 * An empty record makes getRecord return null, so new String throws and the default is
	 * returned. As a result, a value written as "" or null reads back as the default.
	 */
	public static String readString(RecordStore rs, int record,
			String defString) {
		try {
			return new String(rs.getRecord(record));
		} catch (Exception e) {
		}
		return defString;
	}

	/**
	 * Returns false without touching the store if any argument is null. The store is created if
	 * needed, and store errors propagate to the caller.
	 */
	public static boolean saveTocFields(String maxConcurrent,
			String duration, String delay) throws RecordStoreException {
		if ((maxConcurrent == null) || (duration == null) || (delay == null)) {
			return false;
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("AdCacheTOC", true);
			writeString(rs, 1, maxConcurrent);
			writeString(rs, 2, delay);
			writeString(rs, 3, duration);
		} finally {
			AppScreen.closeStore(rs);
		}
		return true;
	}

	/**
	 * Record ids run upward from the store's next id, so a record below getNextRecordID is
	 * overwritten. Otherwise the store is padded with empty records up to the target id first. For
	 * example, with next id 3 and target 6, empty records 3, 4 and 5 are added and the data lands
	 * in 6. Null data is written as an empty record.
	 */
	public static void writeBytes(RecordStore rs, int record, byte[] data)
			throws RecordStoreException {
		if (data == null) {
			data = new byte[0];
		}
		if (rs.getNextRecordID() > record) {
			rs.setRecord(record, data, 0, data.length);
		} else {
			while (rs.getNextRecordID() < record) {
				try {
					rs.addRecord(new byte[0], 0, 0);
				} catch (RecordStoreException e) {
					throw new RecordStoreException(new StringBuffer().append(
							"Failed at addRecord part 1.\n\n").append(e)
							.toString());
				}
			}
			try {
				rs.addRecord(data, 0, data.length);
			} catch (RecordStoreException e) {
				throw new RecordStoreException(new StringBuffer().append(
						"Failed at addRecord part 2.\n\n").append(e)
						.toString());
			}
		}
	}

	private static void writeInt(RecordStore rs, int record, int value)
			throws RecordStoreException {
		writeString(rs, record, Integer.toString(value));
	}

	public static void writeString(RecordStore rs, int record,
			String value) throws RecordStoreException {
		byte[] data = null;
		if (value != null) {
			data = value.getBytes();
		}
		writeBytes(rs, record, data);
	}

	/**
	 * Every element must be a Byte.
	 */
	private static byte[] toByteArray(Vector vector) {
		byte[] result = new byte[vector.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((Byte) vector.elementAt(i)).byteValue();
		}
		return result;
	}

	private final AppScreen owner;
	/**
	 * This is the last serial handed out. It starts at 0, so the first ad gets 1, and it wraps
	 * from 127 to -128.
	 */
	private byte adSerial;
	private boolean showImmediately;
	/**
	 * This is non-null only from beginCaching until saveCache, so an ad body received outside that
	 * window fails at addElement.
	 */
	private Vector adIds;
	/**
	 * This is the single background fetch allowed at a time, and waitForFetch joins it.
	 */
	private AdFetchThread activeFetch;
	/**
	 * Keyed by "AdCache<serial>", this map is consulted before the record store by pickAdIds and
	 * fetchAd.
	 */
	private Hashtable cachedAds = new Hashtable();
	private Hashtable headers;
	private byte[] menuData;

	public AdCacheManager(AppScreen owner) {
		this.owner = owner;
	}

	/**
	 * A menu body is read in full into menuData along with its headers. An ad body is laid out as
	 * the cacheHeader bytes, each header as a UTF key and value, an empty UTF string as
	 * terminator, the content type, the length, and then the body. Other content types are
	 * ignored.
	 */
	public final void receiveAd(Hashtable headers, String contentType,
			long length, InputStream stream) throws IOException {
		if (contentType.equals("application/vnd.hovr.menu+options")) {
			this.headers = headers;
			menuData = new byte[(int) length];
			AppScreen.readFully(stream, 0, menuData);
		} else if (contentType.equals("application/vnd.hovr.binary+xhtml")
				|| contentType.startsWith("image")) {
			String count = (String) headers.get("Count");
			String trans = (String) headers.get("TransactionIDs");
			String placement = (String) headers.get("GamePlacement");
			String expiry = (String) headers.get("ExpiryDate");
			ExposedByteArrayStream baos = new ExposedByteArrayStream(
					headers.size() * 30);
			DataOutputStream dos = new DataOutputStream(baos);
			for (int i = 0; i < AppScreen.cacheHeader.length; i++) {
				dos.writeByte(AppScreen.cacheHeader[i]);
			}
			Enumeration keys = headers.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = (String) headers.get(key);
				dos.writeUTF(key);
				dos.writeUTF(value);
			}
			dos.writeUTF("");
			dos.writeUTF(contentType);
			dos.writeLong(length);
			// The body is read into the buffer starting where the packed prefix ends; the buffer
			// allows 64 spare bytes beyond the body.
			byte[] data = new byte[baos.getCount() + (int) length + 64];
			System.arraycopy(baos.getBuffer(), 0, data, 0, baos.getCount());
			AppScreen.readFully(stream, baos.getCount(), data);
			adSerial = (byte) (adSerial + 1);
			this.adIds.addElement(new Byte(adSerial));
			AdFetchThread adft = new AdFetchThread(new StringBuffer().append(
					"AdCache").append(adSerial).toString(), this.owner.getContext(),
					trans, placement, count, expiry, contentType, data);
			if (("mx".equals(placement)) || ("st".equals(placement))) {
				this.cachedAds.put(new StringBuffer().append("AdCache").append(
						adSerial).toString(), adft);
			} else {
				// This waits for the previous thread before starting the next one, and rethrows
				// that thread's failure as a RuntimeException from here.
				waitForFetch();
				this.activeFetch = adft;
				this.activeFetch.start();
			}
		}
	}

	/**
	 * Writes records 4 to 11, resetting the history in record 5 and the message count in record
	 * 10. A menu response must have set headers first, otherwise the lookup fails and is rethrown
	 * as "Error encountered caching ads". The per-run fields are cleared even on failure, so
	 * beginCaching must run again before the next run.
	 */
	public final void saveCache() {
		// This runs before the store is opened, so a failed fetch throws before anything is
		// written.
		waitForFetch();
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("AdCacheTOC", true);
			writeBytes(rs, 4, toByteArray(this.adIds));
			writeString(rs, 5, "");
			writeString(rs, 6, Long.toString(new Date().getTime()));
			writeString(rs, 7, (String) this.headers.get("Interval"));
			writeString(rs, 8, (String) this.headers.get("ConcurrentAds"));
			writeString(rs, 9, (String) this.headers.get("MaxReports"));
			writeInt(rs, 10, 0);
			writeBytes(rs, 11, this.menuData);
		    showImmediately = AppScreen.parseBoolean((String) headers.get("ShowAdsImmediately"), true);
		} catch (RecordStoreException e) {
			throw new RuntimeException(new StringBuffer().append(
					"Failed to create record store.\n\n").append(e.toString())
					.toString());
		} catch (Exception e) {
			throw new RuntimeException(new StringBuffer().append(
					"Error encountered caching ads.\n\n").append(e.toString())
					.toString());
		} finally {
			this.menuData = null;
			this.headers = null;
			this.adIds = null;
			AppScreen.closeStore(rs);
		}
	}

	public final void beginCaching() {
		this.adIds = new Vector();
	}

	/**
	 * Shows start-period ads immediately when asked to and when some are eligible. Otherwise it
	 * logs an 'a' entry in the history and restarts the wrapped app.
	 */
	public final void onSuccess() {
		if(showImmediately && restoreAds(owner, true)) {
			return;
		}
		appendTocEntry('a', "0");
		this.owner.getWrapper().restartApp();
	}

	/**
	 * A SecurityException goes to the permission handler. Any other error is recorded and logged,
	 * and the screen's contents are replaced with the error text and a dismiss command.
	 */
	public final void onError(Exception ex) {
		if (ex instanceof SecurityException) {
			this.owner.onPermissionDenied();
		} else {
			appendTocEntry('a', "0");
			this.owner.logError(ex);
			owner.deleteAll();
			owner.setTitle(Texts.errorTitle);
			owner.append(Texts.errorMessage);
			owner.addCommand(owner.dismissCommand);
		}
	}

	public final void onFinish() {
	}

	/**
	 * Blocks until the current fetch thread ends. If that thread failed, it throws before clearing
	 * activeFetch, so later calls throw the same error again.
	 */
	private void waitForFetch() {
		if (activeFetch != null) {
			if (activeFetch.isAlive()) {
				try {
					activeFetch.join();
				} catch (InterruptedException ie) {
					throw new RuntimeException(ie.toString());
				}
			}
			Throwable e = activeFetch.getError();
			if (e != null) {
				throw new RuntimeException(e.toString());
			}
			activeFetch = null;
		}
	}

	/**
	 * Calls run on the calling thread, one ad after another, in Hashtable order. Entries stay in
	 * the map afterwards.
	 */
	public final void runCachedAds() {
		Enumeration en = this.cachedAds.elements();
		while(en.hasMoreElements()) {
			((AdFetchThread)en.nextElement()).run();
		}
	}
}

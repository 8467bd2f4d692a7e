/*
 * Saves the values given to the constructor into records 1 to 7 of the named record store, on a
 * thread of its own. The store is opened with create set and is closed through
 * AppScreen.closeStore whether or not a write fails. The caller starts the thread and reads
 * getError once it has ended.
 */
import javax.microedition.rms.RecordStore;

/**
 * Writes one ad into its own record store: 1 context, 2 transaction ids, 3 placement, 4 count,
 * 5 expiry date, 6 content type, 7 data. A failure is kept for getError.
 */
public final class AdFetchThread extends Thread {

	private final String storeName;
	private final String context;
	public String transactionIds;
	public String placement;
	public String count;
	public String expiryDate;
	public String contentType;
	public byte[] data;
	private Throwable error;

	public AdFetchThread(String storeName, String context, String transactionIds,
			String placement, String count, String expiryDate, String contentType, byte[] data) {
		this.storeName = storeName;
		this.context = context;
		this.transactionIds = transactionIds;
		this.placement = placement;
		this.count = count;
		this.expiryDate = expiryDate;
		this.contentType = contentType;
		this.data = data;
	}

	public final void run() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeName, true);
			AdCacheManager.writeString(rs, 1, context);
			AdCacheManager.writeString(rs, 2, transactionIds);
			AdCacheManager.writeString(rs, 3, placement);
			AdCacheManager.writeString(rs, 4, count);
			AdCacheManager.writeString(rs, 5, expiryDate);
			AdCacheManager.writeString(rs, 6, contentType);
			AdCacheManager.writeBytes(rs, 7, data);
		} catch (Throwable e) {
			// Any Throwable, from the open or a write, skips the writes after it.
			error = e;
		} finally {
			AppScreen.closeStore(rs);
		}
	}

	public final Throwable getError() {
		return error;
	}
}

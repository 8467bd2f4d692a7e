import javax.microedition.rms.RecordStore;

/**
 * The high-score record store. Record 1 holds the scores as text, each followed by a comma.
 */
public final class StoreHolder {

	public final String storeName = "HighScores";

	public RecordStore recordStore;

	/**
	 * Returns record 1 as text, or "" when it cannot be read.
	 */
	public final String loadScores() {
		try {
			// A newly created store has no record 1, so getRecord throws and "" is returned.
			recordStore = RecordStore.openRecordStore(storeName, true);
			// The bytes are decoded with the platform default encoding.
			String scores = new String(recordStore.getRecord(1));
			recordStore.closeRecordStore();
			return scores;
		} catch (Exception e) {
			return "";
		}
	}
}

/**
 * Told how a request ended: onSuccess or onError, then onFinish.
 */
public interface ResultListener {

	void onSuccess();

	void onError(Exception ex);

	/**
	 * Called after either onSuccess or onError.
	 */
	void onFinish();
}

/**
 * Result listener that ends the screen's waiting state and passes each outcome on to an optional
 * next listener. Without a next listener, errors are shown on the screen. On finish it ends the
 * screen's request before forwarding.
 */
final class ChainedCallback implements ResultListener {

	private final AppScreen owner;
	private final ResultListener next;

	public ChainedCallback(AppScreen owner, ResultListener next) {
		this.owner = owner;
		this.next = next;
	}

	public final void onSuccess() {
		owner.stopWaiting();
		if (next != null) {
			next.onSuccess();
		}
	}

	public final void onError(Exception ex) {
		owner.stopWaiting();
		if (next != null) {
			next.onError(ex);
		} else {
			owner.showError(ex);
		}
	}

	public final void onFinish() {
		owner.finishRequest();
		if (next != null) {
			next.onFinish();
		}
	}
}

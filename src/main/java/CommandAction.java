/*
 * Result listener that adds one command to the screen when the request succeeds and logs the
 * exception when it fails; finish does nothing.
 */
import javax.microedition.lcdui.Command;

final class CommandAction implements ResultListener {

	private final AppScreen owner;
	private final Command command;

	public CommandAction(AppScreen owner, Command command) {
		this.owner = owner;
		this.command = command;
	}

	public final void onSuccess() {
		owner.addCommand(command);
	}

	public final void onFinish() {
	}

	public final void onError(Exception ex) {
		owner.logError(ex);
	}
}

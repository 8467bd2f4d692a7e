import javax.microedition.lcdui.Command;

/**
 * A Command that also carries a key, a tag and a long description.
 */
final class ActionCommand extends Command {

	private final String key;
	private final String description;
	private final String tag;
	private final Runnable action;

	private ActionCommand(String key, int type, int priority, String tag,
			String longLabel, String shortLabel, Runnable action) {
		super(shortLabel, type, priority);
		this.key = key;
		this.tag = tag;
		this.description = longLabel;
		this.action = action;
	}

	public ActionCommand(String key, int type, int priority, String tag,
			String longLabel, String shortLabel) {
		// The action is always null when this constructor is used.
		this(key, type, priority, tag, longLabel, shortLabel, null);
	}

	public ActionCommand(String longLabel, String shortLabel, int type,
			int priority) {
		// The long label is the description; key, tag and action are left null.
		this(null, type, priority, null, longLabel, shortLabel, null);
	}

	public final String getKey() {
		return key;
	}

	public final String getDescription() {
		return description;
	}

	public final String getTag() {
		return tag;
	}

	public final Runnable getAction() {
		return action;
	}
}

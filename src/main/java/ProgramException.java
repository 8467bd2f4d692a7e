/**
 * Unchecked exception with an optional message and nothing more.
 */
public final class ProgramException extends RuntimeException {

	public ProgramException() {
	}

	public ProgramException(String message) {
		super(message);
	}
}

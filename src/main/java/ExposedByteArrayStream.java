import java.io.ByteArrayOutputStream;

/**
 * Lets the written bytes be read without the copy that toByteArray makes.
 */
public final class ExposedByteArrayStream extends ByteArrayOutputStream {

	public ExposedByteArrayStream(int size) {
		super(size);
	}

	public final byte[] getBuffer() {
		// This is the live array. It may be longer than getCount, and only its first getCount
		// bytes are written.
		return buf;
	}

	public final int getCount() {
		return count;
	}
}

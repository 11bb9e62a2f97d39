/*
 * Compares record bytes decoded as strings in the platform default encoding, then inverts the
 * natural order so that larger strings sort first.
 */
import javax.microedition.rms.RecordComparator;

// Orders records by their string value, highest first.
final class ReverseRecordComparator implements RecordComparator {
	public final int compare(final byte[] a, final byte[] b) {
		final String first = new String(a);
		final String second = new String(b);

		final int res = first.compareTo(second);

		if (res == 0) {
			return RecordComparator.EQUIVALENT;
		} else if (res > 0) {
			// A positive compareTo result means a is larger, so it is reported as PRECEDES; for
			// example, "b" against "a" places "b" first.
			return RecordComparator.PRECEDES;
		}

		return RecordComparator.FOLLOWS;
	}
}

/*
 * Wraps one record store of strings; openStore must be called first, since every other instance
 * method uses the store it opens. Strings are saved as default-encoded bytes and read back either
 * all in record-id order or as up to five in ReverseRecordComparator order.
 */
import java.util.Vector;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordStoreHelper {
	private RecordStore recordStore = null;

	public final void openStore(final String storeName) {
		try {
			recordStore = RecordStore.openRecordStore(storeName, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void closeStore() {
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public final void addRecord(String s) {
		final byte[] bytes = s.getBytes();
		try {
			recordStore.addRecord(bytes, 0, bytes.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final Vector getRecentRecords() {
		final Vector strings = new Vector();
		RecordEnumeration enumeration = null;
		try {
			if (this.recordStore.getNumRecords() > 0) {
				final RecordComparator comparator = new ReverseRecordComparator();
				enumeration = this.recordStore.enumerateRecords(null, comparator, false);

				while (enumeration.hasNextElement()) {
					final String record = new String(enumeration.nextRecord());
					// Only the first five records in comparator order that are not "0" are kept;
					// "0" records are skipped without counting, and later records are still
					// enumerated but dropped.
					if (strings.size() < 5) {
						if (!record.equals("0")) {
							strings.addElement(record);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (enumeration != null)
				enumeration.destroy();
		}
		return strings;
	}

	public final Vector readAllRecords() {
		final Vector records = new Vector();
		try {
			byte[] rec = new byte[5];
			// Reads ids 1 through getNumRecords in order, so ids must be contiguous; a missing id
			// throws and the result comes back empty.
			for (int i = 1; i <= this.recordStore.getNumRecords(); i++) {
				// The buffer only grows, so the size returned by getRecord, not rec.length, bounds
				// each string.
				if (this.recordStore.getRecordSize(i) > rec.length)
					rec = new byte[this.recordStore.getRecordSize(i)];

				final int size = this.recordStore.getRecord(i, rec, 0);
				records.addElement(new String(rec, 0, size));
			}
		} catch (Exception e) {
			// A partial read is no saved game
			e.printStackTrace();
			records.removeAllElements();
		}

		return records;
	}

	public static void deleteStore(final String storeName) {
		if (RecordStore.listRecordStores() != null)
			try {
				RecordStore.deleteRecordStore(storeName);
			} catch (Exception e) {
			}
	}
}

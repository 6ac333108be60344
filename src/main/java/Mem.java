/*
 * Persists two string settings on the device, each in its own record store named after its key and
 * held in that store's first record. The getters fall back to a default ("" for the password, "/"
 * for the last URL) when nothing is stored yet or the store throws.
 */
import javax.microedition.rms.RecordStore;

/**
 * Menyimpan password dan direktori terakhir di RecordStore ponsel
 */

public class Mem {

	public static String getPassword() {
		return read("password", "");
	}

	public static void setPassword(String s) {
		write("password", s);
	}

	public static String getLastURL() {
		return read("lastURL", "/");
	}

	public static void setLastURL(String s) {
		write("lastURL", s);
	}

	private static String read(String name, String def) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			// Only record 1 is ever read, so a store that already holds a value is updated in
			// place by write instead of gaining a second record.
			byte[] b = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
			rs.closeRecordStore();
			if (b != null) {
				return new String(b);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return def;
	}

	private static void write(String name, String s) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			byte[] b = s.getBytes();
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, b, 0, b.length);
			} else {
				rs.addRecord(b, 0, b.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

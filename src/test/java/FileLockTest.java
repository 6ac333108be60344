/*
 * Drives the FileLock MIDlet end to end inside a headless MicroEmulator, using a home directory
 * that is wiped for every test and whose file-system root holds plain and .Terkunci-suffixed
 * files. setUp seeds those files and launches the emulator on a background thread. Each test then
 * steers the UI with press, mark, select and type, which act on the screen that waitFor last
 * returned, so waitFor must follow every action that shows a new screen. Assertions check the UI
 * texts, the files left on disk and the stored settings.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Comparator;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;
import org.microemu.microedition.ImplFactory;

/**
 * Menjalankan FileLock di MicroEmulator tanpa layar dan memakainya seperti pengguna
 */
public class FileLockTest {

	/**
	 * Emulated file-system root; it is static so the exists helper can resolve names against it.
	 */
	static File root;
	/**
	 * Screen last returned by waitFor; press, mark and type act on it, and waitFor skips it as
	 * already seen.
	 */
	Displayable screen;

	@Before
	public void setUp() throws Exception {
		// MicroEmulator menyimpan RecordStore di user.home yang pertama, jadi dihapus isinya
		File home = new File("target/home").getAbsoluteFile();
		System.setProperty("java.awt.headless", "true");
		System.setProperty("user.home", home.getPath());
		if (home.exists()) {
			// Deleting in reverse path order removes children before their directories, so stored
			// settings from earlier tests are gone and each test starts with no password.
			Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		root = new File(home, ".microemulator/filesystem/root1");
		new File(root, "docs").mkdirs();
		// Names ending in .Terkunci stand for locked files; docs mixes both kinds for the
		// folder-wide commands.
		for (String name : new String[] { "a.txt", "b.txt", "c.txt.Terkunci", "d.txt.Terkunci", "docs/e.txt",
				"docs/f.txt.Terkunci", "docs/g.txt" }) {
			new File(root, name).createNewFile();
		}
		start();
	}

	static boolean exists(String name) {
		return new File(root, name).exists();
	}

	void start() {
		new Thread(new Runnable() {
			public void run() {
				// The file-based record store lives under user.home, so settings survive a restart
				// within one test.
				Headless.main(new String[] { "--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
						"--appclassloader", "system", "FileLock" });
			}
		}).start();
	}

	void restart() throws Exception {
		// Leaves through the Keluar command and waits for the Launcher before starting again, so
		// the new MIDlet does not overlap the old one.
		press("Keluar");
		waitFor("Launcher");
		start();
	}

	/** Koneksi file yang masih terbuka di MicroEmulator */
	static int openConnections() throws Exception {
		Object impl = ImplFactory.getCGFImplementation("file://localhost/");
		// The size of this private list, read by reflection, is how the tests count file
		// connections left open.
		Field field = impl.getClass().getDeclaredField("openConnection");
		field.setAccessible(true);
		return ((java.util.List<?>) field.get(impl)).size();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
	}

	/** Menunggu layar baru dengan judul ini */
	Displayable waitFor(String title) throws Exception {
		// Polls up to 200 times at 50 ms, about ten seconds in all. A screen identical to the
		// previous one is ignored, so waiting for an unchanged title only succeeds once a fresh
		// screen object appears.
		for (int i = 0; i < 200; i++) {
			try {
				// Before the MIDlet or its display is ready this lookup throws
				// NullPointerException, which only means try again.
				Displayable d = display().getCurrent();
				if (d != screen && title.equals(d.getTitle())) {
					return screen = d;
				}
			} catch (NullPointerException e) {
			}
			Thread.sleep(50);
		}
		fail("no screen " + title + ", but " + screen.getTitle());
		return null;
	}

	void press(String label) {
		// Commands are found by exact label among those attached to the current screen's UI and
		// fired with screen as the source, as a user choice would.
		for (Object o : display().getCurrentUI().getCommandsUI()) {
			Command c = ((CommandUI) o).getCommand();
			if (c.getLabel().equals(label)) {
				display().commandAction(c, screen);
				return;
			}
		}
		fail("no command " + label);
	}

	void mark(String entry) {
		List list = (List) screen;
		int i = 0;
		// Linear scan by exact text, so the entry must be in the list.
		while (!list.getString(i).equals(entry)) {
			i++;
		}
		list.setSelectedIndex(i, true);
	}

	void select(String entry) {
		mark(entry);
		// Sends a press and release of key code -5 on the marked entry; in the tests this opens a
		// folder or toggles a file's lock.
		display().keyPressed(-5);
		display().keyReleased(-5);
	}

	void type(String... entries) {
		// Fills the form's text fields in order, so the entries must match the fields' order
		// before OK confirms them.
		for (int i = 0; i < entries.length; i++) {
			((TextField) ((Form) screen).get(i)).setString(entries[i]);
		}
		press("OK");
	}

	void setPassword(String password) throws Exception {
		waitFor("Set Password:");
		// The same value goes into both fields, passing the match check that
		// firstStartSetsPassword shows failing.
		type(password, password);
		waitFor("/");
	}

	void openBrowser(String dir) throws Exception {
		waitFor("Set Password:");
		// Cancelling the password form opens the browser without setting a password; dir is the
		// expected title, the remembered directory after a restart.
		press("Batal");
		waitFor(dir);
	}

	void openRoot() throws Exception {
		openBrowser("/");
		select("root1/");
		waitFor("root1/");
	}

	String alert(String title) throws Exception {
		return ((Alert) waitFor(title)).getString();
	}

	@Test
	public void firstStartSetsPassword() throws Exception {
		waitFor("Set Password:");
		// Differing values give an error alert and leave the stored password empty; OK then
		// returns to the form.
		type("abc", "abd");
		assertEquals("Harap Masukkan Password dengan benar! Password harus sama...!", alert("Weeew..! Error Br0...!"));
		assertEquals("", Mem.getPassword());
		press("OK");
		setPassword("abc");
		assertEquals("abc", Mem.getPassword());
	}

	@Test
	public void laterStartAsksPassword() throws Exception {
		setPassword("abc");
		restart();
		// Once a password is stored, a new start asks for it instead of setting one.
		waitFor("Password:");
		type("abd");
		assertEquals("Password Salah Coy...!", alert("Weeew..! Error Br0...!"));
		press("OK");
		waitFor("Password:");
		type("abc");
		waitFor("/");
		restart();
		waitFor("Password:");
		// Cancelling the prompt leaves the app and returns to the Launcher.
		press("Batal");
		waitFor("Launcher");
	}

	@Test
	public void browseFolders() throws Exception {
		openRoot();
		// Every folder list starts with Kembali, which goes one level up.
		assertEquals("Kembali", ((List) screen).getString(0));
		select("docs/");
		waitFor("root1/docs/");
		select("Kembali");
		waitFor("root1/");
		select("Kembali");
		waitFor("/");
	}

	@Test
	public void lockFileAndFolder() throws Exception {
		openRoot();
		mark("a.txt");
		press("Kunci");
		waitFor("root1/");
		select("b.txt");
		waitFor("root1/");
		mark("c.txt.Terkunci");
		press("Kunci");
		waitFor("root1/");
		// Count taken before locking a folder; it must be unchanged afterwards, so locking the
		// files inside closes each connection it opens.
		int open = openConnections();
		mark("docs/");
		press("Kunci");
		waitFor("root1/");
		assertEquals(open, openConnections());
		// Locking appends .Terkunci, an already suffixed file such as c.txt.Terkunci is still
		// present, and locking a folder renames the files inside it.
		assertTrue(exists("a.txt.Terkunci") && exists("b.txt.Terkunci") && exists("c.txt.Terkunci"));
		assertTrue(exists("docs/e.txt.Terkunci") && exists("docs/f.txt.Terkunci"));
		assertFalse(exists("a.txt") || exists("b.txt"));
	}

	@Test
	public void unlockFileAndFolder() throws Exception {
		openRoot();
		mark("c.txt.Terkunci");
		press("Buka Kunci");
		waitFor("root1/");
		select("d.txt.Terkunci");
		waitFor("root1/");
		// Unlocking a.txt, which has no suffix, leaves it in place.
		mark("a.txt");
		press("Buka Kunci");
		waitFor("root1/");
		mark("docs/");
		press("Buka Kunci");
		waitFor("root1/");
		assertTrue(exists("a.txt") && exists("c.txt") && exists("d.txt") && exists("docs/e.txt") && exists("docs/f.txt"));
		assertFalse(exists("c.txt.Terkunci") || exists("d.txt.Terkunci") || exists("docs/f.txt.Terkunci"));
	}

	@Test
	public void lockMissingFileShowsError() throws Exception {
		openRoot();
		// Removing the file behind the app's back makes locking fail, and the alert names the file
		// and its directory followed by the exception.
		new File(root, "a.txt").delete();
		mark("a.txt");
		press("Kunci");
		assertTrue(alert("Error Bro!").startsWith("Tidak dapat mengakses file a.txt Di Directory root1/\nException: "));
	}

	@Test
	public void changePassword() throws Exception {
		setPassword("abc");
		// Ganti Password reopens the password form; cancelling keeps the old password while
		// confirming replaces it.
		press("Ganti Password");
		openBrowser("/");
		assertEquals("abc", Mem.getPassword());
		press("Ganti Password");
		setPassword("xyz");
		assertEquals("xyz", Mem.getPassword());
	}

	@Test
	public void about() throws Exception {
		openBrowser("/");
		press("Tentang");
		assertTrue(alert("Tentang").contains("Versi: v2.5.0"));
	}

	@Test
	public void exitAndResume() throws Exception {
		openRoot();
		select("docs/");
		waitFor("root1/docs/");
		restart();
		// The last directory is reopened after a restart; once it has been renamed away, the
		// browser falls back to /.
		openBrowser("root1/docs/");
		new File(root, "docs").renameTo(new File(root, "docs2"));
		restart();
		openBrowser("/");
	}
}

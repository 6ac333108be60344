/*
 * A MIDlet that browses the device file system and "locks" files by renaming them with a
 * ".Terkunci" suffix, or "unlocks" them by cutting the name at its last dot. startApp shows one of
 * two password forms, depending on whether Mem.getPassword returns an empty string. commandAction
 * handles every command; a password accepted there, and each navigation or rename request, leads
 * to showCurrDir on a new thread, which rebuilds the list for currDirName. currDirName is shared
 * by these threads and is passed to Mem.setLastURL on exit.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Aplikasi Pengunci File sederhana untuk mengamankan file
 * 
 * - sensitif terhadap huruf kecil besar
 * 
 */

public class FileLock extends MIDlet implements CommandListener {

	private String currDirName;
	private Command view = new Command("OK", Command.ITEM, 1);
	private Command hide = new Command("Kunci", Command.ITEM, 2);
	private Command unhide = new Command("Buka Kunci", Command.ITEM, 3);
	private Command ch_pass = new Command("Ganti Password", Command.ITEM, 4);
	private Command ch_passok = new Command("OK", Command.OK, 1);
	private Command ch_passca = new Command("Batal", Command.CANCEL, 2);
	private Command about = new Command("Tentang", Command.ITEM, 5);
	private Command exit = new Command("Keluar", Command.EXIT, 3);
	/**
	 * t_pass is read only while p_sorg is true, and t_npass and t_cpass only while it is false;
	 * each form build replaces them.
	 */
	private TextField t_pass;
	private TextField t_npass;
	private TextField t_cpass;

	private Image dirIcon;
	private Image fileIcon;
	private Image[] iconList;

	/**
	 * commandAction and f_hide both treat an entry equal to this text as the step up, never as a
	 * file.
	 */
	private static final String UP_DIRECTORY = "Kembali";
	/**
	 * Marks the top level, where showCurrDir lists FileSystemRegistry roots instead of opening a
	 * connection.
	 */
	private static final String MEGA_ROOT = "/";
	private static final String SEP_STR = "/";
        private static final char SEP = '/';
        private static String copyright = 
	"\n" +
	"\n" +
	"\n" +
	"Aplikasi \n" +
	"Pengaman File \n" +
	"\n" +
	"Versi: v2.5.0 \n" +
	"\n" +
	"SONY ERICSSON \n" +
	"\n" +
	"GUNAKAN APLIKASI INI UNTUK MENGUNCI FILE DI PONSEL KAMU \n" +
	"[GAMBAR, MUSIK, VIDEO, DLL...] \n" +
	"AGAR FILE TIDAK DAPAT DIBUKA OLEH ORANG LAIN.\n" +
	"\n" +
	"PENULIS: \n" +
	"Contoh Dev\n" +
	"\n" +
	"SITUS: \n" +
	"http://filelock.example\n" +
	"\n" +
	"E-MAIL: \n" +
	"dev@filelock.example\n" +
	"\n" +
	"COPYRIGHT: \n" +
	"\u00a9 Contoh Dev 2009\n" +
	"\n" +
	"\n" +
	"\n" +
	"\n" +
	"\n" +
	"\n";

	/**
	 * True while the password prompt from getPass is shown, and false while the new-password form
	 * from setPass is shown; it decides what OK and Cancel do.
	 */
	private boolean p_sorg;

	/**
	 * If an icon resource fails to load, the field stays null, and List.append then shows that
	 * entry without an image.
	 */
	public FileLock() {
		currDirName = Mem.getLastURL();

		try {
			dirIcon = Image.createImage("/icons/dir.png");
                        
		} catch (IOException e) {
			dirIcon = null;
		}
		try {
			fileIcon = Image.createImage("/icons/file.png");
		} catch (IOException e) {
			fileIcon = null;
		}
		iconList = new Image[2];
		iconList[0] = fileIcon;
		iconList[1] = dirIcon;

	}

	public void startApp() {

		Form loading = new Form("Pengaman File");
		try {
			loading.append("Silahkan Tunggu...");
			Display.getDisplay(this).setCurrent(loading);

			// An empty stored password counts as "none set", so the user is asked to create one.
			if (Mem.getPassword().equals("")) {
				setPass();
			} else {
				getPass();
			}
		} catch (SecurityException se) {
			// A denied FileConnection permission ends here. The alert is followed by a form whose
			// only command is exit.
			Alert secAlert = new Alert("Weeew..! Error Br0...!",
					"You are not authorized to access the restricted API",
					null, AlertType.ERROR);
			secAlert.setTimeout(Alert.FOREVER);
			Form secAlertForm = new Form("Cannot access FileConnection");
			secAlertForm.append(new StringItem(null,
					"You cannot run this MIDlet with the current permissions. "
							+ "Sign the MIDlet suite, "
							+ "or run it in a different security domain"));
			secAlertForm.addCommand(exit);
			secAlertForm.setCommandListener(this);
			// The two-argument setCurrent shows secAlertForm once the alert is dismissed.
			Display.getDisplay(this).setCurrent(secAlert, secAlertForm);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public void commandAction(Command c, Displayable d) {

		if (c == view) {
                        List curr = (List) d;
			// The selection is read on the event thread and captured as a final string before the
			// worker thread starts.
			final String currFile = curr.getString(curr.getSelectedIndex());
	                // FileConnection calls can block or raise a permission prompt, so they run off
	                // the event thread.
	                new Thread(new Runnable() {
                                public void run() {
                                        // list() marks directories with a trailing '/', so only
                                        // those entries, and the up entry, navigate.
                                        if (currFile.endsWith(SEP_STR) || currFile.equals(UP_DIRECTORY)) {
                                                // Перейти в этот каталог:
                                                traverseDirectory(currFile);
                                        } else {
                                                // Toggle the lock on the selected file
                                                f_hide(currFile,3);
                                       
                                        }   
                                }                 
                            }).start();
		} else if (c == hide) {
			List curr = (List) d;
			final String currFile = curr.getString(curr.getSelectedIndex());
			
			new Thread(new Runnable() {
				public void run() {
					f_hide(currFile, 1);
				}
			}).start();
			
		} else if (c == unhide) {
			List curr = (List) d;
			final String currFile = curr.getString(curr.getSelectedIndex());
			
			new Thread(new Runnable() {
				public void run() {
					f_hide(currFile, 2);
				}
			}).start();
			
		} else if (c == exit) {
			// currDirName is handed to Mem before exit; other exits, such as Cancel at the prompt,
			// skip this step.
			Mem.setLastURL(currDirName);
			destroyApp(false);
		} else if (c == ch_pass) {
			setPass();
		} else if (c == ch_passok) {

			if (p_sorg) {
				// The entered text must equal the stored password exactly, including letter case.
				if (t_pass.getString().equals(Mem.getPassword())) {
					new Thread(new Runnable() {
						public void run() {
							showCurrDir();
						}
					}).start();
				} else {
					Alert secAlert = new Alert("Weeew..! Error Br0...!",
							"Password Salah Coy...!", null, AlertType.ERROR);
					secAlert.setTimeout(Alert.FOREVER);
					Display.getDisplay(this).setCurrent(secAlert);
				}
			} else if (t_npass.getString().equals(t_cpass.getString())) {
				new Thread(new Runnable() {
					public void run() {
						Mem.setPassword(t_npass.getString());
						showCurrDir();
					}
				}).start();
			} else {
				Alert secAlert = new Alert(
						"Weeew..! Error Br0...!",
						"Harap Masukkan Password dengan benar! Password harus sama...!",
						null, AlertType.ERROR);
				secAlert.setTimeout(Alert.FOREVER);
				Display.getDisplay(this).setCurrent(secAlert);
			}
		} else if (c == ch_passca) {
			// Cancel at the prompt quits the app. Cancel on the new-password form keeps the old
			// password and opens the browser, even on a first run.
			if (p_sorg) {
				destroyApp(false);
			} else {
				new Thread(new Runnable() {
					public void run() {
						showCurrDir();
					}
				}).start();
			}
		} else if (c == about) {
			Alert aboutAlert = new Alert("Tentang");
			aboutAlert.setString(copyright);
			aboutAlert.setTimeout(Alert.FOREVER);
			Display.getDisplay(this).setCurrent(aboutAlert);
		}

	}

	/**
	 * A new List is built on each call. Roots come from FileSystemRegistry; other directories are
	 * opened, listed and then closed before display, with the up entry first.
	 */
	void showCurrDir() {
		FileConnection currDir = null;
		Enumeration e;
		List browser;
		try {
			if (MEGA_ROOT.equals(currDirName)) {
				e = FileSystemRegistry.listRoots();
				browser = new List(currDirName, List.IMPLICIT);
			} else {
				currDir = (FileConnection) Connector.open("file://localhost/"
						+ currDirName);
				e = currDir.list();
				browser = new List(currDirName, List.IMPLICIT);
				browser.append(UP_DIRECTORY, dirIcon);
			}

			while (e.hasMoreElements()) {
				String fileName = (String) e.nextElement();
				if (fileName.charAt(fileName.length() - 1) == SEP) {
					browser.append(fileName, dirIcon);
				} else {
					browser.append(fileName, fileIcon);
				}
			}
			// Selecting an item fires view, which either navigates or toggles the lock.
			browser.setSelectCommand(view);
			browser.addCommand(hide);
			browser.addCommand(unhide);
			browser.addCommand(ch_pass);
			browser.addCommand(about);
			browser.addCommand(exit);
			browser.setCommandListener(this);
			// show the browser list
			if (currDir != null) {
				currDir.close();
				}
				Display.getDisplay(this).setCurrent(browser);

		} catch (IOException ioe) {
			ioe.printStackTrace();
			try {
				if (currDir != null) {
					currDir.close();
				}
			} catch (IOException e2) {
			}
			// The directory is gone: show the roots
			currDirName = MEGA_ROOT;
			// This recursion ends, because the root branch never opens a connection or throws
			// IOException.
			showCurrDir();
		}
	}

	/**
	 * At the root, picking "root1/" makes currDirName "root1/". From "root1/photos/" (length 13),
	 * the search for '/' starts at index 11 and finds index 5, which gives "root1/". From
	 * "root1/", no earlier slash is found, so the result is MEGA_ROOT.
	 */
	void traverseDirectory(String fileName) {
		if (currDirName.equals(MEGA_ROOT)) {
			if (fileName.equals(UP_DIRECTORY)) {
				// Already at the root
				return;
			}
			// Выбранное имя - имя следующего устройства.
			currDirName = fileName;
		} else if (fileName.equals(UP_DIRECTORY)) {
			// Перейти к предыдущему каталогу:
			int i = currDirName.lastIndexOf(SEP, currDirName.length() - 2);
			if (i != -1) {
				currDirName = currDirName.substring(0, i + 1);
			} else {
				currDirName = MEGA_ROOT;
			}
		} else {
			// Перейти к подкаталогу:
			currDirName = currDirName + fileName;
		}
		showCurrDir();
	}

	// s: 1 = lock only, 2 = unlock only, otherwise toggle
	void f_hide(String fileName, int s) {
		try {
			if (fileName.equals(UP_DIRECTORY)) {
				return;
			}
			FileConnection file = (FileConnection) Connector.open("file://localhost/" + currDirName + fileName);
			FileConnection newfile = null;
			

			// check if we have a file or a directory
			if (fileName.endsWith(SEP_STR)) {
				// For a directory, only its direct non-directory children are renamed;
				// subdirectories are not visited.
				Enumeration e = file.list();

				while (e.hasMoreElements()) {
					String entry = (String) e.nextElement();

					if (entry.charAt(entry.length() - 1) != SEP) {
						if (entry.endsWith(".Terkunci")) {
							if (s != 1) {
								newfile = (FileConnection) Connector
										.open("file://localhost/"
												+ currDirName + fileName + entry);
								// The name is cut at its last dot, so "song.mp3.Terkunci" becomes
								// "song.mp3".
								newfile.rename(entry.substring(0, entry.lastIndexOf('.')));
							}
						} else {
							if (s != 2) {
								newfile = (FileConnection) Connector
										.open("file://localhost/"
												+ currDirName + fileName + entry);
								// "song.mp3" becomes "song.mp3.Terkunci".
								newfile.rename(entry.concat(".Terkunci"));
								}
						}
					}
					if (newfile != null) {
						newfile.close();
					}
				}
			} else {
				// In toggle mode (s is neither 1 nor 2), a locked name is unlocked and any other
				// name is locked.
				if (fileName.endsWith(".Terkunci")) {
					if (s != 1) {
						file.rename(fileName.substring(0, fileName.lastIndexOf('.')));
					}
				} else {
					if (s != 2) {
						file.rename(fileName.concat(".Terkunci"));
					}
				}
			}
			file.close();

			// The list is rebuilt so that the new names appear.
			showCurrDir();
		} catch (Exception ex) { // Разные исключения
			// Any failure ends here, for example a rename to a name that already exists. The list
			// is then not refreshed.
			Alert errAlert = new Alert("Error Bro!",
					"Tidak dapat mengakses file " + fileName + " Di Directory "
							+ currDirName + "\nException: " + ex.getMessage(),
					null, AlertType.ERROR);
			errAlert.setTimeout(Alert.FOREVER);
			Display.getDisplay(this).setCurrent(errAlert);
		}
	}

	/**
	 * Both fields are masked and hold at most 10 characters. Setting p_sorg to false routes OK to
	 * the match check.
	 */
	void setPass() {
		Form newpass = new Form("Set Password:");
		t_npass = new TextField("Masukkan Password:", null, 10,
				TextField.PASSWORD);
		t_cpass = new TextField("Konfirmasi Password:", null, 10,
				TextField.PASSWORD);
		newpass.append(t_npass);
		newpass.append(t_cpass);
		newpass.addCommand(ch_passok);
		newpass.addCommand(ch_passca);
		newpass.setCommandListener(this);
		p_sorg = false;
		Display.getDisplay(this).setCurrent(newpass);
	}

	/**
	 * Setting p_sorg to true routes OK to the comparison with Mem.getPassword.
	 */
	void getPass() {
		Form getpass = new Form("Password:");
		t_pass = new TextField("Masukkan Password:", null, 10,
				TextField.PASSWORD);
		getpass.append(t_pass);
		getpass.addCommand(ch_passok);
		getpass.addCommand(ch_passca);
		getpass.setCommandListener(this);
		p_sorg = true;
		Display.getDisplay(this).setCurrent(getpass);
	}

}

/*
 * Runs a registration and login flow on a MIDP screen and keeps the account credentials (two long
 * keys and an int id) in static fields, loaded from RecordSettings when the class initialises. The
 * constructor must run first, because it sets the display and builds the shared form and menu
 * list. It then either shows the menu or login path, or fetches the stored profile. commandAction
 * moves between steps by checking the current command against screenState. Every network step runs
 * as launch method, then a new thread, then a public start method, then a private send method. The
 * send method clears the shared form, shows a progress line, builds a query through
 * CNewsViewApp.buildQuery, fetches it, reads a leading status byte and writes the outcome into the
 * same form; disposeScreen later drops all screen objects.
 */
package unnamed;

import PrileVex.CNewsViewApp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Registration screen: registers a new profile or logs in with an existing
 * id and code, then shows the stored profile.
 */
public final class RegistrationScreen implements CommandListener { 
/* ------------------------------------------------------------------------
    Intro
   ------------------------------------------------------------------------ */    
	
    static {
        // Runs once when the class initialises, before introText and profileHeader below, since
        // static initialisers and field initialisers run in source order; the returned text is not
        // kept.
        Messages.getMessage(205);
    }
    /**
     * Shown above the numeric id and code fields in showRegisterForm; public and non-final, so
     * other code can replace it.
     */
    public static String introText = Messages.getMessage(206);
/**
 * Heading placed at the top of the form built by showProfileForm.
 */
public static String profileHeader = Messages.getMessage(207);	
/**
 * When true, showMenu goes straight to startLogin and the profile choice is never built.
 * Registration then uses profiles[0], OK after a finished step closes the screen instead of
 * refetching, and sendFetchProfile adds no toggle command.
 */
public static boolean singleProfile = true;
	
/* ------------------------------------------------------------------------
    Durable
   ------------------------------------------------------------------------ */    
	
    // stored credentials: the two session keys and the user id
    public static long sessionKey1, sessionKey2;
    public static int userId;
    
    // when set and not subscribed, toggling asks for confirmation first
    private static byte pendingState;
    
    /**
     * Read from the profile response; a value above zero picks the alternate toggle label and
     * makes sendToggle send act=0, while zero sends act=1.
     */
    private static byte subscribedFlag;
    
    static {
		// A missing key falls back to "0". Any exception while reading or parsing resets all three
		// values to zero, so a partial set is never kept and the constructor takes the menu path.
		try {
        sessionKey1 = Long.parseLong(RecordSettings.getValue("regid1", "0"));
        sessionKey2 = Long.parseLong(RecordSettings.getValue("regid2", "0"));
        userId = Integer.parseInt(RecordSettings.getValue("reglogin", "0"));
		} catch (Exception e) {
			sessionKey1 = 0;
			sessionKey2 = 0;
			userId = 0;
		}
    }
    /**
     * Writes all three values as decimal strings under the same keys read at class initialisation,
     * so the next start restores them; userId is widened to long, which leaves its digits
     * unchanged.
     */
    private static void saveSettings() {
		CNewsViewApp.settings.putValue("regid1",Long.toString(sessionKey1));
		CNewsViewApp.settings.putValue("regid2",Long.toString(sessionKey2));
		CNewsViewApp.settings.putValue("reglogin",Long.toString(userId));		
    }
    
    /**
     * Filled by loadProfiles in server order, and reset to null at the start of each load. Its
     * indexes match the profileChoice entries built from it.
     */
    private static NewsItem[] profiles;
    
/* ------------------------------------------------------------------------
    Screens
   ------------------------------------------------------------------------ */    
    
    private static Display display;
    private static Displayable returnScreen; // destination after exiting here.  null when not open.
    
    /**
     * The same Form is reused for every step; each step clears it with TextUtils.clearForm before
     * appending its own items.
     */
    private static Form form; // shared form used for all steps

    private static CList accountListForm; // menu to choose signup or login
	/**
	 * The gender index plus one is sent as the gender parameter; profileChoice exists only when
	 * singleProfile is false.
	 */
	private static ChoiceGroup genderChoice, profileChoice;
	/**
	 * idField and codeField are recreated by both showRegisterForm (numeric id and code) and
	 * showProfileForm (free text). sendVerify parses them as id and code, while sendRegistration
	 * sends them as fname and lname, so their meaning depends on the form shown last.
	 */
	private static TextField
		idField, codeField, phoneField, emailField, cityField, countryField, modelField, birthDateField; 

/* ------------------------------------------------------------------------
    Commands
   ------------------------------------------------------------------------ */    
	
    private static Command
     okCommand = new Command(Messages.getMessage(3), Command.OK, 2),
     backCommand = new Command(Messages.getMessage(61), Command.BACK, 3),
	 actionCommand;
	 
	 
/* ------------------------------------------------------------------------
    Miscellaneous variables
   ------------------------------------------------------------------------ */
	private static int screenState;
	/**
	 * Not final, but never reassigned in this class; screenState holds one of these values, and
	 * commandAction compares against them.
	 */
	private static int 
	STATE_START = 1, STATE_MENU = 2,
	STATE_PROFILE_FORM = 3, STATE_REGISTER_FORM = 4, STATE_VERIFIED = 5,
	STATE_CODE_ENTRY = 6, STATE_REGISTERED = 7, STATE_SAVING = 8, STATE_LOGIN = 9, 
	STATE_TOGGLED = 10, STATE_CONFIRM = 11;

 
/**
 * Shows the stored profile if credentials are saved, otherwise the menu.
*/
public RegistrationScreen (Display display, Displayable returnScreen) {
    
		// Kept in static fields so the static step methods and their worker threads can reach the
		// display and form.
		RegistrationScreen.display = display;
		
		// With no destination given, closing returns to whatever was showing when the screen
		// opened.
		RegistrationScreen.returnScreen = returnScreen != null ? returnScreen : RegistrationScreen.display.getCurrent();
		
		// The form and the menu list carry the same OK and Back commands with this object as
		// listener, so commandAction handles both.
		form = new Form(Messages.getMessage(212));
			form.addCommand(okCommand);
			form.addCommand(backCommand); 

			form.setCommandListener(this);
		
			// STATE_MENU
			accountListForm = new CList();
			accountListForm.setTitle(Messages.getMessage(212));
			accountListForm.addCommand(okCommand);
			accountListForm.addCommand(backCommand);
			accountListForm.setCommandListener(this);
		
				// if no registration or profile id yet show the menu
				if (sessionKey1 == 0 || sessionKey2 == 0 || userId == 0) {
		
			// Any zero credential counts as not registered.
			showMenu();
		
		} else {
			
					// The form is made current first, so the fetch's progress line and its result
					// appear on it.
					display.setCurrent(form);
				launchFetchProfile();
			// continue saved registration
		}
		
	}

	
	
/**
 * OK moves a step forward and Back moves a step back, chosen by screenState. States set at the
 * start of a network step stay in place when that step fails, which gives failed steps their own
 * OK and Back paths.
 */
public final void commandAction (Command c, Displayable d) {
    if (c == RegistrationScreen.okCommand) {
		
		// STATE_START is set by launchFetchProfile, and sendFetchProfile never changes it, so OK
		// on a shown profile closes the screen.
		if (screenState == STATE_START) {
		disposeScreen();
		} else if (screenState == STATE_MENU) {
			// On the menu list, OK acts on the selected item through backToForm.
			backToForm();
		} else if (screenState == STATE_REGISTER_FORM) {
			launchVerify();
		} else if (screenState == STATE_VERIFIED 
			|| screenState == STATE_REGISTERED
			|| screenState == STATE_REGISTERED
			|| screenState == STATE_TOGGLED) {
				
				// After a successful step, a single-profile setup closes; otherwise the profile is
				// fetched again to show the new data.
				if (singleProfile) {
		disposeScreen();
				} else {
			launchFetchProfile();
				}
		} else if (screenState == STATE_CODE_ENTRY) {
			// STATE_CODE_ENTRY remains only after a failed verify, so OK offers an empty id and
			// code form again.
			showRegisterForm();
		} else if (screenState == STATE_LOGIN) {
		// With singleProfile, showMenu restarts startLogin, which reloads the profile list.
		showMenu();
		} else if (screenState == STATE_PROFILE_FORM) {
			launchRegistration();
		} else if (screenState == STATE_SAVING) {
			// STATE_SAVING remains after a failed registration; reloading the profiles rebuilds
			// the form, so entered values are lost.
			startLogin();
		} else if (screenState == STATE_CONFIRM) {
			// Reached through askConfirm: OK confirms and sends the toggle.
			launchToggle();
		} else {
		disposeScreen();
		}
	} else if (c == RegistrationScreen.backCommand) {
		if (screenState == STATE_START || screenState == STATE_MENU) {
		// Back from the first screen or the menu leaves the flow entirely.
		disposeScreen();
         } else if (screenState == STATE_VERIFIED
			|| screenState == STATE_CONFIRM
			|| screenState == STATE_TOGGLED) {
			
			// Back from these profile-related states refetches the profile instead of leaving.
			launchFetchProfile();
        } else if (screenState == STATE_CODE_ENTRY) {
			showRegisterForm();
		} else if ((screenState == STATE_LOGIN || screenState == STATE_PROFILE_FORM) && singleProfile) {
			disposeScreen();
		} else if (screenState == STATE_LOGIN) {
			showMenu();
		} else if (screenState == STATE_PROFILE_FORM) {
			showMenu();
		} else if (screenState == STATE_REGISTERED) {
			showMenu();
		} else if (screenState == STATE_SAVING) {
		showMenu();
		} else {
		disposeScreen();
		}
		
	} else if (c == actionCommand) {
			// actionCommand exists only after sendFetchProfile added it. A positive pendingState
			// from the server while not subscribed routes through a confirmation step; otherwise
			// the toggle is sent at once.
			if (pendingState > 0 && subscribedFlag == 0) {
				askConfirm();
			} else {
				launchToggle();
		}
	} else if (c == CList.selectCommand && screenState == STATE_MENU) {
		// Choosing a list item directly works like OK, but only while the menu is showing.
		backToForm();
		}
	}


/* ------------------------------------------------------------------------
    Menu
   ------------------------------------------------------------------------ */

private static void showMenu() {
	// The state is set before the check, but startLogin overwrites it with STATE_LOGIN.
	screenState = STATE_MENU;
	if (singleProfile) {
		startLogin();
		return;
	}
	// Index 1 leads to the id and code form in backToForm; any other index, including no
	// selection, leads to loading profiles.
	accountListForm.clear();
	accountListForm.addItem(Messages.getMessage(217));
	accountListForm.addItem(Messages.getMessage(218));
	display.setCurrent(accountListForm);
}

private static void backToForm() {
	// Reads the list's public selectedIndex field directly.
	if (RegistrationScreen.accountListForm.selectedIndex == 1) {
    showRegisterForm();
	} else {
		startLogin();
	}
		// For the login path the form is still empty here; the worker thread appends to it
		// afterwards.
		display.setCurrent(form);
}
	
	/**
	 * Form with the id and code fields.
	 */
	private static void showRegisterForm() {
		// Both fields are NUMERIC with at most 25 characters; sendVerify parses the id as an int
		// and sends the code text unchanged.
		screenState = STATE_REGISTER_FORM;
		TextUtils.clearForm(form);
		form.append(introText);
		idField = new TextField(Messages.getMessage(195), "", 25, TextField.NUMERIC);
		form.append(idField);
         codeField = new TextField(Messages.getMessage(92), "", 25, TextField.NUMERIC); 
		form.append(codeField);
	}

/* ------------------------------------------------------------------------
	    Show Login 
	   ------------------------------------------------------------------------ */
		private static void startLogin() {
			
			// The state is set and the form cleared on the calling thread, before the worker
			// starts appending.
			screenState = STATE_LOGIN;
			TextUtils.clearForm(form);
			// The network call runs off the event thread so the UI stays responsive; every launch
			// method here uses the same pattern.
			new Thread(new Runnable() {
					public void run() {
					startLoadProfiles();
  	  			}
    			}).start();
		
	}
	
/**
 * Sends op=1 and reads a status byte. On status 0 it reads an int count followed by that many
 * entries of one int and three UTF strings. A non-empty list opens the profile form; an empty list
 * or a non-zero status leaves an error line on the form.
 */
private static void loadProfiles() {
		
		StringBuffer b = new StringBuffer();
	 	DataInputStream r = null;
		
		try {
			
			// Cleared first so a failed load leaves no stale list behind.
			profiles = null;
			
/* ------------------------------------------------------------------------
   	Load Profiles
	------------------------------------------------------------------------ */
	
			b.setLength(0);
			b.append(Messages.getMessage(33));
			b.append("...");
		// This progress line stays until the response arrives, when the form is cleared again.
		RegistrationScreen.form.append(b.toString());
      b.setLength(0);
		// As in every request built here, the keys appear in alphabetical order; ts takes a fresh
		// TextUtils.nextInt value each time.
		b.append("op=1");
		b.append("&ts=");
		b.append(TextUtils.nextInt());
		
		String s = CNewsViewApp.buildQuery(b.toString(), "B49PUser.aspx", true);

		b.setLength(0);
		b.append("http://");
	b.append(CNewsViewApp.serverHost);
		b.append("/PUser.aspx?");
		b.append(s);


			 // The whole response arrives as one byte array; DataInputStream reads it in Java's
			 // big-endian order, starting with the status byte.
			 r = new DataInputStream(new ByteArrayInputStream(CNewsViewApp.downloader.fetch(b.toString(), true)));
			byte errorCode = r.readByte();
			
		TextUtils.clearForm(RegistrationScreen.form);
			
			if (errorCode == 0) {
			
			int i, c = r.readInt();
			
			// each entry holds at least an int and three UTF length prefixes
			if (c < 0 || c > r.available() / 10) {
				// Example: with 95 bytes left, 95 / 10 = 9, so a count of 10 or a negative count
				// fails here before the array is allocated; the exception reaches the Throwable
				// handler below.
				throw new IOException();
			}
			
		 profiles = new NewsItem[c];
			for (i = 0; i < c; i++) {
			// The id int comes first, then the three strings; showProfileForm later uses body and
			// title for labels, and sendRegistration uses id.
			profiles[i] = new NewsItem(r.readInt(), r.readUTF(), r.readUTF(), r.readUTF());
		}

  			if (c > 0) {
	// Runs on this worker thread; showProfileForm makes the form current itself.
	showProfileForm ();
			} else {
				// no profiles available
				
				b.setLength(0);
				b.append(Messages.getMessage(88));
				b.append(": ");
				// An empty list reports the status text for code 16, not the code the server
				// returned, which was 0.
				b.append(CNewsViewApp.getStatusText((byte) 16));
			RegistrationScreen.form.append(b.toString());
				
			}
			} else {
				
				b.setLength(0);
				b.append(Messages.getMessage(88));
				b.append(": ");
				b.append(CNewsViewApp.getStatusText(errorCode));
			RegistrationScreen.form.append(b.toString());
				
			}
			
   		} catch (OutOfMemoryError e) {
		TextUtils.clearForm(RegistrationScreen.form);
			// Frees memory before the message is appended, so showing it needs little extra
			// allocation.
			CNewsViewApp.freeMemory(); 
			RegistrationScreen.form.append(Messages.getMessage(66));
		} catch (Throwable e) {
		TextUtils.clearForm(RegistrationScreen.form);
			b.setLength(0);
          // Any other failure, including a parse error or a short response, is shown as an error
          // text on the form.
          Messages.appendError(b, e);
		RegistrationScreen.form.append(b.toString());
		} finally {
		// Close errors are ignored so they cannot replace the message already shown.
		try { r.close(); } catch (Throwable e) {}
		}
		
	}
	
	private static void showProfileForm() {
		// Builds eight free-text fields of up to 50 characters and a two-item gender choice. A
		// profile choice is added only when singleProfile is false.
		screenState = STATE_PROFILE_FORM;
	display.setCurrent(RegistrationScreen.form);
	TextUtils.clearForm(form);
	form.append(profileHeader);
		idField = new TextField(Messages.getMessage(196), "", 50, TextField.ANY);
		form.append(idField);
         codeField = new TextField(Messages.getMessage(197), "", 50, TextField.ANY); 
		form.append(codeField);
         phoneField = new TextField(Messages.getMessage(198), "", 50, TextField.ANY); 
		form.append(phoneField);
         emailField = new TextField(Messages.getMessage(199), "", 50, TextField.ANY); 
		form.append(emailField);
		String[] choices = { Messages.getMessage(208), Messages.getMessage(209) };
		genderChoice = new ChoiceGroup(Messages.getMessage(200), ChoiceGroup.EXCLUSIVE, choices, null);
		form.append(genderChoice);
         cityField = new TextField(Messages.getMessage(201), "", 50, TextField.ANY); 
		form.append(cityField);
         countryField = new TextField(Messages.getMessage(202), "", 50, TextField.ANY); 
		form.append(countryField);
         modelField = new TextField(Messages.getMessage(203), "", 50, TextField.ANY); 
		form.append(modelField);
         birthDateField = new TextField(Messages.getMessage(204), "", 50, TextField.ANY); 
		form.append(birthDateField);
		
    // Each label joins body and title with a space, in the same order as profiles, so a chosen
    // index maps straight back to profiles.
    String[] s = new String[profiles.length];

    StringBuffer b = new StringBuffer();
	int i;
   	for (i = 0; i < profiles.length; i++) {

    b.setLength(0);
		b.append(profiles[i].body);
		b.append(' ');
	   	b.append(profiles[i].title);
		s[i] = b.toString();
	}
	
	// Without the choice, sendRegistration falls back to profiles[0].
	if (!singleProfile) {
    profileChoice = new ChoiceGroup(Messages.getMessage(210), ChoiceGroup.EXCLUSIVE, s, null);
	form.append(profileChoice);
	}
	}
/* ------------------------------------------------------------------------
    Thread
   ------------------------------------------------------------------------ */
	
	private static void launchRegistration() {
        // Cleared before the thread starts, so the worker's progress line appears on an empty
        // form.
        TextUtils.clearForm(RegistrationScreen.form);
		new Thread(new Runnable() {
      			public void run() {
					startRegistration();
  				}
    		}).start();
	}


/* ------------------------------------------------------------------------
		Send Profile
	   ------------------------------------------------------------------------ */
private static void sendRegistration() {

    // Sends op=2 with every profile field. On status 0 it stores the returned id and second key
    // and sets STATE_REGISTERED; on any failure the state stays STATE_SAVING.
    StringBuffer b = new StringBuffer();
	 	DataInputStream r = null;
			// Collects the parameters sorted, so the order of the insertSorted calls below does
			// not affect the final query.
			SortedStringVector params = new SortedStringVector();
		try {
			
			screenState = STATE_SAVING;
            
			b.setLength(0);
			b.append(Messages.getMessage(33)).append("...");
		RegistrationScreen.form.append(b.toString());

         params.insertSorted("op=2");
			b.setLength(0);
			b.append("ck1=");
        // A new first key is made for each attempt and stored right away; it is persisted only on
        // success, through saveSettings.
        sessionKey1 = TextUtils.nextLong();		  
			b.append(sessionKey1);
		params.insertSorted(b.toString());
			b.setLength(0);
			b.append("plid=");
			if (!singleProfile) {
				// The chosen index is valid for profiles because the labels were built in the same
				// order.
				b.append(profiles[profileChoice.getSelectedIndex()].id);
			} else {
				b.append(profiles[0].id);
			}
		params.insertSorted(b.toString());
			b.setLength(0);
			b.append("fname=");
          // Free text is URL-encoded; numeric values such as gender and ts are appended as digits.
          b.append(UrlEncoder.encode(idField.getString()));
		params.insertSorted(b.toString());
			b.setLength(0);
			b.append("lname=");
				
				
          b.append(UrlEncoder.encode(codeField.getString()));
		params.insertSorted(b.toString());
			b.setLength(0);
			b.append("phone=");
          b.append(UrlEncoder.encode(phoneField.getString()));
		params.insertSorted(b.toString());
			b.setLength(0);
			b.append("email=");
          b.append(UrlEncoder.encode(emailField.getString()));
		params.insertSorted(b.toString());
			b.setLength(0);
			b.append("gender=");
			// Sends 1 or 2 for the two gender options.
			b.append(1 + genderChoice.getSelectedIndex());
		params.insertSorted(b.toString());
			b.setLength(0);
			b.append("city=");
          b.append(UrlEncoder.encode(cityField.getString()));
		params.insertSorted(b.toString());
			b.setLength(0);
			b.append("country=");
          b.append(UrlEncoder.encode(countryField.getString()));
		params.insertSorted(b.toString());
			b.setLength(0);
			b.append("model=");
          b.append(UrlEncoder.encode(RegistrationScreen.modelField.getString()));
		params.insertSorted(b.toString());
			b.setLength(0);
			b.append("bdate=");
          b.append(UrlEncoder.encode(birthDateField.getString()));
		params.insertSorted(b.toString());
			b.setLength(0);
			b.append("ts=");
			b.append(TextUtils.nextInt());
		params.insertSorted(b.toString());
 		// The parameters go into the query in the order SortedStringVector keeps them, so the order they
 		// are inserted in does not matter here. The loop leaves a trailing '&', which the next
 		// line removes; at least "op=2" and "ts=" are always present, so the buffer is never empty
 		// at that point.
 		int i, k; k = params.size();
			b.setLength(0);
			for (i = 0; i < k; i++) { b.append((String) params.elementAt(i)).append('&'); }
			b.setLength(b.length() - 1);
		 String s = CNewsViewApp.buildQuery(b.toString(), "B49PUser.aspx", true);

		b.setLength(0);
		b.append("http://").append(CNewsViewApp.serverHost).append("/PUser.aspx?").append(s);

			 r = new DataInputStream(new ByteArrayInputStream(CNewsViewApp.downloader.fetch(b.toString(), true)));
			byte errorCode = r.readByte();
			
         TextUtils.clearForm(RegistrationScreen.form);
			
			if (errorCode == 0) {
				RegistrationScreen.form.append(Messages.getMessage(219));
            
            // The response must be an int user id followed by a long key, read in that order.
            userId = r.readInt();
            sessionKey2 = r.readLong();
				// Persists the first key generated above together with the two values just read.
				saveSettings();
            
            screenState = STATE_REGISTERED;
	
			} else {
				
				b.setLength(0);
				b.append(Messages.getMessage(88)).append(": ");
				b.append(CNewsViewApp.getStatusText(errorCode));
			RegistrationScreen.form.append(b.toString());

			}
			
   		} catch (OutOfMemoryError e) {
		TextUtils.clearForm(RegistrationScreen.form);
			CNewsViewApp.freeMemory(); 
			RegistrationScreen.form.append(Messages.getMessage(66));
		} catch (Throwable e) {
			TextUtils.clearForm(RegistrationScreen.form);
			b.setLength(0);
          Messages.appendError(b, e);
		RegistrationScreen.form.append(b.toString());
		} finally {
			try { r.close(); } catch (Throwable e) {}
		}
		
	}


/* ------------------------------------------------------------------------
	    Log in with id and code
	   ------------------------------------------------------------------------ */
	private static void launchVerify() {
        TextUtils.clearForm(form);
		new Thread(new Runnable() {
      			public void run() {
					startVerify();
  				}
    		}).start();
	}

/**
 * Sends op=3 with a fresh first key, the entered code and the parsed id. On status 0 only a long
 * second key is read, because userId already came from the field; the credentials are then saved
 * and the state becomes STATE_VERIFIED.
 */
private static void sendVerify() {

    StringBuffer b = new StringBuffer();
	 	DataInputStream r = null;
		
		try {
			
			// Set before the request, so if it fails, OK and Back both reopen the id and code
			// form.
			screenState = STATE_CODE_ENTRY;
            
			b.setLength(0);
			b.append(Messages.getMessage(33)).append("...");
		form.append(b.toString());

			b.setLength(0);
			b.append("ck1=");
        sessionKey1 = TextUtils.nextLong();
				b.append(sessionKey1);
			b.append("&ck2=");
			// Appended without encoding; the field's NUMERIC constraint limits what it can hold.
			b.append(codeField.getString());
			b.append("&id=");
			// After TextUtils.removeSpaces the text must parse as an int. Otherwise a
			// NumberFormatException reaches the Throwable handler and the request is never sent.
			userId = Integer.parseInt(TextUtils.removeSpaces(idField.getString()));
			b.append(userId);
			b.append("&op=3");
			b.append("&ts=");
			b.append(TextUtils.nextInt());


		 String s = CNewsViewApp.buildQuery(b.toString(), "B49PUser.aspx", true);

		b.setLength(0);
		b.append("http://").append(CNewsViewApp.serverHost).append("/PUser.aspx?").append(s);

			 r = new DataInputStream(new ByteArrayInputStream(CNewsViewApp.downloader.fetch(b.toString(), true)));
			byte errorCode = r.readByte();
			
         TextUtils.clearForm(form);
			
			if (errorCode == 0) {
				form.append(Messages.getMessage(219));
            
            sessionKey2 = r.readLong();
				saveSettings();
				
            screenState = STATE_VERIFIED;
	
			} else {
				
				b.setLength(0);
				b.append(Messages.getMessage(88)).append(": ");
				b.append(CNewsViewApp.getStatusText(errorCode));
			form.append(b.toString());
			
			}
			
   		} catch (OutOfMemoryError e) {
		TextUtils.clearForm(form);
			CNewsViewApp.freeMemory(); 
			form.append(Messages.getMessage(66));
		} catch (Throwable e) {
			TextUtils.clearForm(form);
			b.setLength(0);
          Messages.appendError(b, e);
		form.append(b.toString());
		} finally {
			try { r.close(); } catch (Throwable e) {}
		}
		
	}

/* ------------------------------------------------------------------------
    Fetch Profile
   ------------------------------------------------------------------------ */

    private static void launchFetchProfile() {
		
		// STATE_START makes both OK and Back close the screen, whether the fetch is still running
		// or the profile is already shown.
		screenState = STATE_START;
        TextUtils.clearForm(RegistrationScreen.form);
		new Thread(new Runnable() {
      			public void run() {
					startFetchProfile();
  				}
    		}).start();
    }
	
	/**
	 * Returns to the previous screen and releases this screen's objects.
	 */
private static void disposeScreen() {

		// Shows the return screen and then drops the screen objects. Credentials, profiles, the
		// two flag bytes and screenState stay in static fields, and a new constructor call
		// rebuilds the rest.
		display.setCurrent(returnScreen);
		
		display = null;
		returnScreen = null;
		
		form = null;
		genderChoice = null;
		idField = null; codeField = null; phoneField = null; emailField = null;
		cityField = null; countryField = null; modelField = null; birthDateField = null; 
		
		profileChoice = null;
		
		accountListForm = null;
	}
	
    /**
     * Sends op=4 with all three stored credentials. On status 0 the response is read in a fixed
     * order: two UTF strings, then the subscribed byte, then two more strings (multi-profile mode
     * only), then the pending byte. The id and key shown come from the stored fields, not the
     * response.
     */
    private static void sendFetchProfile() {

    StringBuffer b = new StringBuffer();
	 	DataInputStream r = null;
		
		try {
			
			b.setLength(0);
			b.append(Messages.getMessage(33)).append("...");
		form.append(b.toString());

			b.setLength(0);
			b.append("ck1=");
		b.append(sessionKey1);
			b.append("&ck2=");
			b.append(sessionKey2);
			b.append("&id=");
			b.append(userId);
			b.append("&op=4");
			b.append("&ts=");
			b.append(TextUtils.nextInt());


		 String s = CNewsViewApp.buildQuery(b.toString(), "B49PUser.aspx", true);

		b.setLength(0);
		b.append("http://").append(CNewsViewApp.serverHost).append("/PUser.aspx?").append(s);

			 r = new DataInputStream(new ByteArrayInputStream(CNewsViewApp.downloader.fetch(b.toString(), true)));
			byte errorCode = r.readByte();
			
         TextUtils.clearForm(form);
			
			if (errorCode == 0) {
				form.append(Messages.getMessage(211));
            
            b.setLength(0);
			b.append(Messages.getMessage(195)).append(": ").append(userId);
			form.append(b.toString());

            b.setLength(0);
            // The stored key is shown after passing through TextUtils.splitGroups, not as raw
            // digits.
            b.append(Messages.getMessage(92)).append(": ").append(TextUtils.splitGroups(Long.toString(sessionKey2)));
			form.append(b.toString());


			b.setLength(0);
			b.append(Messages.getMessage(213)).append(": ").append(r.readUTF());
			form.append(b.toString());

			b.setLength(0);
			b.append(Messages.getMessage(214)).append(": ").append(r.readUTF());
			form.append(b.toString());

			// The value read here later decides both the toggle label and the act value that
			// sendToggle sends.
			subscribedFlag = r.readByte();
			
			if (!singleProfile) {
				// A new command is built on each fetch with a label chosen by the flag; askConfirm
				// and sendToggle remove it again.
				actionCommand = subscribedFlag > 0 ? new Command(Messages.getMessage(225), Command.SCREEN, 4) : new Command(Messages.getMessage(224), Command.SCREEN, 4);
					form.addCommand(actionCommand);

                    // s1 is read before s2 to match the response order, although s2 is shown
                    // first.
                    String s1 = r.readUTF();

                    String s2 = r.readUTF();

					b.setLength(0);
					b.append(Messages.getMessage(221)).append(": ");
					if (subscribedFlag == 0) {
						b.append(Messages.getMessage(223));
					} else {
						b.append(Messages.getMessage(222));
					}
					form.append(b.toString());

					b.setLength(0);
					b.append(Messages.getMessage(216)).append(": ").append(s2);
					form.append(b.toString());

					b.setLength(0);
					b.append(Messages.getMessage(215)).append(": ").append(s1);
				form.append(b.toString());

			}
			
			// In single-profile mode the two extra strings are not read, so this byte is the one
			// right after the subscribed byte.
			pendingState = r.readByte();
			
			} else {
				
				b.setLength(0);
				b.append(Messages.getMessage(88)).append(": ");
				b.append(CNewsViewApp.getStatusText(errorCode));
			form.append(b.toString());
			
			}
			
   		} catch (OutOfMemoryError e) {
		TextUtils.clearForm(form);
			CNewsViewApp.freeMemory(); 
			form.append(Messages.getMessage(66));
		} catch (Throwable e) {
			TextUtils.clearForm(form);
			b.setLength(0);
          Messages.appendError(b, e);
		form.append(b.toString());
		} finally {
			try { r.close(); } catch (Throwable e) {}
		}
		
	}
	

/* ------------------------------------------------------------------------
    Subscription toggle
   ------------------------------------------------------------------------ */
	
	private static void askConfirm() {
		
		// Removing the command first stops the toggle from being started twice. OK on this message
		// sends the toggle; Back refetches the profile.
		form.removeCommand(actionCommand);
		actionCommand = null;
		screenState = STATE_CONFIRM;
		TextUtils.clearForm(form);
		form.append(Messages.getMessage(226));
		
	}
	
	private static void launchToggle() {
        TextUtils.clearForm(RegistrationScreen.form);
		new Thread(new Runnable() {
      			public void run() {
					startToggle();
  				}
    		}).start();
	}
	
	/**
	 * Sends op=5 asking for the opposite state: for example, subscribedFlag 1 sends act=0 and 0
	 * sends act=1. The local flag is not updated here; the next profile fetch reads the new value.
	 */
	private static void sendToggle() {

    StringBuffer b = new StringBuffer();
	 	DataInputStream r = null;
		
		try {
			
			form.removeCommand(actionCommand);
			actionCommand = null;
			
			b.setLength(0);
			b.append(Messages.getMessage(33)).append("...");
		form.append(b.toString());

			b.setLength(0);
			b.append("act=");
			if (subscribedFlag > 0) {
				b.append(0);
			} else {
				b.append(1);
			}
			b.append("&ck1=");
		b.append(sessionKey1);
			b.append("&ck2=");
			b.append(sessionKey2);
			b.append("&id=");
			b.append(userId);
			b.append("&op=5");
			b.append("&ts=");
			b.append(TextUtils.nextInt());

		 String s = CNewsViewApp.buildQuery(b.toString(), "B49PUser.aspx", true);

		b.setLength(0);
		b.append("http://").append(CNewsViewApp.serverHost).append("/PUser.aspx?").append(s);

			 r = new DataInputStream(new ByteArrayInputStream(CNewsViewApp.downloader.fetch(b.toString(), true)));
			byte errorCode = r.readByte();
			
         TextUtils.clearForm(form);
			
			if (errorCode == 0) {
				form.append(Messages.getMessage(83));
				
			} else {
				
				b.setLength(0);
				b.append(Messages.getMessage(88)).append(": ");
				b.append(CNewsViewApp.getStatusText(errorCode));
			form.append(b.toString());
			
			}
			
			// Set after both a success and an error response, but not when an exception is thrown.
			// OK then closes or refetches, and Back refetches.
			screenState = STATE_TOGGLED;
			
   		} catch (OutOfMemoryError e) {
		TextUtils.clearForm(form);
			CNewsViewApp.freeMemory(); 
			form.append(Messages.getMessage(66));
		} catch (Throwable e) {
			TextUtils.clearForm(form);
			b.setLength(0);
          Messages.appendError(b, e);
		form.append(b.toString());
		} finally {
			try { r.close(); } catch (Throwable e) {}
		}
		
	}
    
	
/* ------------------------------------------------------------------------
    Thread entry points
   ------------------------------------------------------------------------ */


public static void startLoadProfiles() {
    	// The public start methods are what the launch methods' threads call; each one only
    	// forwards to its private send method.
    	loadProfiles();
	}

public static void startRegistration() {
    	sendRegistration();
	}
	
public static void startVerify() {
    	sendVerify();
	}

public static void startFetchProfile() {
    	sendFetchProfile();
	}
	
public static void startToggle() {
    	sendToggle();
	}
	
}

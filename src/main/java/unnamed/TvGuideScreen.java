/*
 * Runs a TV guide made of a canvas of items fetched for the saved channels and one day, plus a
 * form for choosing channels and a numeric offset. The constructor loads the guide at once if
 * channel ids are saved under "TVCNLS" and otherwise opens the form. Saving the form stores the
 * ids and the "TVTD" offset, reloads and returns to the canvas. Downloads run on new threads that
 * fill the screens. Nearly all state is static, so every instance and thread shares it, and exit
 * clears it.
 */
package unnamed;

import PrileVex.ActionCallback;
import PrileVex.CNewsViewApp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class TvGuideScreen implements ActionCallback, CommandListener {

	private static CNewsViewApp app;
	private static Display display;
	private Displayable previousScreen;

	private static ArticleCanvas channelCanvas;
	private static int channelCount;

	private static ScrollTextCanvas progressScreen;
	private static Form channelForm;
	private static TextField timeOffsetField;
	private static ChoiceGroup channelChoice;
	private static int[] channelIds;

	/**
	 * Days added to today's date when requesting the guide: 0 is today and -1 is yesterday. The
	 * constructor resets it, and onAction changes it.
	 */
	private static int dayOffset;

	private static Command selectCommand = new Command(Messages.getMessage(62),
			Command.SCREEN, 3);
	private static Command saveCommand = new Command(Messages.getMessage(3),
			Command.OK, 3);

	/**
	 * Remembers the screen that is current now so exit can return to it. The canvas is built here
	 * but not shown; showChannelCanvas shows it.
	 */
	public TvGuideScreen(CNewsViewApp midlet) {
		app = midlet;
		display = Display.getDisplay(app);
		previousScreen = display.getCurrent();
		channelCanvas = new ArticleCanvas();
		channelCanvas.setTitle(Messages.getMessage(119));
		channelCanvas.setMessage(Messages.getMessage(18));
		channelCanvas.addCommand(ArticleCanvas.backCommand);
		channelCanvas.addCommand(selectCommand);
		channelCanvas.setCommandListener(this);
		channelCanvas.listener = this;
		dayOffset = 0;
		String channelNums;
		if ((channelNums = RecordSettings.getValue("TVCNLS", "")).length() > 0) {
			startGuideLoad();
		} else {
			openChannelSelection();
		}
	}

	private void startGuideLoad() {
		new Thread(new Runnable() {
			public final void run() {
				loadGuide();
			}
		}).start();
	}

	/**
	 * Synchronized on the class, so loads started by repeated day changes or saves run one after
	 * another against the shared canvas.
	 */
	private static synchronized void loadGuide() {
		// the canvas this load fills, kept should the screen be left meanwhile
		ArticleCanvas channelCanvas = TvGuideScreen.channelCanvas;
		DataInputStream dataInputStream = null;
		byte[] rawData = null;
		String channelNums;
		StringBuffer sb = new StringBuffer();
		try {
			channelCanvas.clearItems();
			channelCanvas.setMessage(Messages.getMessage(33) + "...");
			channelCanvas.repaint();
			if ((channelNums = RecordSettings.getValue("TVCNLS", "")).length() > 0) {
				sb.append("http://").append(CNewsViewApp.serverHost).append(
						"/tv.aspx?op=3&uid=").append(CNewsViewApp.getUid()).append(
						"&chs=").append(UrlEncoder.encode(channelNums));
				Calendar calendar;
				Date day;
				(day = (calendar = Calendar.getInstance()).getTime()).setTime(day.getTime() + dayOffset * 24*60*60*1000);
				calendar.setTime(day);
				// The date is sent as month/day/year, with + 1 because Calendar.MONTH counts from
				// 0.
				sb.append("&d=").append(calendar.get(Calendar.MONTH) + 1).
						append('/').append(calendar.get(Calendar.DAY_OF_MONTH)).
						append('/').append(calendar.get(Calendar.YEAR));
				// The stored offset is sent minus 3, so the default "3" sends dt=0 and a saved 5
				// sends dt=2.
				sb.append("&dt=").append(
						Integer.parseInt(RecordSettings
								.getValue("TVTD", "3")) - 3);
				// A reply of one byte or less is a failure, and its first byte is a status code
				// for statusText. A null reply shows message 102 instead.
				if ((rawData = CNewsViewApp.downloader.fetch(sb.toString(), false)) != null
						&& rawData.length > 1) {
					// The leading int is divided by 3 to get the item count, because each item
					// takes three strings: the first two, joined by a space, become addItem's
					// first argument and the third its second.
					channelCount = (dataInputStream = new DataInputStream(
							new ByteArrayInputStream(HttpDownloader
									.decode(rawData)))).readInt() / 3;
					for (int i = channelCount; i > 0; --i) {
						(sb = new StringBuffer()).append(
								dataInputStream.readUTF()).append(' ');
						channelCanvas.addItem(sb.append(
								dataInputStream.readUTF()).toString(),
								dataInputStream.readUTF());
					}
				} else {
					sb = new StringBuffer();
					sb.append(Messages.getMessage(39)).append(". ").append(
							Messages.getMessage(88)).append(": ").append(
							rawData == null ? Messages.getMessage(102) : statusText(rawData[0]));
					channelCanvas.setMessage(sb.toString());
				}
			} else {
				channelCanvas.setMessage(Messages.getMessage(18));
			}
		} catch (Throwable e) {
			sb = new StringBuffer();
			Messages.appendError(sb, e);
			channelCanvas.setMessage(sb.toString());
		} finally {
			if (dataInputStream != null) {
				try {
					dataInputStream.close();
				} catch (Throwable e) {
					;
				}
			}
			channelCanvas.repaint();
		}
	}

	public static void showChannelCanvas() {
		TvGuideScreen.display.setCurrent(channelCanvas);
	}

	/**
	 * Back from the canvas leaves the guide, and Back from either selection screen returns to the
	 * canvas. Select opens the selection, and save stores it; other commands do nothing.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == ArticleCanvas.backCommand) {
			if (displayable == channelCanvas) {
				exit();
				return;
			} else if (displayable == progressScreen
					|| displayable == channelForm) {
				closeChannelSelection();
				return;
			}
		} else {
			if (command == selectCommand) {
				openChannelSelection();
				return;
			} else if (command == saveCommand) {
				saveSelection();
				return;
			}
		}
	}

	/**
	 * Clears the selection objects so the next openChannelSelection builds them afresh.
	 */
	private static void closeChannelSelection() {
		display.setCurrent(channelCanvas);
		progressScreen = null;
		channelForm = null;
		timeOffsetField = null;
		channelChoice = null;
		channelIds = null;
	}

	private void exit() {
		display.setCurrent(previousScreen);
		display = null;
		previousScreen = null;
		app = null;
		channelCanvas = null;
		progressScreen = null;
		channelForm = null;
		timeOffsetField = null;
		channelChoice = null;
	}

	/**
	 * Shows a progress screen at once while a new thread downloads the channel list. The form,
	 * already holding the offset field, is shown only after loadChannelList appends the choices.
	 */
	private void openChannelSelection() {
		progressScreen = new ScrollTextCanvas();
		progressScreen.setText(CNewsViewApp.appTitle);
		progressScreen.addCommand(ArticleCanvas.backCommand);
		progressScreen.setCommandListener(this);
		progressScreen.repaint();
		display.setCurrent(progressScreen);
		channelForm = new Form(Messages.getMessage(62));
		channelForm.addCommand(ArticleCanvas.backCommand);
		channelForm.addCommand(saveCommand);
		channelForm.setCommandListener(this);
		// The field holds at most 10 characters.
		channelForm.append(timeOffsetField = new TextField(Messages
				.getMessage(111), RecordSettings.getValue("TVTD", "3"), 10, TextField.NUMERIC));
		new Thread(new Runnable() {
			public final void run() {
				loadChannelList();
			}
		}).start();
	}

	private static void loadChannelList() {
		DataInputStream dataInputStream = null;
		byte[] rawData;
		StringBuffer sb = new StringBuffer();
		try {
			progressScreen.showText(Messages.getMessage(33) + "...");
			sb.append("http://").append(CNewsViewApp.serverHost).append(
					"/tv.aspx?op=2&uid=").append(CNewsViewApp.getUid());
			// The reply's leading int is halved for the channel count, followed by an int id and a
			// UTF name for each channel. channelIds and names share one order, so choice index i
			// maps to channelIds[i].
			if ((rawData = CNewsViewApp.downloader.fetch(sb.toString(), false)).length > 0) {
				channelIds = new int[(dataInputStream = new DataInputStream(
						new ByteArrayInputStream(HttpDownloader
								.decode(rawData)))).readInt() / 2];
				String[] names = new String[channelIds.length];
				boolean[] selectedFlags = new boolean[names.length];
				Vector channelNumVector = TextUtils.splitString(RecordSettings
						.getValue("TVCNLS", ""), ':');
				for (int i = 0; i < names.length; ++i) {
					channelIds[i] = dataInputStream.readInt();
					names[i] = dataInputStream.readUTF();
					selectedFlags[i] = false;
					// A channel is pre-checked when its id appears among the saved ':'-separated
					// ids.
					if (channelNumVector != null) {
						for (int j = channelNumVector.size() - 1; j >= 0; --j) {
							if (Integer.parseInt((String) channelNumVector
									.elementAt(j)) == channelIds[i]) {
								selectedFlags[i] = true;
								break;
							}
						}
					}
				}
				channelChoice = new ChoiceGroup(Messages
						.getMessage(51), ChoiceGroup.MULTIPLE, names, null);
				channelChoice.setSelectedFlags(selectedFlags);
				channelForm.append(channelChoice);
				display.setCurrent(channelForm);
				progressScreen = null;
				return;
			} else {
				sb = new StringBuffer();
				sb.append(Messages.getMessage(39)).append(". ").append(
						Messages.getMessage(88)).append(
						statusText(rawData[0]));
			}
			progressScreen.showText(sb.toString());
		} catch (Throwable e) {
			sb = new StringBuffer();
			Messages.appendError(sb, e);
			progressScreen.showText(sb.toString());
		}
	}

	/**
	 * Joins the checked channel ids with ':', so checking ids 4 and 9 gives "4:9" and checking
	 * none gives "". Both settings are stored before the reload starts and the canvas returns.
	 */
	private void saveSelection() {
		// Selected channel ids, separated by ':'
		StringBuffer sb = new StringBuffer();
		boolean[] selectedFlags = new boolean[channelIds.length];
		channelChoice.getSelectedFlags(selectedFlags);
		for (int i = 0; i < selectedFlags.length; i++) {
			if (selectedFlags[i]) {
				sb.append(channelIds[i]).append(':');
			}
		}

		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}
		CNewsViewApp.settings.putValue("TVCNLS", sb.toString());
		int offset;
		try {
			offset = Integer.parseInt(timeOffsetField.getString());
			// Offsets outside -23..23, or text that does not parse, are stored as 0.
			if (offset > 23 || offset < -23) {
				offset = 0;
			}
		} catch (Throwable e) {
			offset = 0;
		}
		CNewsViewApp.settings.putValue("TVTD", Integer.toString(offset));
		startGuideLoad();
		closeChannelSelection();
	}

	/**
	 * Status codes 0-4 and 6 map to fixed messages. Any other code, such as 5, gives message 68
	 * with the number appended.
	 */
	public static String statusText(byte statusCode) {
		String ret = null;
		switch (statusCode) {
		case 0:
			ret = Messages.getMessage(75);
			break;
		case 1:
			ret = Messages.getMessage(71);
			break;
		case 2:
			ret = Messages.getMessage(69);
			break;
		case 3:
			ret = Messages.getMessage(89);
			break;
		case 4:
			ret = Messages.getMessage(90);
			break;
		case 6:
			ret = Messages.getMessage(67);
			break;
		default:
			ret = Messages.getMessage(68) + statusCode;
			break;
		}
		return ret;
	}

	/**
	 * Action 2 moves one day later and action 3 one day earlier; other actions change nothing. A
	 * move is refused while the canvas has no current item (currentIndex -1 or less) and the
	 * offset is already at or past today in that direction. The guide reloads only when dayOffset
	 * actually changed.
	 */
	public final void onAction(int action, Displayable displayable) {
		int previous = dayOffset;
		switch (action) {
		case 2:
			if (channelCanvas.currentIndex <= -1 && dayOffset >= 0) {
				return;
			}
			dayOffset += 1;
			break;
		case 3:
			if (channelCanvas.currentIndex <= -1 && dayOffset <= 0) {
				return;
			}
			dayOffset -= 1;
			break;
		}
		if (dayOffset != previous)
			startGuideLoad();
	}
}

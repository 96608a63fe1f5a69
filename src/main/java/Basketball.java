import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class Basketball extends MIDlet implements Runnable
{
	/** Set on startup when no language has been saved yet. */
	public static boolean firstRun = false;

	/** Button rectangles: x, y, width, height. */
	static final int[][] buttonRects = { { 0, 0, 80, 16 }, { 0, 16, 80, 16 },
			{ 0, 32, 80, 16 }, { 80, 0, 50, 16 }, { 80, 16, 50, 16 },
			{ 80, 32, 50, 16 } };

	public static int language = 0;

	public static int loadedLanguage = 0;

	public static boolean hasLangFile = false;

	public static boolean langError = false;

	public static Display display = null;

	public static GameScreen canvas;

	public static Random random;

	public static RecordStoreBuffer store = new RecordStoreBuffer();

	public static Widget strings;

	public static short wins = 0;

	public static short losses = 0;

	public static short ties = 0;

	public static int the;

	public static int Inteam;

	public static int homeTeamId;

	public static int awayTeamId;

	public static int mode;

	public static int level;

	public static int gems;

	public static int coins;

	public static boolean fromMainMenu;

	public static int minute;

	public static int second;

	public static int gameTime;

	public static int maxTime;

	public static boolean quickPlay;

	public static boolean soundOn;

	public static boolean awaySelected;

	public static boolean hasSavedMatch;

	public static boolean showHelp;

	public static boolean ready = false;

	public static boolean paintPending;

	public static boolean dirty;

	public static boolean quitting;

	public static boolean matchPaused;

	public static int[] teamDivisions;

	public static int[] teamOffense;

	public static int[] teamDefense;

	public static int[] teamOverall;

	public static byte[][][] playerPosX;

	public static byte[][][] playerPosY;

	public static byte[][] speeds;

	public static byte[][] shootingSkills;

	public static byte[][] threePointSkills;

	public static byte[][] dunkSkills;

	public static byte[][] roles;

	public static byte[][] jumps;

	public static byte[][] heights;

	public static String[][] firstNames;

	public static String[][] lastNames;

	public static String[] teamNames;

	public static String[] coachNames;

	public static String[] cityNames;

	public static String title;

	public static String awayTeamLabel;

	public static String label;

	public static String hint;

	public static String helpText;

	public static String[] playerLabels;

	public static String[][] statTexts;

	public static int taskStep;

	/** Menu choice of the match; -99 when the match is resumed with nothing chosen. */
	public static int menuSelection;

	/** Column of the first stat shown on the player stats screens. */
	public static int statColumn;

	/** Highlighted player row on the player stats screens, 0 to 4. */
	public static int selectedRow;

	/** Position of the play/simulate cursor on the playoff bracket. */
	public static int cursorX;

	public static int cursorY;

	/** Stored in playoffs.dat with the bracket. */
	public static int playoffState;

	/** Last playoff match score of team 0 (home) and team 1 (away); both 0 when none waits. */
	public static int lastHomeScore;

	public static int lastAwayScore;

	/** Set while a playoff match is saved in posave.dat; stored in playoffs.dat. */
	public static boolean hasPlayoffs;

	/** The playoff bracket shows its results panel instead of the scrolling bracket. */
	public static boolean showResults;

	/** The results panel shows the user's team info. */
	public static boolean showTeamInfo;

	public static GameScreen2 match;

	public static PlayoffScreen screen;

	public static Image menuHeader;

	public static Image menuBackground;

	public static Image interfaceImage;

	public static Image trophy;

	public static Image nokiaLogo;

	public static Image[] matchLogos;

	public static int softKeyIndex;

	public static byte[] largeFontWidths = { 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0,
			6, 4, 6, 6, 7, 6, 6, 6, 6, 6, 3, 0, 0, 0, 0, 0, 0, 9, 10, 10, 10, 8,
			8, 9, 10, 4, 9, 9, 8, 10, 10, 11, 9, 11, 10, 8, 10, 10, 13, 17, 10,
			10, 9, 9, 10, 10, 10, 8, 8, 9, 10, 4, 9, 9, 8, 10, 10, 11, 9, 11,
			10, 8, 10, 10, 13, 17, 10, 10, 9 };

	public static byte[] smallFontWidths = { 2, 4, 7, 8, 8, 7, 2, 8, 8, 8, 8, 3, 4, 3,
			5, 5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 2, 3, 5, 6, 5, 5, 8, 6, 5, 6, 6, 5,
			5, 6, 6, 2, 3, 6, 5, 6, 6, 7, 5, 7, 5, 5, 6, 6, 6, 6, 6, 6, 6, 5, 5,
			4, 5, 5, 5, 5, 5, 2, 3, 5, 2, 6, 5, 5, 5, 5, 4, 4, 4, 5, 6, 6, 6, 6,
			5 };

	private static final int[][] colorSchemes = { { 0, 0xB92E11, 0, 0xBC7510 },
			{ 0, 0xB92E11, 0xB92E11, 0xB92E11 },
			{ 0, 0xFFFFFF, 0, 0x666666 }, { 0xFF, 0xE0E070, 0xFF, 0xFF },
			{ 0xFF9933, 0xE0E070, 0xFF9933, 0xFF }, { 0, 0xFFFFFF, 0, 0xFF } };

	/**
	 * Called when the MIDlet is started or resumed.
	 */
	public final void startApp() {
		// A second call means the MIDlet is resuming after a pause, so setup is skipped and only
		// elapsed time is credited.
		if (null != display) {
			GameScreen.skipHiddenTime();
			return;
		}

		loadLanguage();

		// firstRun is set on a first run, when no language record exists yet.
		firstRun = !hasLangFile;
		startThread();

		// Initialize system
		display = Display.getDisplay(this);
		canvas = new GameScreen(this);
		random = new Random();

		display.setCurrent(canvas);

		// Both font tables are indexed by character code offset; largeFontWidths feeds the large
		// font and smallFontWidths the small one.
		Widget
				.setFontResources("/fs.png", 8, 9, 0, smallFontWidths, "/fb.png", 18,
						11, -1, largeFontWidths);

		match = null;
		screen = null;
		homeTeamId = 25;
		awayTeamId = 7;
		mode = 0;
		awaySelected = true;
		quickPlay = false;
		initStrings();

		PlayoffScreen.game = this;

		// Arrays must exist before the save is loaded or a screen is built; initArrays currently
		// always returns true.
		if (!initArrays())
			destroyApp(true);
		// loadSave always returns true, so screen 0 is the one normally opened.
		if (!loadSave())
			screen = new PlayoffScreen(31);
		else
			screen = new PlayoffScreen(0);
	}

	public static final void initStrings() {
		// The string table is rebuilt from the resource file of the current language, so this must run
		// again after language changes.
		strings = new Widget(langResource(language), "BballEng");
		try {
			System.gc();
			Thread.yield();
		} catch (Exception ex) {
		}
	}

	/**
	 * Any value outside 1 to 4, including a corrupt saved byte, falls back to English.
	 */
	public static final String langResource(int language) {
		switch (language) {
		case 1:
			return "/French.rsg";
		case 2:
			return "/German.rsg";
		case 3:
			return "/Italian.rsg";
		case 4:
			return "/Spanish.rsg";
		default:
			return "/English.rsg";
		}
	}

	public static final void saveLanguage() {
		final String STORE_NAME_LANG = "lang.dat";
		boolean existed = true;
		// Open the record store and save the data
		if (!RecordStoreBuffer.open(STORE_NAME_LANG, false)) {
			if (!RecordStoreBuffer.open(STORE_NAME_LANG, true))
				return;
			else
				existed = false;
		}

		try {
			DataOutputStream output;
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1);
			output = new DataOutputStream(bos);
			output.writeByte(language);
			// The language is stored as a single byte, so only values from -128 to 127 survive a
			// round trip.
			RecordStoreBuffer.write(bos.toByteArray(), 1);

			// Close the output stream
			output.close();
		} catch (Exception e) {
			System.err.println("Saving Lang Exception: " + e);
		}
		RecordStoreBuffer.close();
		// loadedLanguage is updated even if the write threw, so it reflects intent rather than
		// what was stored.
		loadedLanguage = language;
	}

	public static final void loadLanguage() {
		final String STORE_NAME_LANG = "lang.dat";

		// Without a stored record the current language value is kept and langError is set.
		if (!RecordStoreBuffer.open(STORE_NAME_LANG, false)) {
			hasLangFile = false;
			langError = true;
		} else {
			try {
				byte[] data = new byte[1];
				RecordStoreBuffer.read(data, 1);
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream input = new DataInputStream(bais);
				language = input.readByte();
				input.close();
				hasLangFile = true;
			} catch (Exception e) {
				hasLangFile = false;
				langError = true;
			}
		}
		// Close runs on both paths, including when the open failed.
		RecordStoreBuffer.close();
		loadedLanguage = language;
	}

	/**
	 * Maps a language index to a string id; unknown indexes give the English id 901.
	 */
	public static final int languageMenuIndex(int language) {
		switch (language) {
		case 1:
			return 904;
		case 2:
			return 903;
		case 3:
			return 905;
		case 4:
			return 902;
		default:
			return 901;
		}
	}

	public final void handleHide() {
		try {
			System.gc();
			stopSound();
			// The match is advanced only when it owns focus and is running, so a paused or
			// background match is left untouched.
			if (null != match && match == Widget.getFocused()
					&& match.isRunning()) {
				match.restartGame();
			}
			if (null != canvas)
				GameScreen.markHidden();
		} catch (Exception ex) {
		}
	}

	/**
	 * Called when the MIDlet is paused.
	 */
	public final void pauseApp() { /* Not used. */
	}

	/**
	 * Called when the MIDlet is going to be destroyed.
	 */
	public final void destroyApp(boolean unconditional) {
		// saveGame also calls saveLanguage, so the language record is written twice here.
		saveLanguage();
		saveGame();
		endScene();
		screen = null;
		match = null;
	}

	/**
	 * Exits the game and notifies the MIDlet manager.
	 */
	public final void quit() {
		destroyApp(false);
		notifyDestroyed();
	}

	/**
	 * Loads an image file, returning an Image object. If the file cannot be
	 * loaded, then the value <code>null</code> is returned.
	 * 
	 * @param path
	 *            The path of the file inside the MIDlet jar.
	 * @return The loaded image, or <code>null</code>
	 */
	public static final Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception ex) {
			// The returned free memory value is discarded; callers must handle a null image.
			Runtime.getRuntime().freeMemory();
			return null;
		}
	}

	/**
	 * Resets the user preferences and scores to defaults and saves them.
	 */
	private static void resetSave() {
		// Go to defaults
		level = 1;
		hasSavedMatch = false;
		// Time is in milliseconds: 180000 ms is 3 minutes.
		gameTime = 180000; /* 3 minutes */
		showHelp = true;
		soundOn = true;
		saveGame();
	}

	private static boolean loadSave() {
		loadLanguage();

		// Preferences sit after 2155 bytes of other data in the same record, so the offset must
		// match the layout written by saveGame.
		if (!RecordStoreBuffer.open("savegame.dat", false)) {
			// Go to defaults
			resetSave();
		} else {
			try {
				byte[] data = new byte[17];
				RecordStoreBuffer.seek(0, 2155);
				// 17 bytes: three booleans (3), two ints (8) and three shorts (6).
				RecordStoreBuffer.read(data, 17);
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream input = new DataInputStream(bais);
				hasSavedMatch = input.readBoolean();
				soundOn = input.readBoolean();
				showHelp = input.readBoolean();
				gameTime = input.readInt();
				level = input.readInt();
				wins = input.readShort();
				losses = input.readShort();
				ties = input.readShort();
				input.close();
			} catch (Exception e) {
				// Any read failure, such as a short record, resets and rewrites the defaults.
				resetSave();
			}
		}
		RecordStoreBuffer.close();

		// Sound is only stopped when soundOn is false.
		if (soundOn)
			stopSoundIf(true);
		else
			stopSoundIf(false);
		return true;
	}

	/**
	 * Saves the user preferrences and best scores to a record store.
	 */
	public static final void saveGame() {
		saveLanguage();
		final String STORE_NAME_USER = "savegame.dat";
		boolean existed = true;
		// Open the record store and save the data
		if (!RecordStoreBuffer.open(STORE_NAME_USER, false)) {
			if (!RecordStoreBuffer.open(STORE_NAME_USER, true))
				return;
			else
				existed = false;
		}

		try {
			DataOutputStream output;
			ByteArrayOutputStream bos;
			// An existing record is patched in place at offset 2155, leaving the leading data
			// intact.
			if (existed == true) {
				bos = new ByteArrayOutputStream(17);
				output = new DataOutputStream(bos);
				output.writeBoolean(hasSavedMatch);
				output.writeBoolean(soundOn);
				output.writeBoolean(showHelp);
				output.writeInt(gameTime);
				output.writeInt(level);
				output.writeShort(wins);
				output.writeShort(losses);
				output.writeShort(ties);
				RecordStoreBuffer.seek(0, 2155);
				RecordStoreBuffer.write(bos.toByteArray(), 17);
			} else {
				// A new record is 2172 bytes: 2155 zero bytes stand in for the leading data, and the 17
				// preference bytes follow at offset 2155, where loadSave reads them.
				bos = new ByteArrayOutputStream(2172);
				output = new DataOutputStream(bos);
				for (int i = 0; i < 2155; i++)
					output.writeByte(0);
				output.writeBoolean(hasSavedMatch);
				output.writeBoolean(soundOn);
				output.writeBoolean(showHelp);
				output.writeInt(gameTime);
				output.writeInt(level);
				output.writeShort(wins);
				output.writeShort(losses);
				output.writeShort(ties);
				RecordStoreBuffer.write(bos.toByteArray(), 2172);
			}
			// Close the output stream
			output.close();
		} catch (Exception e) {
			System.err.println("Saving Prefs Exception: " + e);
		}
		RecordStoreBuffer.close();
	}

	public static final void endScene() {
		PlayoffScreen.releaseMenuImages();
	}

	/**
	 * Newton's iteration for the integer square root; for x = 10 it goes 1, 5, 3, 3 and returns 3.
	 * Stopping on either of the last two values ends a cycle between two neighbours. x must be
	 * non-negative, and x = 0 gives 0 after one step.
	 */
	public static final int sqrtApprox(int x) {
		int old1 = 0, old2 = 0, result = 1;

		while (result != old1 && result != old2) {
			old2 = old1;
			old1 = result;
			result = (x / old1 + old1) / 2;
		}
		return result;
	}

	public static final int abs(int value) {
		return Math.abs(value);
	}

	public static final void paintButton(Graphics g, Widget widget) {
		try {
			widget.selectedColor = Widget.TRANSPARENCY;
			widget.color = Widget.TRANSPARENCY;
			int textX = widget.left;
			int textY = widget.top;

			int id = widget.index;
			int state = widget.flags;
			// screen is dereferenced here before the null check below, so a null screen ends in
			// the caught exception.
			screen.updateLabel(widget, id);

			// Screens with id 41 or higher draw a framed box instead of the interface image.
			if (null != screen && screen.getScreenId() >= 41) {
				paintButtonBox(g, widget);
				return;
			}

			int drawX = textX;
			int drawY = textY;
			int plusX = 0;
			int plusY = 0;
			BitmapFont font = Widget.getFont(0, true);
			String message = widget.text;
			int textWidth = font.stringWidth(message, 0xFFFFFFFF);

			// Flag INACTIVE erases the text area in grey; otherwise flag SELECTED selects the shifted
			// bar image.
			if (Widget.INACTIVE == (state & Widget.INACTIVE)) {
				// Erase
				g.setClip(0, drawY, textWidth + 8, 20);
				g.setColor(0x666666);
				g.fillRect(0, drawY, textWidth + 8, 20);
			} else if (Widget.SELECTED != (state & Widget.SELECTED)) {
				int clipHeight = 16;
				g.setClip(textX, textY + 1, 110, clipHeight);
				g.drawImage(interfaceImage, drawX - plusX, drawY - plusY, 0);
			} else {
				// Selected items show the bar image shifted up by 22 pixels
				int clipHeight = 16;
				drawY -= 22;
				g.setClip(textX, textY + 1, 110, clipHeight);
				g.drawImage(interfaceImage, drawX - plusX, drawY - plusY, 0);
			}
		} catch (Exception ex) {
		}
	}

	public static final void paintButtonBox(Graphics g, Widget widget) {
		widget.selectedColor = Widget.TRANSPARENCY;
		widget.color = Widget.TRANSPARENCY;
		final int blackSize = 1;
		final int blackPosition = 1;
		int yTop = 0;
		int whiteSize = 88;
		int yBottom = 0;
		int textY = widget.top;
		int state = widget.flags;
		int theme = 0;
		if (Widget.SELECTED == (state & Widget.SELECTED)) {
			theme = 1;
		} else if (Widget.INACTIVE == (state & Widget.INACTIVE)) {
			theme = 2;
		} else
			theme = 0;

		int drawX = 44;
		int borderSize = 0;

		// Only selected widgets (flag SELECTED) are drawn, so theme is always 1 past this point.
		if (Widget.SELECTED != (state & Widget.SELECTED))
			return;

		// Box height comes from the button table row matching the theme; each nested box is inset
		// by 1 pixel per side.
		int boxHeight = buttonRects[theme][3];
		int boxY = textY + borderSize + 1;
		g.setClip(0, 0, 176, 198);
		PlayoffScreen.fillRoundRect(g, drawX, boxY + yTop, whiteSize, boxHeight
				- yBottom, colorSchemes[theme][0]);
		PlayoffScreen.fillRoundRect(g, drawX + blackPosition, boxY + 1 + yTop, whiteSize
				- 2 * blackSize, boxHeight - 2 * blackSize - yBottom,
				colorSchemes[theme][1]);
		PlayoffScreen.fillRoundRect(g, drawX + 2 * blackPosition, boxY + 2 + yTop,
				whiteSize - 4 * blackSize, boxHeight - 4 * blackSize - yBottom,
				colorSchemes[theme][2]);
		PlayoffScreen.fillRoundRect(g, drawX + 3 * blackPosition, boxY + 3 + yTop,
				whiteSize - 6 * blackSize, boxHeight - 6 * blackSize - yBottom,
				colorSchemes[theme][3]);
	}

	private static boolean initArrays() {
		teamDivisions = new int[2];
		teamOffense = new int[2];
		teamDefense = new int[2];
		teamOverall = new int[2];
		playerPosX = new byte[2][][];
		playerPosY = new byte[2][][];
		playerPosX[0] = new byte[7][4];
		playerPosX[1] = new byte[7][4];
		playerPosY[0] = new byte[7][4];
		playerPosY[1] = new byte[7][4];
		speeds = new byte[2][5];
		shootingSkills = new byte[2][5];
		threePointSkills = new byte[2][5];
		dunkSkills = new byte[2][5];
		roles = new byte[2][5];
		jumps = new byte[2][5];
		heights = new byte[2][5];
		firstNames = new String[2][5];
		lastNames = new String[2][5];
		teamNames = new String[2];
		coachNames = new String[2];
		cityNames = new String[2];
		playerLabels = new String[5];
		statTexts = new String[2][5];
		matchLogos = new Image[2];
		return true;
	}

	public static final void repaintCanvas() {
		canvas.repaint();
	}

	public static final int randomInt() {
		// Math.abs of Integer.MIN_VALUE stays negative, so in rare cases the result can be
		// negative.
		return abs(random.nextInt());
	}

	/** Sound files */
	static {
		String[] soundFiles = { "/horn.amr", "/squeaks.amr", "/swish.amr",
				"/brick.amr", };
	}

	public static final void closePlayer(Player player) {
		if (null != player)
			player.close();
	}

	/** Playback state */
	private static int playState = 0;

	/** Current music */
	private static Player player;

	/**
	 * Stops all players.
	 */
	public static final void stopSound() {
		stopPlayer();
	}

	public static final void stopPlayer() {
		if (null == player)
			return;
		try {
			playState = 0;
			// A started player must be stopped before deallocate; the reference is dropped even if
			// these calls throw.
			if (player.getState() == Player.STARTED)
				player.stop();
			if (player.getState() == Player.PREFETCHED
					|| player.getState() == Player.STARTED)
				player.deallocate();
			player = null;
		} catch (Exception ex) {
			player = null;
		}
	}

	/**
	 * Stop current music if the flag is <code>false</code>.
	 */
	public static final void stopSoundIf(boolean enableSound) {
		// If sound is enabled, do nothing
		if (enableSound)
			return;
		stopPlayer();
	}

	private static Thread thread;

	private static int loopCount;

	final void startThread() {
		thread = new Thread(this);
		thread.start();
	}

	static final void playSound() {
		try {
			playState = 1;
			// Assumes player is non-null; a null player ends in the swallowed exception.
			player.setLoopCount(loopCount);
			player.start();
		} catch (Exception e) {
		}
	}

	public final void run() {

		// The outer loop restarts polling after any exception, so the thread never ends.
		while (true) {
			try {
				while (true) {

					// Playback starts only when playState is 8; playSound sets it to 1, so each
					// request plays once.
					if (playState == 8)
						playSound();

					// Sleep for a while
					Thread.sleep(50);
				}
			} catch (Exception obj) {
			}
		}
	}
}

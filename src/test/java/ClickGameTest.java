/*
 * Drives the ClickGame MIDlet end to end inside MicroEmulator's Headless runner. start boots it
 * once per JVM and keeps it in static fields, and setUp resets the score table and shows the menu
 * before each test. Every interaction goes through onHost, which runs it on the emulator's event
 * thread and then reads back the screen shown; choose, fire and press wrap menu picks, soft-key
 * commands and key presses around it. pixels paints a canvas into an offscreen image so tests can
 * check colours by row with firstRow, and fillWithoutGroups sets up boards with no removable
 * pairs.
 */
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * One test for each job of ClickGame, through the MIDlet running in MicroEmulator's Headless
 * runner and driven by its own commands and key presses.
 */
public class ClickGameTest
{
	/**
	 * Static so the one MIDlet survives across tests and is shared with GameRulesTest through
	 * start.
	 */
	static ClickGame midlet;
	/**
	 * The screen current right after start-up, captured before any setUp replaces it with the
	 * menu.
	 */
	static Displayable firstScreen;
	Display display;
	GameCanvas canvas;

	/**
	 * Starts the MIDlet once for every test in this JVM.
	 */
	static ClickGame start() throws Exception
	{
		// Only the first call boots the emulator; later calls return the same instance, so all
		// tests share one MIDlet and its state.
		if (midlet == null)
		{
			// Set before Headless.main so AWT runs without a display.
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[]
			{ "--appclassloader", "system", "ClickGame" });
			midlet = (ClickGame) org.microemu.MIDletBridge.getCurrentMIDlet();
			// Polls up to 100 times at 50 ms, about 5 seconds, until the MIDlet shows its first
			// screen; if none appears firstScreen stays null and the start-up test fails.
			for (int i = 0; i < 100 && firstScreen == null; i++)
			{
				Thread.sleep(50);
				firstScreen = Display.getDisplay(midlet).getCurrent();
			}
		}
		return midlet;
	}

	@Before
	public void setUp() throws Exception
	{
		start();
		display = Display.getDisplay(midlet);
		// Each test starts from the default score table and the menu, so scores saved by an
		// earlier test don't carry over.
		midlet.scores = ClickGame.createDefaultScores();
		display.setCurrent(midlet.menu);
		canvas = midlet.gameCanvas;
	}

	/**
	 * Runs the action on the host's event thread, where it delivers keys, commands and paints,
	 * and returns the screen shown once the host has handled what the action asked for.
	 */
	Displayable onHost(Runnable action) throws Exception
	{
		// A one-element array lets the lambda hand an exception back to the test thread, since
		// locals it captures must be effectively final.
		RuntimeException[] thrown = new RuntimeException[1];
		CountDownLatch ran = new CountDownLatch(1);
		display.callSerially(() ->
		{
			try
			{
				action.run();
			}
			catch (RuntimeException e)
			{
				thrown[0] = e;
			}
			ran.countDown();
		});
		// Fails the test if the action hasn't run within 5 seconds.
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		if (thrown[0] != null)
		{
			// Rethrowing here makes a RuntimeException from the MIDlet surface in the test, which
			// registerRefusesWrongAndEmptyCodes relies on.
			throw thrown[0];
		}
		// A second, empty call queued behind the first runs only after work the action queued,
		// such as a screen change, so getCurrent then returns the new screen.
		CountDownLatch shown = new CountDownLatch(1);
		display.callSerially(shown::countDown);
		assertTrue(shown.await(5, TimeUnit.SECONDS));
		return display.getCurrent();
	}

	Displayable choose(int item) throws Exception
	{
		// Selects the item before sending SELECT_COMMAND, as a user picking it would; indexes 0 to
		// 3 are Play, High Scores, Help and Register.
		midlet.menu.setSelectedIndex(item, true);
		return onHost(() -> midlet.commandAction(List.SELECT_COMMAND, midlet.menu));
	}

	/**
	 * Fires the command with this label that the screen holds, as its soft key would.
	 */
	Displayable fire(Displayable screen, String label) throws Exception
	{
		// Displayable keeps its commands behind a non-public getCommands method returning a
		// Vector, reached by reflection; the first command whose label matches is fired, and a
		// missing label fails with an AssertionError.
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		for (Object command : (Vector<?>) getCommands.invoke(screen))
		{
			if (((Command) command).getLabel().equals(label))
			{
				return onHost(() -> midlet.commandAction((Command) command, screen));
			}
		}
		throw new AssertionError("no command " + label);
	}

	Displayable press(int gameAction) throws Exception
	{
		// Turns a game action such as Canvas.LEFT into the device key code and delivers it as the
		// canvas would receive it.
		return onHost(() -> canvas.keyPressed(canvas.getKeyCode(gameAction)));
	}

	static String text(Form form)
	{
		// Puts a '|' after each StringItem's text and skips other items such as text fields, so
		// "A|B|" means two string items in a row.
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < form.size(); i++)
		{
			if (form.get(i) instanceof StringItem)
			{
				text.append(((StringItem) form.get(i)).getText()).append('|');
			}
		}
		return text.toString();
	}

	/**
	 * Fills the board with B to E so that no two neighbours match.
	 */
	static void fillWithoutGroups(GameCanvas canvas)
	{
		for (int col = 0; col < canvas.columns; col++)
		{
			for (int row = 0; row < canvas.rows; row++)
			{
				// The letter steps by one along a row and by two down a column, modulo 4, so
				// neighbours always differ: (0,0) is B, (1,0) is C and (0,1) is D.
				canvas.board[col][row] = "BCDE".charAt((col + 2 * row) % 4);
			}
		}
	}

	int[] pixels(Canvas screen) throws Exception
	{
		// Painting into a mutable image of the screen's size on the host thread captures a frame
		// for reading; any canvas that is not a GameCanvas is cast to WaitScreen.
		Image image = Image.createImage(screen.getWidth(), screen.getHeight());
		onHost(() ->
		{
			if (screen instanceof GameCanvas)
			{
				((GameCanvas) screen).paint(image.getGraphics());
			}
			else
			{
				((WaitScreen) screen).paint(image.getGraphics());
			}
		});
		int[] pixels = new int[screen.getWidth() * screen.getHeight()];
		image.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
		return pixels;
	}

	/**
	 * The first row of the screen that holds a pixel of this colour, or -1.
	 */
	static int firstRow(int[] pixels, int width, int rgb)
	{
		for (int i = 0; i < pixels.length; i++)
		{
			// Masking with 0xffffff drops the alpha byte; dividing the index by the width gives
			// the row, so at width 176 index 400 is row 2.
			if ((pixels[i] & 0xffffff) == rgb)
			{
				return i / width;
			}
		}
		return -1;
	}

	@Test
	public void startShowsMenuWithItemsAndTicker()
	{
		// The menu must be the first screen shown, with four text-only items and a ticker.
		assertSame(midlet.menu, firstScreen);
		assertTrue(midlet.menu.getTitle().endsWith("v1.1"));
		assertEquals(4, midlet.menu.size());
		String[] items = { "Play", "High Scores", "Help", "Register" };
		for (int i = 0; i < 4; i++)
		{
			assertEquals(items[i], midlet.menu.getString(i));
			assertNull(midlet.menu.getImage(i));
		}
		assertTrue(midlet.menu.getTicker().getString().startsWith("Please visit"));
	}

	@Test
	public void playMovesCursorMarksAndRemovesGroups() throws Exception
	{
		// Starts the cursor at the top-left tile so the wrap checks below begin from a known
		// place.
		canvas.cursorCol = 0;
		canvas.cursorRow = 0;
		assertSame(canvas, choose(0));
		int[] tileRgb = new int[1];
		// The centre pixel of the 10-by-10 A tile must match the painted pixel at (boardX + 5, 5),
		// so tile (0,0) is drawn at the board's left edge and the top of the screen.
		canvas.tileImageA.getRGB(tileRgb, 0, 1, 5, 5, 1, 1);
		assertEquals(10, canvas.tileImageA.getWidth());
		assertEquals(10, canvas.tileImageEPressed.getHeight());
		for (int col = 0; col < canvas.columns; col++)
		{
			for (int row = 0; row < canvas.rows; row++)
			{
				assertTrue(canvas.board[col][row] >= 'A' && canvas.board[col][row] <= 'E');
			}
		}
		canvas.board[0][0] = 'A';
		int pixel = canvas.boardX + 5 + 5 * canvas.getWidth();
		assertEquals(tileRgb[0] & 0xffffff, pixels(canvas)[pixel] & 0xffffff);

		// From (0,0), LEFT and UP wrap to the last column and row, and RIGHT and DOWN wrap back.
		press(Canvas.LEFT);
		press(Canvas.UP);
		assertEquals(canvas.columns - 1, canvas.cursorCol);
		assertEquals(canvas.rows - 1, canvas.cursorRow);
		press(Canvas.RIGHT);
		press(Canvas.DOWN);
		assertEquals(0, canvas.cursorCol);
		assertEquals(0, canvas.cursorRow);

		// A lone A at (0, 0), and a group of three A in the bottom left corner.
		fillWithoutGroups(canvas);
		int bottom = canvas.rows - 1;
		canvas.board[0][0] = 'A';
		canvas.board[0][bottom] = 'A';
		canvas.board[1][bottom] = 'A';
		canvas.board[0][bottom - 1] = 'A';
		char aboveGroup = canvas.board[0][bottom - 2];
		// FIRE on the lone A leaves it unmarked; FIRE on the bottom-left group marks all three
		// tiles '1'.
		press(Canvas.FIRE);
		assertEquals('A', canvas.board[0][0]);
		press(Canvas.UP);
		press(Canvas.FIRE);
		assertEquals("111", "" + canvas.board[0][bottom] + canvas.board[1][bottom] + canvas.board[0][bottom - 1]);
		// Firing on the lone tile clears the marks back to 'A'; then the '0' key marks the group
		// as FIRE does.
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		assertEquals('A', canvas.board[1][bottom]);
		press(Canvas.UP);
		onHost(() -> canvas.keyPressed('0'));
		assertEquals('1', canvas.board[1][bottom]);
		// Firing on a marked group removes it: three tiles score 4, the tile above falls two rows
		// into the bottom cell, and the top cell of column 0 becomes '0'.
		press(Canvas.FIRE);
		assertEquals(4, canvas.score);
		assertEquals(aboveGroup, canvas.board[0][bottom]);
		assertEquals('0', canvas.board[0][0]);

		int width = canvas.getWidth();
		// At this point no pixel of 0xc8c8c8 is painted; emptying the top two rows and leaving one
		// pair in column 5 puts one within the top 20 rows and none of 0xffffff, while a board
		// without pairs paints 0xffffff.
		assertEquals(-1, firstRow(pixels(canvas), width, 0xc8c8c8));
		for (int col = 0; col < canvas.columns; col++)
		{
			canvas.board[col][0] = '0';
			canvas.board[col][1] = '0';
		}
		canvas.board[5][bottom - 1] = 'A';
		canvas.board[5][bottom] = 'A';
		int[] scoreLine = pixels(canvas);
		assertTrue(firstRow(scoreLine, width, 0xc8c8c8) >= 0);
		assertTrue(firstRow(scoreLine, width, 0xc8c8c8) < 20);
		assertEquals(-1, firstRow(scoreLine, width, 0xffffff));
		fillWithoutGroups(canvas);
		assertTrue(firstRow(pixels(canvas), width, 0xffffff) >= 0);
	}

	@Test
	public void newGameDealsFreshBoardAndExitLeaves() throws Exception
	{
		choose(0);
		fillWithoutGroups(canvas);
		// Score 30 and no pairs; New game must reset the score and deal a board that has a move.
		canvas.score = 30;
		fire(canvas, "New game");
		assertEquals(0, canvas.score);
		assertTrue(canvas.hasMoves());
		assertSame(midlet.menu, fire(canvas, "Exit"));
	}

	Form gameOver(int score) throws Exception
	{
		choose(0);
		fillWithoutGroups(canvas);
		canvas.score = score;
		// With no pairs left, the next key press ends the game and shows the game-over form.
		Form form = (Form) press(Canvas.RIGHT);
		assertEquals("GAME OVER", form.getTitle());
		assertTrue(text(form).contains("Your score is:" + score));
		return form;
	}

	@Test
	public void gameOverStoresOnlyScoresThatBeatASlot() throws Exception
	{
		// 50 beats every default slot, so the form says NUMBER ONE, and Save stores anonymous^50
		// in slot 0 while slot 1 keeps its default entry.
		Form form = gameOver(50);
		assertTrue(text(form).contains("CONGRATULATIONS!|You have a high score!\r\nAnd you are NUMBER ONE!"));
		assertSame(midlet.menu, fire(form, "Save"));
		assertEquals("anonymous^50", midlet.scores[0]);
		assertEquals("2:None^0", midlet.scores[1]);

		// Scores run 100 down to 40 in steps of 10: 95 beats slot 1 but not slot 0, so there is no
		// NUMBER ONE, and Exit leaves the table as it was even with a name typed.
		for (int i = 0; i < 7; i++)
		{
			midlet.scores[i] = "P" + i + "^" + (100 - 10 * i);
		}
		String[] table = midlet.scores.clone();
		form = gameOver(95);
		assertTrue(text(form).contains("You have a high score!"));
		assertFalse(text(form).contains("NUMBER ONE"));
		((TextField) form.get(3)).setString("Bob");
		fire(form, "Exit");
		assertArrayEquals(table, midlet.scores);

		// 10 is below the lowest entry, 40, so the form apologises and Save changes nothing.
		form = gameOver(10);
		assertTrue(text(form).contains("Sorry you don't have a High score"));
		assertFalse(text(form).contains("CONGRATULATIONS"));
		fire(form, "Save");
		assertArrayEquals(table, midlet.scores);
	}

	@Test
	public void highScoresPadsLinesAndOffersSync() throws Exception
	{
		midlet.scores[2] = "Ann^120";
		Form form = (Form) choose(1);
		// One line per slot, seven in all, each padding name and score with dots until it spans at
		// least the screen width less 20 pixels in the default font.
		assertEquals(7, form.size());
		String line = ((StringItem) form.get(2)).getText();
		assertTrue(line.matches("Ann\\.+120"));
		assertTrue(Font.getDefaultFont().stringWidth(line) >= canvas.getWidth() - 20);
		assertTrue(((StringItem) form.get(0)).getText().matches("1:None\\.+0"));
		assertEquals("Internet sync", ((Alert) fire(form, "Sync...")).getTitle());
		assertSame(midlet.menu, fire(form, "Exit"));
	}

	@Test
	public void helpWrapsTextThenScrollsUntilAKey() throws Exception
	{
		WaitScreen help = (WaitScreen) choose(2);
		TextWrapper wrapper = help.wrapper;
		// Waits up to 5 seconds for the help screen to stop waiting before reading its lines.
		for (int i = 0; i < 100 && help.waiting; i++)
		{
			Thread.sleep(50);
		}
		assertFalse(help.waiting);
		StringBuilder words = new StringBuilder();
		for (int i = 0; i < wrapper.lines.length; i++)
		{
			// Each wrapped line must fit the screen width, and together the lines must give the
			// help text's words in order, compared with whitespace runs collapsed to one space.
			assertTrue(wrapper.font.stringWidth(wrapper.lines[i]) <= help.getWidth());
			words.append(wrapper.lines[i]).append(' ');
		}
		assertEquals(String.join(" ", ClickGame.getHelpText().split("\\s+")), words.toString().trim().replaceAll("\\s+", " "));

		// After 11 paints the first row holding 0x64379b is below the top, and one more paint
		// moves it higher, so each paint scrolls the text.
		int[] before = pixels(help);
		for (int i = 0; i < 10; i++)
		{
			before = pixels(help);
		}
		int textTop = firstRow(before, help.getWidth(), 0x64379b);
		assertTrue(textTop > 0);
		assertTrue(firstRow(pixels(help), help.getWidth(), 0x64379b) < textTop);
		// A FIRE key press leaves the help for the menu.
		assertSame(midlet.menu, onHost(() -> help.keyPressed(canvas.getKeyCode(Canvas.FIRE))));
	}

	@Test
	public void registerRefusesWrongAndEmptyCodes() throws Exception
	{
		Form form = (Form) choose(3);
		assertEquals(4, midlet.codeField.getMaxSize());
		assertEquals(TextField.NUMERIC, midlet.codeField.getConstraints());
		midlet.codeField.setString("1234");
		// A wrong code shows a new form holding the same code field at index 0, and the MIDlet
		// stays unregistered.
		Form again = (Form) fire(form, "Register");
		assertNotSame(form, again);
		assertFalse(midlet.isRegistered());
		assertSame(midlet.codeField, again.get(0));

		midlet.codeField.setString("");
		// An empty code makes commandAction throw NumberFormatException, rethrown by onHost, and
		// the form stays current.
		try
		{
			fire(again, "Register");
			fail();
		}
		catch (NumberFormatException expected)
		{
		}
		assertSame(again, display.getCurrent());
	}

	@Test
	public void closingSavesTableThatNextStartLoads() throws Exception
	{
		midlet.scores[0] = "Ann^90";
		midlet.scores[6] = "Bob^5";
		String[] table = midlet.scores.clone();
		// destroyApp writes eight records: the first is one byte long and the second holds the
		// first table entry as text.
		midlet.destroyApp(true);
		RecordStore records = RecordStore.openRecordStore(ClickGame.RECORD_STORE_NAME, false);
		assertEquals(8, records.getNumRecords());
		assertEquals(1, records.getRecord(1).length);
		assertEquals("Ann^90", new String(records.getRecord(2)));
		records.closeRecordStore();

		// Resetting the table before startApp shows the restored values come from the store; the
		// last slot also appears on the high-score form.
		midlet.scores = ClickGame.createDefaultScores();
		midlet.startApp();
		assertArrayEquals(table, midlet.scores);
		assertFalse(midlet.isRegistered());
		assertTrue(((StringItem) ((Form) choose(1)).get(6)).getText().matches("Bob\\.+5"));
	}
}

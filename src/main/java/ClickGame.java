/*
 * Runs the game's menu, high-score table, registration form and game-over form, and keeps seven
 * high scores and a registration value in a record store between runs. startApp loads the saved
 * data, builds the GameCanvas and the image menu, and makes the menu current. commandAction routes
 * commands from the menu, the canvas and the forms: menu picks go by selected index, other
 * commands by identity or label. The canvas calls showGameOver when no moves are left, and that
 * form's Save command writes the entered name into the slot chosen there. Each score is held as
 * "name^points"; destroyApp calls saveScores, which writes a fresh copy of the store that
 * loadScores deleted.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class ClickGame extends MIDlet implements CommandListener
{
	GameCanvas gameCanvas;
	/**
	 * The order must match the index checks in commandAction and the image array built in
	 * startApp.
	 */
	static String[] menuItems =
	{ "Play", "High Scores", "Help", "Register" };
	List menu;
	Command newGameCommand = new Command("New game", Command.SCREEN, 1);
	Command exitCommand = new Command("Exit", Command.CANCEL, 1);
	/**
	 * isRegistered and showRegistration treat the player as registered only when registrationCode
	 * equals this value shifted left by five.
	 */
	final byte checksum = 88;
	private int registrationCode = 5 + 4;
	/**
	 * Set from the canvas in startApp; showHighScores pads each line out to this width less 20
	 * pixels.
	 */
	private int canvasWidth = 0;
	TextField codeField;
	/**
	 * Slot in scores that receives the player's name on Save, or -1 when the last game earned no
	 * place; set by showGameOver.
	 */
	int pendingScoreIndex;
	static final String RECORD_STORE_NAME = "ClickGame";

	public boolean isRegistered()
	{
		return registrationCode == (checksum << 5);
	}

	public ClickGame()
	{
		// The defaults exist before startApp, so loadScores only replaces entries it actually
		// reads.
		scores = createDefaultScores();
	}

	public void startApp()
	{
		// Loading comes before the canvas is built because the GameCanvas constructor reads
		// isRegistered once.
		loadScores();
		gameCanvas = new GameCanvas(this);
		canvasWidth = gameCanvas.getWidth();
		gameCanvas.addCommand(newGameCommand);
		gameCanvas.addCommand(exitCommand);
		gameCanvas.setCommandListener(this);

		Image clickImage = null;
		Image helpImage = null;
		Image registerImage = null;
		Image hscoresImage = null;
		// A failed load leaves that image and the ones after it null; List accepts null image
		// elements and shows those items as text only.
		try
		{
			clickImage = Image.createImage("/Clickomania.png");
			helpImage = Image.createImage("/Help.png");
			hscoresImage = Image.createImage("/hscores.png");
			registerImage = Image.createImage("/reg.png");
		}
		catch (Exception ex)
		{
		}
		Image[] itemImages =
		{ clickImage, hscoresImage, helpImage, registerImage };

		menu = new List("Clickomania v1.1", List.IMPLICIT, menuItems, itemImages);
		Ticker ticker = new Ticker("Please visit http://acmegames.example to find more games");
		menu.setCommandListener(this);
		menu.setTicker(ticker);
		Display.getDisplay(this).setCurrent(menu);
	}

	public void showHighScores()
	{
		Form form = new Form("Best players");
		form.setCommandListener(this);
		Command syncCommand = new Command("Sync...", Command.SCREEN, 2);
		form.addCommand(exitCommand);
		form.addCommand(syncCommand);
		// Relies on scores holding seven entries, as createDefaultScores and loadScores keep it.
		for (int i = 0; i < 7; i = i + 1)
		{
			// Splitting at the last '^' keeps any '^' typed in a name as part of the name.
			String name = scores[i].substring(0, scores[i].lastIndexOf('^'));
			String score = scores[i].substring(scores[i].lastIndexOf('^') + 1,
					scores[i].length());

			// Pad the name with dots until the line fills the screen width
			while (true)
			{
				Font defaultFont = Font.getDefaultFont();

				// The width is measured before the dot is added, so the loop ends one dot past the
				// first length that reaches the limit, and a line that is already wide enough
				// still gets one dot.
				int lineWidth = defaultFont.stringWidth(name + score);
				name = name + ".";
				if (lineWidth >= (canvasWidth - 20))
				{
					break;
				}
			}
			form.append(name + score);
		}
		Display.getDisplay(this).setCurrent(form);
	}

	/**
	 * Menu selections are checked first, so any command fired while the menu is shown acts on the
	 * selected item. Shared commands such as exitCommand are matched by identity, the ones built
	 * inside a form method by their label, and the last branch handles the game-over Save.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		if (displayable == menu)
		{
			int selectedIndex = menu.getSelectedIndex();
			if (selectedIndex == 0)
			{
				startGame();
			}
			else if (selectedIndex == 1)
			{
				showHighScores();
			}
			else if (selectedIndex == 2)
			{
				new WaitScreen(menu, Display.getDisplay(this))
						.startWrapping(getHelpText());
			}
			else if (selectedIndex == 3)
			{
				showRegistration();
			}
		}
		else if (command == newGameCommand)
		{
			startGame();
		}
		else if (command == exitCommand)
		{
			Display.getDisplay(this).setCurrent(menu);
		}
		else if (command.getLabel().equals("Sync..."))
		{
			Alert alert = new Alert("Internet sync");
			alert.setString("In the next version of the game you will be able to upload your score to a internet TOP 10. Check out http://acmegames.example for updates");
			alert.setTimeout(3000);
			Display.getDisplay(this).setCurrent(alert);
		}
		else if (command.getLabel().equals("Register"))
		{
			String code = codeField.getString();
			// The parsed number replaces registrationCode outright; rebuilding the form then shows
			// either the thank-you text or a fresh code field.
			registrationCode = Integer.parseInt(code);
			showRegistration();
		}
		else if (displayable instanceof Form && command.getLabel() != "Exit")
		{
			if (pendingScoreIndex >= 0)
			{
				Form form = (Form) displayable;
				// In the game-over form, item 3 is the name field, after the score line, the
				// congratulations line and highScoreMessage; this read runs only when
				// pendingScoreIndex was set.
				TextField nameField = (TextField) form.get(3);
				String name = nameField.getString();
				if (name.equals(""))
				{
					name = "anonymous";
				}
				// Overwrites the slot picked in showGameOver; the points come from the canvas,
				// which still holds the finished game's total.
				scores[pendingScoreIndex] = name + '^' + gameCanvas.score;
				// Reset so that a later Save cannot write a name into the same slot again.
				pendingScoreIndex = -1;
			}
			Display.getDisplay(this).setCurrent(menu);
		}
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		// Saving on exit is what carries scores and registration over to the next start.
		saveScores();
	}

	public static String getHelpText()
	{
		return "Welcome to Clickomania! \rThe game starts with a field full of figures of different shapes and your goal is to remove them. If you see two or more figures of same kind that reside next to each other (on X or Y axis) you can remove them by taping on any of them. here is no limitation of the number of figures to be removed with a single move, but you can not remove a single figure. When a block is removed, the above figures fall down and fill the gap and when a whole column is removed the columns next to it shift on left. If you can predict how each move will affect the progress of the game you may win!\rCopyright 2002 Acme Games \r\nAll Rights Reserved. acmegames.example";
	}

	public void startGame()
	{
		// newBoard refills the board and resets the score; the cursor keeps its position from the
		// previous game.
		Display.getDisplay(this).setCurrent(gameCanvas);
		gameCanvas.newBoard();
		gameCanvas.repaint();
	}

	public static String[] createDefaultScores()
	{
		String[] scores = new String[7];
		for (int i = 0; i < 7; i = i + 1)
		{
			// Slot 0 becomes "1:None^0", so the rank is carried inside the name part.
			scores[i] = (i + 1) + ":None^0";
		}
		return scores;
	}

	public void showRegistration()
	{
		Ticker ticker = new Ticker("Please visit http://acmegames.example to find more games");
		String registerString = "To unlock all game features you must order a code and enter it below:";
		Form form = new Form("(c) Acme Games");
		Command registerCommand = new Command("Register", Command.OK, 2);
		form.setTicker(ticker);
		if (registrationCode == (checksum << 5))
		{
			form.append("Thank you for registering");
		}
		else
		{
			// Accepts at most four numeric characters.
			codeField = new TextField(registerString, "", 4, TextField.NUMERIC);
			String registrationTicker = "Visit http://acmegames.example to obtain your code";
			ticker.setString(registrationTicker);
			form.append(codeField);
			form.addCommand(registerCommand);
		}
		form.addCommand(exitCommand);
		form.setCommandListener(this);
		Display.getDisplay(this).setCurrent(form);
	}

	/**
	 * Scans the stored scores from the top, taking them as descending, and picks the first slot
	 * the new score beats strictly, so a tie does not qualify. Example: stored 50, 30, 10 and a
	 * score of 35 pick slot 1; a score of 60 picks slot 0 and adds the NUMBER ONE line. The chosen
	 * entry is overwritten rather than shifted down.
	 */
	public void showGameOver()
	{
		int[] scoreValues = new int[7];
		boolean numberOne = false;
		pendingScoreIndex = -1;
		for (int i = 0; i < 7; i = i + 1)
		{
			scoreValues[i] = Integer.parseInt(scores[i].substring(scores[i]
					.lastIndexOf('^') + 1, scores[i].length()));
			if (gameCanvas.score > scoreValues[i])
			{
				pendingScoreIndex = i;
				if (i == 0)
				{
					numberOne = true;
				}
				break;
			}
		}
		Form form = new Form("GAME OVER");
		String highScoreMessage = "";
		form.addCommand(exitCommand);
		form.append("\r\nYour score is:" + gameCanvas.score);
		if (pendingScoreIndex < 0)
		{
			form.append("\r\nSorry you don't have a High score");
			form.append("\r\nTry again");
		}
		else
		{
			highScoreMessage = "You have a high score!";
			form.append("CONGRATULATIONS!");
			if (numberOne)
			{
				highScoreMessage = highScoreMessage + "\r\nAnd you are NUMBER ONE!";
			}
			form.append(highScoreMessage);
			form.append(new TextField("Enter your name", "", 10, 0));
		}
		// Save is added even without a high score; commandAction then just returns to the menu.
		form.addCommand(new Command("Save", Command.OK, 1));
		Ticker ticker = new Ticker("Press \"Exit\" to quit without saving");
		form.setCommandListener(this);
		form.setTicker(ticker);
		Display.getDisplay(this).setCurrent(form);
	}

	/**
	 * Record 1 holds the registration byte and records 2 to 8 the seven score strings, in the
	 * order saveScores writes them. After reading, the whole store is deleted, so saveScores finds
	 * it empty at exit and writes it anew. An RMS error is printed and stops loading, keeping
	 * whatever was read so far.
	 */
	public void loadScores()
	{
		try
		{
			RecordStore records = RecordStore.openRecordStore(
					RECORD_STORE_NAME, true);
			if (records.getNumRecords() > 0)
			{
				registrationCode = records.getRecord(1)[0];
				// Shifting back left by five rebuilds the value that saveScores shifted right
				// before storing.
				registrationCode = registrationCode << 5;
				for (int i = 2; i < 9; i = i + 1)
				{
					scores[i - 2] = new String(records.getRecord(i));
					// Each record is deleted as soon as it has been read.
					records.deleteRecord(i);
				}
			}
			for (int i = 1; i < records.getNumRecords(); i = i + 1)
			{
				records.deleteRecord(i);
			}
			records.closeRecordStore();
			RecordStore.deleteRecordStore(RECORD_STORE_NAME);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void saveScores()
	{
		try
		{
			// Only registrationCode shifted right by five is stored, cast to one byte, so its low
			// five bits are not kept across runs.
			int code = (registrationCode >> 5);
			RecordStore records = RecordStore.openRecordStore(
					RECORD_STORE_NAME, true);
			// Writing happens only into an empty store, so record ids run from 1 to 8 in the order
			// loadScores reads them.
			if (records.getNumRecords() == 0)
			{
				byte[] regBuffer = new byte[1];
				regBuffer[0] = (byte) code;
				records.addRecord(regBuffer, 0, regBuffer.length);
				for (int i = 0; i < 7; i = i + 1)
				{
					byte[] scoreBytes = scores[i].getBytes();
					records.addRecord(scoreBytes, 0, scoreBytes.length);
					System.out.println(scores[i]);
				}
			}
			records.closeRecordStore();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public String[] scores;
}

/*
 * Holds the board for a tile-removal game and draws it as a grid of 10-pixel cells sized to the
 * screen. Each cell is a char: 'A' to 'E' for a tile colour, '1' to '5' for the same colour marked
 * as part of the selected group, and '0' for empty. A key press moves a wrapping cursor or calls
 * clickCurrentTile, where a first tap marks a group through markGroup and prices it with
 * fibonacci, and a tap on a marked tile removes it through collapseColumns and adds the price to
 * score. When hasMoves finds no adjacent equal pair, keyPressed hands control to
 * ClickGame.showGameOver. Many int fields serve as loop counters or scratch values shared between
 * methods.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas
{
	boolean registered = false;
	boolean showPrompt = false;
	ClickGame game;
	UnbiasedRandom random = new UnbiasedRandom();
	Image tileImageA, tileImageB, tileImageC, tileImageD, tileImageE, tileImageAPressed, tileImageBPressed, tileImageCPressed, tileImageDPressed, tileImageEPressed, unusedImage;
	/**
	 * The board size follows the canvas: a 128 by 160 screen gives 12 columns and 16 rows, and
	 * boardX = 64 - 60 - 1 = 3 centres the grid horizontally.
	 */
	final int screenWidth = this.getWidth();
	final int screenHeight = this.getHeight();
	final int columns = screenWidth / 10;
	final int rows = screenHeight / 10;
	final int boardX = screenWidth / 2 - columns * 10 / 2 - 1;
	/**
	 * The move methods wrap the cursor around the edges, so it always names a cell on the board.
	 */
	int cursorCol = 0;
	int cursorRow = 0;
	int lastCol = 0;
	int lastRow = 0;

	/**
	 * Indexed as [column][row], with row 0 at the top of the screen.
	 */
	char[][] board = new char[columns][rows];
	int score, comboScore, spare, row, col, clickCol, clickRow, groupSize;
	/**
	 * needsCollapse is 1 while a marked group waits for its second tap; collapseColumns uses
	 * emptyRow, filledRow, settled and the column fields as scratch state.
	 */
	int needsCollapse, moveCount, comboCount, emptyRow, filledRow, settled;
	int hasGap, emptyCount, emptyColumn, filledColumn, columnsSettled,
			hasEmptyColumn, emptyColumnCount, randomTile;

	public GameCanvas(ClickGame game)
	{
		this.game = game;
		registered = this.game.isRegistered();
	}

	String marker;

	/**
	 * Initializes a new game
	 */
	public void newBoard()
	{
		score = 0;
		for (int i = 0; i < rows; i++)
		{
			board[columns - 1][i] = '0';
		}
		System.out.println("ok");
		moveCount = 0;
		marker = "xxx";
		comboCount = 0;
		comboScore = 0;
		groupSize = 0;

		// The tile images reload on every new game; a failure is printed and leaves that image
		// null.
		try
		{
			tileImageA = Image.createImage("/imagea.png");
			tileImageB = Image.createImage("/imageb.png");
			tileImageC = Image.createImage("/imagec.png");
			tileImageD = Image.createImage("/imaged.png");
			tileImageE = Image.createImage("/imagee.png");
			tileImageAPressed = Image.createImage("/imageapress.png");
			tileImageBPressed = Image.createImage("/imagebpress.png");
			tileImageCPressed = Image.createImage("/imagecpress.png");
			tileImageDPressed = Image.createImage("/imagedpress.png");
			tileImageEPressed = Image.createImage("/imageepress.png");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Fills the board with random colors
		for (row = 0; row < rows; row++)
		{
			for (col = 0; col < columns; col++)
			{
				// nextInt(5) returns 0 to 4, so randomTile is 1 to 5 and each colour is equally
				// likely.
				randomTile = 1 + random.nextInt(5);
				switch (randomTile)
				{
				case 1:
					board[col][row] = 'A';
					break;
				case 2:
					board[col][row] = 'B';
					break;
				case 3:
					board[col][row] = 'C';
					break;
				case 4:
					board[col][row] = 'D';
					break;
				case 5:
					board[col][row] = 'E';
					break;
				}
			}
		}
		this.repaint();
	}

	public void paint(Graphics g)
	{
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Stays true only when the top two rows are empty, the one case in which the score line is
		// drawn over the board.
		boolean topEmpty = true;
		for (row = 0; row < rows; row++)
		{
			for (col = 0; col < columns; col++)
			{
				if (row < 2 && board[col][row] != '0')
				{
					topEmpty = false;
				}
				switch (board[col][row])
				{
				case '0':
					g.setColor(0, 0, 0);
					g.fillRect(boardX + col * 10 + 1, row * 10 + 1, 10, 10);
					break;
				case 'A':
					g.drawImage(tileImageA, boardX + col * 10 + 1, row * 10 + 1,
							Graphics.TOP | Graphics.LEFT);
					break;
				case 'B':
					g.drawImage(tileImageB, boardX + col * 10 + 1, row * 10 + 1,
							Graphics.TOP | Graphics.LEFT);
					break;
				case 'C':
					g.drawImage(tileImageC, boardX + col * 10 + 1, row * 10 + 1,
							Graphics.TOP | Graphics.LEFT);
					break;
				case 'D':
					g.drawImage(tileImageD, boardX + col * 10 + 1, row * 10 + 1,
							Graphics.TOP | Graphics.LEFT);
					break;
				case 'E':
					g.drawImage(tileImageE, boardX + col * 10 + 1, row * 10 + 1,
							Graphics.TOP | Graphics.LEFT);
					break;
				case '1':
					g.drawImage(tileImageAPressed, boardX + col * 10 + 1, row
							* 10 + 1, Graphics.TOP | Graphics.LEFT);
					break;
				case '2':
					g.drawImage(tileImageBPressed, boardX + col * 10 + 1, row
							* 10 + 1, Graphics.TOP | Graphics.LEFT);
					break;
				case '3':
					g.drawImage(tileImageCPressed, boardX + col * 10 + 1, row
							* 10 + 1, Graphics.TOP | Graphics.LEFT);
					break;
				case '4':
					g.drawImage(tileImageDPressed, boardX + col * 10 + 1, row
							* 10 + 1, Graphics.TOP | Graphics.LEFT);
					break;
				case '5':
					g.drawImage(tileImageEPressed, boardX + col * 10 + 1, row
							* 10 + 1, Graphics.TOP | Graphics.LEFT);
					break;
				}
			}
		}
		g.setColor(255, 0, 0);
		g.drawRect(boardX + cursorCol * 10 + 1, cursorRow * 10 + 1, 10, 10);
		// One chance in ten on each repaint that an unregistered player sees the register prompt
		// instead of the score.
		showPrompt = random.nextInt(10) == 5;
		if (!registered && topEmpty)
		{
			g.setColor(200, 200, 200);
			if (showPrompt)
			{
				g.drawString("Please register", 0, 2, Graphics.TOP
						| Graphics.LEFT);
			}
			else
			{
				g.drawString("Score: " + score, 0, 2,
						Graphics.TOP | Graphics.LEFT);
			}
		}

		if (groupSize == 0)
		{
			comboCount = 0;
		}
		else
		{
			comboCount = groupSize + 1;
		}
		// GAME OVER is only drawn here; the switch to the game-over form waits for the next key
		// press in keyPressed.
		if (!hasMoves())
		{
			g.setColor(255, 255, 255);
			g.drawString("GAME OVER", 20, 20, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Handles a click on the current tile: marks its group, or removes the
	 * marked tiles and adds the group's points to the score.
	 * 
	 * @return always true
	 */
	public boolean clickCurrentTile()
	{
		clickCol = cursorCol;
		clickRow = cursorRow;
		// Tapping an unmarked tile or an empty cell first turns any earlier marks back into their
		// colours and then tries to mark a new group; tapping a marked cell while needsCollapse is
		// 1 removes the group.
		if ((board[clickCol][clickRow] >= 'A' && board[clickCol][clickRow] <= 'E')
				|| board[clickCol][clickRow] == '0')
		{
			if (needsCollapse == 1)
			{ // Switch color of cleared tiles
				for (row = 0; row < rows; row++)
				// Loop thru each tile
				{
					for (col = 0; col < columns; col++)
					{
						switch (board[col][row])
						{
						case '1':
							board[col][row] = 'A';
							break;
						case '2':
							board[col][row] = 'B';
							break;
						case '3':
							board[col][row] = 'C';
							break;
						case '4':
							board[col][row] = 'D';
							break;
						case '5':
							board[col][row] = 'E';
							break;
						}
						needsCollapse = 0;
					}
				}
			}
			// An empty cell only clears the old marks and marks nothing.
			if (board[clickCol][clickRow] != '0')
			{
				groupSize = 0;
				markGroup(clickCol, clickRow, board[clickCol][clickRow]);
				// A lone tile leaves groupSize at 0 and gets its colour back from markGroup, and
				// comboScore keeps its old value since no removal can follow.
				if (groupSize > 0)
				{
					// groupSize counts tiles beyond the tapped one, so a 3-tile group calls
					// fibonacci(3) and scores 4 points.
					comboScore = fibonacci(groupSize + 1);
				}
			}
		}
		else if (needsCollapse == 1)
		// Valid group was removed
		{
			// The price added is the one set when the group was marked, so marking and removal
			// must happen in that order.
			collapseColumns();
			score += comboScore;
			needsCollapse = 0;
		}
		this.repaint();
		return true;
	}

	/**
	 * Works in three phases: marked cells become empty, each column is compacted downward, and
	 * empty columns are closed up to the left. The gravity phase repeats bottom-up passes in which
	 * each empty cell takes the cell above it, and stops once the lowest gap sits just above the
	 * topmost tile, there is no gap, or the column is all empty.
	 */
	public void collapseColumns()
	{
		// Clears all marked tiles
		for (int col = 0; col <= columns - 1; col++)
			for (int row = 0; row <= rows - 1; row++)
			{
				if (board[col][row] >= '1' && board[col][row] <= '5')
				{
					board[col][row] = '0';
				}
			}
		for (int col = 0; col <= columns - 1; col++)
		{
			hasGap = 0;
			while (true)
			{
				// Example with 4 rows and a column reading A, 0, B, C from the top: the pass moves
				// A down to row 1 and empties row 0, so the lowest gap is row 0 and the top tile
				// row 1, and the column is settled.
				for (int row = rows - 1; row >= 0; row--)
				{
					if (board[col][row] == '0')
					{
						if (row != 0)
						{
							board[col][row] = board[col][row - 1];
							board[col][row - 1] = '0';
						}
						else
							board[col][row] = '0';
					}
				}
				// Scanning from the bottom, the first empty cell found is the lowest gap.
				for (int row = rows - 1; row >= 0; row--)
				{
					if (board[col][row] == '0')
					{
						emptyRow = row;
						hasGap = 1;
						break;
					}
				}
				// The scan runs upward and keeps assigning, so filledRow ends on the topmost tile.
				for (int row = rows - 1; row >= 0; row--)
				{
					if (board[col][row] >= 'A' && board[col][row] <= 'E')
					{
						filledRow = row;
					}
				}
				emptyCount = 0;
				for (int row = rows - 1; row >= 0; row--)
				{
					if (board[col][row] == '0')
					{
						emptyCount++;
					}
				}

				if ((emptyRow == filledRow - 1) || (hasGap == 0)
						|| (emptyCount == rows))
					settled = 1;
				else
					settled = 0;
				if (settled == 1)
				{
					break;
				}
			}
		}
		// A column counts as empty when its bottom cell is empty, which after the gravity phase
		// means the whole column is; for each one, every column to its right moves one place left.
		do
		{
			hasEmptyColumn = 0;
			for (int col = 0; col <= columns - 1; col++)
			{
				if (board[col][rows - 1] == '0')
				{
					for (int p = col; p < columns - 1; p++)
					{
						for (int row = 0; row <= rows - 1; row++)
						{
							board[p][row] = board[p + 1][row];
							board[p + 1][row] = '0';
						}
					}
				}
			}
			emptyColumnCount = 0;
			for (int col = 0; col <= columns - 1; col++)
			{
				if (board[col][rows - 1] == '0')
				{
					emptyColumn = col;
					hasEmptyColumn = 1;
					break;
				}
			}
			for (int col = 0; col <= columns - 1; col++)
			{
				if (board[col][rows - 1] >= 'A' && board[col][rows - 1] <= 'E')
				{
					filledColumn = col;
				}
			}
			emptyColumnCount = 0;
			for (int col = columns - 1; col >= 0; col--)
			{
				if (board[col][rows - 1] == '0')
				{
					emptyColumnCount++;
				}
			}
			// Settled when the leftmost empty column comes right after the rightmost filled one,
			// no column is empty, or all are.
			if ((emptyColumn == filledColumn + 1) || (hasEmptyColumn == 0)
					|| (emptyColumnCount == columns))
				columnsSettled = 1;
			else
				columnsSettled = 0;
		}
		while (columnsSettled == 0);
	}

	/**
	 * Prices a group by its tile count g. Values for 0 to 12 come from the table, and from g = 4
	 * each equals the sum of the two before it (6 = 4 + 2, 10 = 6 + 4); larger g continues that
	 * sum by recursion, so g = 13 gives 288 + 178 = 466. A one-tile group prices to 0.
	 */
	public int fibonacci(int g)
	{
		int result;
		switch (g)
		{
		case 0:
		case 1:
			result = 0;
			break;
		case 2:
			result = 2;
			break;
		case 3:
			result = 4;
			break;
		case 4:
			result = 6;
			break;
		case 5:
			result = 10;
			break;
		case 6:
			result = 16;
			break;
		case 7:
			result = 26;
			break;
		case 8:
			result = 42;
			break;
		case 9:
			result = 68;
			break;
		case 10:
			result = 110;
			break;
		case 11:
			result = 178;
			break;
		case 12:
			result = 288;
			break;
		default:
			result = fibonacci(g - 1) + fibonacci(g - 2);
		}
		return result;
	}

	//Mark a just tapped tile and all adjacent tiles of the same color. Also
	//update the number of group members.
	public void markGroup(int i, int j, char markChar)
	{
		// Recursive flood fill over the four neighbours. Turning the cell into its digit first
		// means it no longer equals markChar, so no cell is entered twice, and groupSize ends one
		// below the group's tile count. Since groupSize is a field shared by every recursive call,
		// only a tapped tile with no matching neighbour reaches the branch that restores its
		// colour; every other call sets needsCollapse.
		switch (markChar)
		{
		case 'A':
			board[i][j] = '1';
			break;
		case 'B':
			board[i][j] = '2';
			break;
		case 'C':
			board[i][j] = '3';
			break;
		case 'D':
			board[i][j] = '4';
			break;
		case 'E':
			board[i][j] = '5';
			break;
		}
		if (i < columns - 1 && j >= 0 && j <= rows - 1
				&& board[i + 1][j] == markChar)
		{
			groupSize++;
			markGroup(i + 1, j, markChar);
		}
		if (i > 0 && j >= 0 && j <= rows - 1 && board[i - 1][j] == markChar)
		{
			groupSize++;
			markGroup(i - 1, j, markChar);
		}
		if (i >= 0 && i <= columns - 1 && j < rows - 1
				&& board[i][j + 1] == markChar)
		{
			groupSize++;
			markGroup(i, j + 1, markChar);
		}
		if (i >= 0 && i <= columns - 1 && j > 0 && board[i][j - 1] == markChar)
		{
			groupSize++;
			markGroup(i, j - 1, markChar);
		}
		if (groupSize == 0)
		{
			board[i][j] = markChar;
		}
		else
		{
			needsCollapse = 1;
			this.repaint();
		}
	}

	// Test the game for any possible moves
	public boolean hasMoves()
	{
		// Checking only the right and lower neighbour of each non-empty cell covers every adjacent
		// pair once. Marked cells compare as their digit, so a marked group still counts as a
		// move.
		for (int i = 0; i < columns; i++)
		{
			for (int j = 0; j < rows; j++)
			{
				if (board[i][j] != '0')
				{
					if (j + 1 < rows && board[i][j + 1] == board[i][j])
					{
						return true;
					}
					if (i + 1 < columns && board[i + 1][j] == board[i][j])
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	// Good ol' debugging
	public void log(String s)
	{
		System.out.println(s);
	}

	// Move the cursor tile to the right, roll overs.
	public void moveRight()
	{
		lastCol = cursorCol;
		lastRow = cursorRow;
		cursorCol++;
		if (cursorCol >= columns)
			cursorCol = 0;
	}

	// Move the cursor tile to the left, roll overs.
	public void moveLeft()
	{
		lastCol = cursorCol;
		lastRow = cursorRow;
		cursorCol--;
		if (cursorCol < 0)
			cursorCol = columns - 1;
	}

	// Move the cursor tile up, roll overs.
	public void moveUp()
	{
		lastCol = cursorCol;
		lastRow = cursorRow;
		cursorRow--;
		if (cursorRow < 0)
			cursorRow = rows - 1;
	}

	// Move the cursor tile down, roll overs.
	public void moveDown()
	{
		lastCol = cursorCol;
		lastRow = cursorRow;
		cursorRow++;
		if (cursorRow >= rows)
			cursorRow = 0;
	}

	/**
	 * The check runs before the key is handled, so the game-over form appears on the first key
	 * press after the last move, and that key is still applied to the board.
	 */
	protected void keyPressed(int keyCode)
	{
		if (!hasMoves())
		{
			game.showGameOver();
		}
		int gameAction = this.getGameAction(keyCode);
		// The '0' key taps the current tile as well as the FIRE action does.
		if (keyCode == '0')
		{
			clickCurrentTile();
		}
		switch (gameAction)
		{
		case UP:
			moveUp();
			break;
		case LEFT:
			moveLeft();
			break;
		case RIGHT:
			moveRight();
			break;
		case DOWN:
			moveDown();
			break;
		case FIRE:
			clickCurrentTile();
			break;
		default:
			break;
		}
		this.repaint();
	}
}

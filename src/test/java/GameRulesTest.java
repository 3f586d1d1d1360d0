/*
 * Checks the game rules directly on a fresh GameCanvas bound to the shared MIDlet from
 * ClickGameTest.start, without going through the host's event thread. Each test starts from a new
 * board where no neighbours match, places tiles, and clicks through click, which moves the cursor
 * and calls clickCurrentTile; the first click on a group marks it and a second removes it.
 * TextWrapper and UnbiasedRandom are checked on their own.
 */
import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The rules that the jobs rest on: groups, gravity, scoring, the end of a game, text wrapping
 * and the random tiles.
 */
public class GameRulesTest
{
	GameCanvas canvas;

	@Before
	public void setUp() throws Exception
	{
		canvas = new GameCanvas(ClickGameTest.start());
		canvas.newBoard();
		ClickGameTest.fillWithoutGroups(canvas);
	}

	void click(int col, int row)
	{
		canvas.cursorCol = col;
		canvas.cursorRow = row;
		canvas.clickCurrentTile();
	}

	String column(int col)
	{
		// Row 0 is the top, so the string reads the column from top to bottom.
		return new String(canvas.board[col]);
	}

	@Test
	public void groupFollowsNeighboursInEveryDirectionButNotDiagonals()
	{
		// Eight A tiles wrap round the B at (4,4) and reach (5,6); the A at (6,7) touches (5,6)
		// only diagonally and stays unmarked, and groupSize is 7 for the 8 marked tiles.
		int[][] group = { { 5, 5 }, { 4, 5 }, { 3, 5 }, { 3, 4 }, { 3, 3 }, { 4, 3 }, { 5, 3 }, { 5, 6 } };
		for (int i = 0; i < group.length; i++)
		{
			canvas.board[group[i][0]][group[i][1]] = 'A';
		}
		canvas.board[4][4] = 'B';
		canvas.board[6][7] = 'A';
		click(5, 5);
		for (int i = 0; i < group.length; i++)
		{
			assertEquals('1', canvas.board[group[i][0]][group[i][1]]);
		}
		assertEquals(group.length - 1, canvas.groupSize);
		assertEquals('B', canvas.board[4][4]);
		assertEquals('A', canvas.board[6][7]);
	}

	@Test
	public void removingGroupsDropsTilesAndClosesEmptiedColumns()
	{
		String left = column(0);
		canvas.board[0][5] = 'A';
		canvas.board[0][6] = 'A';
		// Two clicks on the pair in rows 5 and 6 remove it: tiles above fall two rows, the top two
		// cells become '0', and the pair scores 2.
		click(0, 6);
		click(0, 6);
		assertEquals("00" + left.substring(0, 5) + left.substring(7), column(0));
		assertEquals(2, canvas.score);

		String fourth = column(4);
		String fifth = column(5);
		// Columns 2 and 3 full of A make one group of 2 × rows tiles; marking it from (3,0) and
		// removing it from (2,4) slides columns 4 and 5 left and empties the last two.
		for (int row = 0; row < canvas.rows; row++)
		{
			canvas.board[2][row] = 'A';
			canvas.board[3][row] = 'A';
		}
		click(3, 0);
		click(2, 4);
		assertEquals(fourth, column(2));
		assertEquals(fifth, column(3));
		String empty = new String(new char[canvas.rows]).replace('\0', '0');
		assertEquals(empty, column(canvas.columns - 2));
		assertEquals(empty, column(canvas.columns - 1));
		assertEquals(2 + canvas.fibonacci(2 * canvas.rows), canvas.score);
	}

	@Test
	public void groupOfGTilesScoresFibonacciOfG()
	{
		// Points for groups of 0 to 4 tiles, then 466 for 13.
		int[] points = { 0, 0, 2, 4, 6 };
		for (int g = 0; g < points.length; g++)
		{
			assertEquals(points[g], canvas.fibonacci(g));
		}
		assertEquals(466, canvas.fibonacci(13));
	}

	@Test
	public void hasMovesFindsPairsUpToTheEdgesButNotEmptyCells()
	{
		// A board from fillWithoutGroups has no move; a pair at the last column or last row
		// counts, but adjacent empty '0' cells do not.
		assertFalse(canvas.hasMoves());
		int lastCol = canvas.columns - 1;
		int lastRow = canvas.rows - 1;
		canvas.board[lastCol][lastRow] = 'A';
		canvas.board[lastCol][lastRow - 1] = 'A';
		assertTrue(canvas.hasMoves());
		canvas.board[lastCol][lastRow - 1] = '0';
		canvas.board[lastCol - 1][lastRow] = 'A';
		assertTrue(canvas.hasMoves());
		canvas.board[lastCol - 1][lastRow] = '0';
		canvas.board[lastCol][lastRow] = '0';
		assertFalse(canvas.hasMoves());
	}

	String[] wrap(String text, int width) throws Exception
	{
		Font font = Font.getDefaultFont();
		// Width is given in characters and turned into pixels from the width of "abcd"; wrapping
		// finishes off the calling thread, so wrapping is polled for up to 2 seconds.
		TextWrapper wrapper = new TextWrapper(font.stringWidth("abcd") * width / 4, font);
		wrapper.wrap(text);
		for (int i = 0; i < 100 && wrapper.wrapping; i++)
		{
			Thread.sleep(20);
		}
		assertFalse(wrapper.wrapping);
		return wrapper.lines;
	}

	@Test
	public void wrapperBreaksAtSpacesReturnsAndCutsLongWords() throws Exception
	{
		// Five characters fit "ab cd" but not "ab cd ef"; a word with no space is cut at the
		// width, and '\r' forces a break, with only the first and last lines checked.
		assertArrayEquals(new String[] { "ab cd", "ef" }, wrap("ab cd ef", 5));
		assertArrayEquals(new String[] { "ab cd ef" }, wrap("ab cd ef", 40));
		assertArrayEquals(new String[] { "abcd", "efgh" }, wrap("abcdefgh", 4));
		String[] lines = wrap("ab\rcd", 40);
		assertEquals("ab", lines[0]);
		assertEquals("cd", lines[lines.length - 1]);
	}

	@Test
	public void unbiasedRandomCoversExactlyItsRange()
	{
		// 1000 draws per range must hit every value; a value outside the range would fail on the
		// array index.
		UnbiasedRandom random = new UnbiasedRandom();
		int[] ranges = { 5, 8 };
		for (int r = 0; r < ranges.length; r++)
		{
			boolean[] seen = new boolean[ranges[r]];
			for (int i = 0; i < 1000; i++)
			{
				seen[random.nextInt(ranges[r])] = true;
			}
			for (int value = 0; value < ranges[r]; value++)
			{
				assertTrue(seen[value]);
			}
		}
	}
}

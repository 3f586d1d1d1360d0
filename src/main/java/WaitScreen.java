/*
 * Shows a wait message while a TextWrapper splits text to the screen width, then scrolls the
 * wrapped lines upward in a loop until any key returns to the previous screen. The constructor
 * makes the screen current and starts a thread that polls the wrapper every 80 ms, copies its
 * lines once wrapping ends, and repaints. Each paint moves the text two pixels up; keyPressed
 * clears thread, which ends the loop in run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class WaitScreen extends Canvas implements Runnable
{
	/**
	 * Shown only until the wrapped lines replace it.
	 */
	private String[] lines = { "http://acmegames.example" };
	boolean waiting = true;
	private Displayable previousScreen;

	private Display display;
	private Thread thread;
	private final int width;
	private final int height = this.getHeight();

	private int scrollY = height;

	private Font font;
	private int lineHeight;

	private int textHeight;

	public WaitScreen(Displayable previousScreen, Display display)
	{
		this.previousScreen = previousScreen;
		this.width = this.getWidth();
		this.scrollY = this.height;
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		this.lineHeight = font.getHeight();
		this.textHeight = lineHeight * lines.length;
		// The screen and its polling thread start here; startWrapping is called afterwards, so run
		// treats a null wrapper as nothing to do yet.
		display.setCurrent(this);
		this.display = display;
		this.thread = new Thread(this);
		this.thread.start();
	}

	final int screenWidth = this.getWidth();

	public void paint(Graphics gr)
	{
		// Example: with 12-pixel lines and 10 lines, textHeight is 120, so the text restarts from
		// the bottom once scrollY drops below -108, when the last line has passed the top edge.
		scrollY -= 2;
		if (scrollY < 0 && Math.abs(scrollY) > textHeight - lineHeight)
			scrollY = this.height - 2;

		gr.setFont(font);

		gr.setColor(0xcdeef1);
		gr.fillRect(0, 0, width + 20, height + 30);
		if (waiting)
		{
			gr.setColor(0x000000);
			gr.drawString("Wait ...", 10, 40, Graphics.LEFT | Graphics.TOP);
		}
		else
		{
			gr.setColor(100, 55, 155);
			for (int i = 0; i < lines.length; i++)
			{
				gr.drawString(lines[i], 1, scrollY + lineHeight * i,
						Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	public void run()
	{
		while (thread != null)
		{
			if (wrapper != null)
			{
				waiting = wrapper.wrapping;
				if (!wrapper.wrapping)
				{
					lines = wrapper.lines;
					textHeight = lineHeight * lines.length;
					// Clearing wrapper makes later polls skip copying the lines again.
					wrapper = null;
				}
			}
			repaint();
			try
			{
				Thread.sleep(80);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				thread = null;
			}
		}
	}

	protected void keyPressed(final int keyCode)
	{
		thread = null;
		display.setCurrent(previousScreen);
	}

	public void startWrapping(String text)
	{
		wrapper = new TextWrapper(screenWidth, font);
		wrapper.wrap(text);
	}

	TextWrapper wrapper;
};

/*
 * The MIDlet's constructor gets the display and builds the canvas, and startApp hands the display
 * to the canvas to start play.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
	public static Main link;
	public Display display;
	public MIDPCanvas midpCanvas;

	public Main()
	{
		link = this;
		display = Display.getDisplay(this);
		midpCanvas = new MIDPCanvas();
	}

	public void startApp()
	{
		midpCanvas.play(display);
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
	}
}

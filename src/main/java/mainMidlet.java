/*
 * Entry point that shows a single BattleCanvas. canvas.start runs only on first launch, when no
 * screen is current yet, and later resumes only set the canvas as the current screen again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class mainMidlet extends MIDlet
{

	private BattleCanvas canvas = new BattleCanvas(this);


	protected void startApp() throws MIDletStateChangeException
	{
		if (Display.getDisplay(this).getCurrent() == null)
		{
			Display.getDisplay(this).setCurrent(canvas);
			canvas.start();
		}
		else Display.getDisplay(this).setCurrent(canvas);
	}


	protected void pauseApp()
	{
	}


	protected void destroyApp(boolean unconditional)
	{
	}


	protected void exitApp()
	{
		canvas = null;
		destroyApp(true);
		notifyDestroyed();
	}


}

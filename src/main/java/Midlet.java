/*
 * Shows the game canvas and starts it on the first startApp, and only reshows it on later calls.
 * destroyApp stops the music and clears the canvas's running flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The start: shows the game's canvas and starts it.
public class Midlet extends MIDlet {
    public String infoText;
    public BattleCanvas canvas;

    protected void startApp() {
        // A resume after a pause reuses the existing canvas instead of building and starting a
        // second one.
        if (canvas == null) {
            infoText = "Version 1.0";
            canvas = new BattleCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start(this);
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        canvas.stopMusic();
        canvas.running = false;
    }
}

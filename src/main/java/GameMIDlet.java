/*
 * MIDlet entry point. The first startApp builds the single GameCanvas and makes it current, later
 * startApp calls resume it, and pauseApp pauses it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet {

    private GameCanvas gameCanvas;

    private static Display display;

    private static GameMIDlet midlet;

    public GameMIDlet() {
        midlet = this;
        display = Display.getDisplay(midlet);
    }

    /*
     * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
     */
    protected void destroyApp(boolean arg0) throws MIDletStateChangeException {

    }

    /*
     * @see javax.microedition.midlet.MIDlet#pauseApp()
     */
    protected void pauseApp() {
        gameCanvas.pauseGame();
    }

    /*
     * @see javax.microedition.midlet.MIDlet#startApp()
     */
    protected void startApp() {
        // startApp also runs after each resume, so the canvas is created only once and keeps its
        // state.
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas(midlet);
            display.setCurrent(gameCanvas);
        } else {
            gameCanvas.resumeGame();
        }
    }

}

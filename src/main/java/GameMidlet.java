import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet class responsible for initializing and managing the game application.
 * This class handles the lifecycle of the game including starting, pausing, and destroying the app.
 */
public class GameMidlet extends MIDlet {
    // Static instance of the MIDlet for global access
    static GameMidlet instance;

    // The main game canvas that handles rendering and input
    public static MainGameCanvas canvas;

    /**
     * Constructor - initializes the static instance
     */
    public GameMidlet() {
        // Store reference to this instance for global access
        instance = this;
    }

    /**
     * Called when the MIDlet is started.
     * This method is called when the application is launched or resumed.
     */
    public void startApp() {
        // Create the game canvas if it hasn't been created yet
        if (canvas == null) {
            // Created only once, so a resume after pauseApp shows the same canvas and keeps its
            // game state.
            canvas = new MainGameCanvas();
        }
        // Set the current display to show our game canvas
        Display.getDisplay(this).setCurrent(canvas);
    }

    /**
     * Called when the MIDlet is paused.
     * This method is called when the application is interrupted (e.g., incoming call).
     */
    public void pauseApp() {
        // Held keys are cleared on every pause, so no key stays pressed after a resume.
        Player2.resetInput();
    }

    /**
     * Called when the MIDlet is destroyed.
     * This method is called when the application is terminated.
     * 
     * @param unconditional true if the MIDlet has to be destroyed immediately
     */
    public void destroyApp(boolean unconditional) {
        // Save the game record before exiting
        MainGameCanvas.saveRecord();
    }
}

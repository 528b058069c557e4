/*
 * Acts as the MIDlet entry point, showing one RaceCanvas and passing lifecycle events to it: start
 * shows the canvas and starts its thread, pause returns it to the menu, and destroy stops the game
 * before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    RaceCanvas mainScreen = new RaceCanvas(this);
    static MainMidlet instance = null;

    public MainMidlet() {
        // The static field stays null until the platform constructs this MIDlet.
        instance = this;
    }

    public void pauseApp() {
        mainScreen.returnToMenu();
    }

    public void show(Displayable displayable) {
        Display.getDisplay(this).setCurrent(displayable);
    }

    public void startApp() {
        show(mainScreen);
        mainScreen.startThread();
    }

    public void destroyApp(boolean unconditional) {
        mainScreen.stopGame();
        notifyDestroyed();
    }

    public void quit(){
        // Going through destroyApp stops the game before notifyDestroyed ends the MIDlet.
        destroyApp(false);
    }
}

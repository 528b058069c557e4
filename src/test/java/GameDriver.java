import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Drives the running game as the host does: MicroEmulator's headless runner starts MainMidlet in
 * this JVM, keys go in through keyPressed/keyReleased, and the game's own thread runs the ticks.
 */
public class GameDriver {

    interface Condition {
        boolean holds();
    }

    static RaceCanvas game;
    static int up, down, left, right, fire;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet with the headless runner; extra runner arguments come first. */
    static void launch(String... options) {
        // Runner options first, then the fixed two. For example, ("--rms", "file") gives {"--rms",
        // "file", "--usesystemclassloader", "MainMidlet"}.
        String[] args = new String[options.length + 2];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "--usesystemclassloader";
        args[options.length + 1] = "MainMidlet";
        // Taken before the launch, so that a relaunch waits for the new instance and not the old
        // one still held in the static.
        MainMidlet before = MainMidlet.instance;
        Headless.main(args);
        waitFor("the MIDlet to start", () -> MainMidlet.instance != before && MainMidlet.instance != null);
        game = MainMidlet.instance.mainScreen;
        // Key codes come from the canvas's own mapping, so the tests do not depend on the
        // emulator's raw codes.
        up = game.getKeyCode(Canvas.UP);
        down = game.getKeyCode(Canvas.DOWN);
        left = game.getKeyCode(Canvas.LEFT);
        right = game.getKeyCode(Canvas.RIGHT);
        fire = game.getKeyCode(Canvas.FIRE);
    }

    /** Starts the game once in this JVM and waits for the main menu. */
    static void started() {
        // The MIDlet is launched only once per JVM; later tests only go back to the main menu.
        if (game == null) {
            launchToMainMenu();
        } else {
            toMainMenu();
        }
    }

    /** Launches the MIDlet, ends the splash with a key and waits for the main menu. */
    static void launchToMainMenu(String... options) {
        launch(options);
        waitFor("the splash", () -> RaceCanvas.splashImage != null);
        game.keyPressed(fire);
        waitFor("the game to load", () -> RaceCanvas.initialized);
        toMainMenu();
    }

    static void waitFor(String what, Condition condition) {
        // Polls every 5 ms and fails after 15 s, so a stuck game ends the test instead of hanging
        // it.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitTicks(int n) {
        final int end = RaceCanvas.tickCounter + n;
        waitFor(n + " ticks", () -> RaceCanvas.tickCounter >= end);
    }

    /** Presses and releases a key, then waits until the game thread has taken it. */
    static void press(int keyCode) {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        // An empty queue means the game thread has taken the key. The extra tick lets its effect
        // run before the caller asserts.
        waitFor("the key to be handled", () -> RaceCanvas.keyQueueSize == 0);
        waitTicks(1);
    }

    static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            // Digits only: '4' gives KEY_NUM0 + 4, that is KEY_NUM4.
            press(Canvas.KEY_NUM0 + digits.charAt(i) - '0');
        }
    }

    static boolean settled(int screenState) {
        // The screen has been reached and any fade into it has ended.
        return RaceCanvas.screenState == screenState && !game.isFading();
    }

    static void toMainMenu() {
        waitFor("a fade to end", () -> !game.isFading());
        game.openMainMenu();
        waitFor("the main menu", () -> settled(1) && RaceCanvas.menuState == 0);
    }

    /** From the main menu: New game and the race mode, on to the car choice. */
    static void newGame(int mode) {
        // Without a save, Continue is greyed and the cursor starts on New game, so the fire below
        // picks it.
        RaceCanvas.hasSave = false;
        toMainMenu();
        press(fire);
        for (int i = 0; i < mode; i++) {
            press(down);
        }
        press(fire);
        waitFor("the car choice", () -> settled(2) && RaceCanvas.gameState == 0);
        assertEquals(mode, RaceCanvas.raceMode);
    }

    /** A new game in that mode with the current car and track. */
    static void startRace(int mode, boolean skipCountdown) {
        newGame(mode);
        press(fire);
        press(fire);
        waitFor("the race", () -> RaceCanvas.gameState == 2);
        if (skipCountdown) {
            // A zero countdown lets the cars move at once.
            RaceCanvas.countdown = 0;
        }
    }

    /** Leaves the race for the main menu, where the race stands still while it is changed. */
    static void leaveRace() {
        press(SOFT_LEFT);
        waitFor("the main menu", () -> settled(1));
    }

    static void continueRace() {
        press(fire);
        waitFor("the race", () -> settled(2));
    }

    /** Puts a car at a position and lets the game derive its lap and segment. */
    static void placeCar(int car, int position, int lateral) {
        // Positions count 256 per segment; computeCarPos derives the lap and segment from it.
        RaceCanvas.carPositions[car] = position;
        RaceCanvas.carLateral[car] = lateral;
        game.computeCarPos(car);
    }
}

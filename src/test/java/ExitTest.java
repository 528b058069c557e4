import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 12, in a JVM of its own: Exit ends the game's thread for good. The record store is kept in
 * files (under the tests' user.home) so that the next start of the MIDlet finds the save.
 */
public class ExitTest extends GameDriver {

    @Test
    public void exitSavesTheGameAndTheNextStartContinuesIt() {
        launchToMainMenu("--rms", "file");
        startRace(1, true);
        // A best time that differs between runs (1 to 5000), so only a real save and reload can
        // bring it back after the reset in exitAndStartAgain.
        int best = 1 + (int) (System.currentTimeMillis() % 5000);
        RaceCanvas.bestTimes[2] = best;
        leaveRace();
        int position = RaceCanvas.carPositions[0];
        exitAndStartAgain();
        assertTrue(RaceCanvas.hasSave);
        assertEquals("Continue is offered", 0, RaceCanvas.menuIndex);
        assertEquals(best, RaceCanvas.bestTimes[2]);
        continueRace();
        assertEquals(2, RaceCanvas.gameState);
        // Allows 64 units of drift, a quarter segment, since a lap spans segmentCount * 256 units.
        assertEquals(position, RaceCanvas.carPositions[0], 64);
        assertFalse(RaceCanvas.gameThread == null);
        assertNull(RaceCanvas.message);

        // a finished race keeps no game to continue, but the best laps stay
        type("4262946637");
        press(fire);
        waitFor("the main menu", () -> settled(1));
        exitAndStartAgain();
        assertFalse(RaceCanvas.hasSave);
        assertEquals(best, RaceCanvas.bestTimes[2]);
    }

    /** Exit, then the next start with the MIDlet's state as a fresh JVM holds it. */
    static void exitAndStartAgain() {
        MainMidlet exiting = MainMidlet.instance;
        game.keyPressed(SOFT_RIGHT);
        // MIDletBridge must report a MIDlet other than the exiting one before the thread is
        // checked.
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != exiting);
        assertNull("the game's loop ends", RaceCanvas.gameThread);

        // These statics outlive the MIDlet in this JVM, so they are reset. Then only the record
        // store files can restore the save and best time.
        RaceCanvas.initialized = false;
        RaceCanvas.showingSplash = true;
        RaceCanvas.recordStore = null;
        RaceCanvas.hasSave = false;
        RaceCanvas.bestTimes[2] = 0;
        RaceCanvas.carPositions[0] = 0;
        RaceCanvas.gameState = 0;
        launchToMainMenu("--rms", "file");
    }
}

/*
 * Checks the game's first start in a fresh JVM: the splash, a key ending it early, the loading of
 * images and saves, and the main menu that follows. Each step is waited for through the game's
 * statics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1, in a JVM of its own so that the game starts from scratch. */
public class StartTest extends GameDriver {

    @Test
    public void splashEndsAtAKeyThenTheGameLoadsAndOpensTheMainMenuAfter40Ticks() {
        launch();
        waitFor("the splash", () -> RaceCanvas.splashImage != null);
        assertTrue(RaceCanvas.showingSplash);
        assertEquals(96, RaceCanvas.splashImage.getWidth());
        long shown = System.currentTimeMillis();
        game.keyPressed(fire);
        waitFor("the splash to end", () -> RaceCanvas.splashImage == null);
        // The key must end the splash within 4 seconds of it appearing.
        assertTrue("a key ends the splash early", System.currentTimeMillis() - shown < 4000);

        waitFor("the game to load", () -> RaceCanvas.initialized);
        assertNotNull(RaceCanvas.backImage);
        assertNotNull(RaceCanvas.fontImage);
        assertFalse("a fresh record store holds no saved game", RaceCanvas.hasSave);
        // Straight after loading the screen is still 0; the main menu, screen 1, comes only after
        // more than 40 ticks.
        assertEquals(0, RaceCanvas.screenState);

        waitFor("the main menu", () -> settled(1));
        assertTrue(RaceCanvas.tickCounter > 40);
        assertEquals(0, RaceCanvas.menuState);
        // With no save, the cursor skips the greyed Continue.
        assertEquals("without a save the cursor starts on New game", 1, RaceCanvas.menuIndex);
    }
}

/*
 * Drives the running game from its main menu, one test per behaviour, by pressing keys through
 * GameDriver and by writing RaceCanvas's static fields directly to reach a wanted situation
 * quickly. The @Before method brings every test to the main menu, and all tests share one MIDlet
 * in one JVM, so state that one test sets, such as hasSave, bestTimes or damage, is still there
 * for the next. Assertions read the game's statics after press has waited for the game thread to
 * take each key and run a tick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/** One test a job (jobs 2 to 11, 13 and 14), each from the main menu of the running game. */
public class GameTest extends GameDriver {

    @Before
    public void atTheMainMenu() {
        // started launches the MIDlet only the first time in this JVM; later tests only return to
        // the main menu, so earlier tests' state stays.
        started();
    }

    @Test
    public void mainMenuWrapsAndSkipsContinueWithoutASave() {
        // Without a save, Continue (index 0) is greyed, so the cursor starts on New game (1) and
        // up or down skip index 0.
        RaceCanvas.hasSave = false;
        toMainMenu();
        assertEquals(1, RaceCanvas.menuIndex);
        // Up from 1 wraps past the greyed 0 to the last entry, 3.
        press(up);
        assertEquals("up wraps past the greyed Continue to Help", 3, RaceCanvas.menuIndex);
        press(down);
        assertEquals("down wraps past the greyed Continue to New game", 1, RaceCanvas.menuIndex);
        // Set directly rather than by playing a race, since the menu only reads the flag.
        RaceCanvas.hasSave = true;
        press(up);
        assertEquals("with a save Continue can be chosen", 0, RaceCanvas.menuIndex);
        press(down);
        // From 0, two downs put the cursor on 2, the entry the Highscore test also opens.
        press(down);
        press(SOFT_LEFT);
        assertEquals("the left soft key opens Highscore", 4, RaceCanvas.menuState);
    }

    @Test
    public void raceMenuWrapsAndGoesBackAtNewGame() {
        RaceCanvas.hasSave = false;
        toMainMenu();
        // Fire on New game opens the race menu, menuState 1, with its own cursor at 0.
        press(fire);
        assertEquals(1, RaceCanvas.menuState);
        assertEquals(0, RaceCanvas.menuIndex);
        press(up);
        assertEquals("up wraps to Grand prix", 2, RaceCanvas.menuIndex);
        // The right soft key goes back and puts the main menu cursor back on New game, 1.
        press(SOFT_RIGHT);
        assertEquals(0, RaceCanvas.menuState);
        assertEquals(1, RaceCanvas.menuIndex);
    }

    @Test
    public void carChoiceCyclesTheThreeCars() {
        newGame(0);
        int car = RaceCanvas.selectedCar;
        // Three cars cycle modulo 3: one step left is +2, so car 0 goes to 2, and two rights from
        // there land on car + 1.
        press(left);
        assertEquals((car + 2) % 3, RaceCanvas.selectedCar);
        press(right);
        press(right);
        assertEquals((car + 1) % 3, RaceCanvas.selectedCar);
        // Up confirms the car and moves on to the track choice, gameState 1.
        press(up);
        assertEquals("on to the track", 1, RaceCanvas.gameState);
    }

    @Test
    public void trackChoiceCyclesTheTracksExceptInTheGrandPrix() {
        // Mode 1 lets the track be chosen; mode 2, tested below, keeps a fixed order.
        newGame(1);
        press(fire);
        assertEquals(1, RaceCanvas.gameState);
        int track = RaceCanvas.trackIndex;
        // Five tracks cycle modulo 5: left from track 0 gives 4, then two rights give 1.
        press(left);
        assertEquals((track + 4) % 5, RaceCanvas.trackIndex);
        press(right);
        press(right);
        assertEquals((track + 1) % 5, RaceCanvas.trackIndex);
        int pulse = RaceCanvas.pulse;
        waitTicks(2);
        assertNotEquals("the marker pulses", pulse, RaceCanvas.pulse);
        press(up);
        assertEquals(2, RaceCanvas.gameState);
        int segments = 0;
        // Each piece's first entry is its count of segments, so their sum over the chosen track
        // must equal segmentCount once it is loaded.
        for (int[] piece : RaceCanvas.trackData[(track + 1) % 5]) {
            segments += piece[0];
        }
        assertEquals("the chosen track is loaded", segments, RaceCanvas.segmentCount);

        // In the grand prix the choice starts at track 0 and right does not move it.
        newGame(2);
        press(fire);
        assertEquals(0, RaceCanvas.trackIndex);
        press(right);
        assertEquals("the grand prix order is fixed", 0, RaceCanvas.trackIndex);
        press(fire);
        assertEquals(2, RaceCanvas.gameState);
    }

    @Test
    public void raceCountsDownThenTheCarsDriveUnderTheHud() {
        startRace(1, false);
        int start = RaceCanvas.carPositions[0];
        int rival = RaceCanvas.carPositions[3];
        // While countdown is at 20 or below the cars have not yet moved, and by the time the
        // player moves it is at 10 or below.
        waitFor("two lights", () -> RaceCanvas.countdown <= 20);
        assertEquals("cars wait for the lights", start, RaceCanvas.carPositions[0]);
        waitFor("the start", () -> RaceCanvas.carPositions[0] != start);
        assertTrue(RaceCanvas.countdown <= 10);
        // Car 3 is a rival; the wait shows rivals drive by themselves once the race is on.
        waitFor("the rivals to drive", () -> RaceCanvas.carPositions[3] > rival);

        int speed = RaceCanvas.carSpeeds[0];
        // Keys are held across ticks with keyPressed and keyReleased instead of press, as
        // accelerating, braking and steering act for each tick the key is down.
        game.keyPressed(up);
        waitTicks(4);
        game.keyReleased(up);
        assertTrue("UP accelerates", RaceCanvas.carSpeeds[0] > speed);
        speed = RaceCanvas.carSpeeds[0];
        game.keyPressed(down);
        waitTicks(2);
        game.keyReleased(down);
        assertTrue("DOWN brakes", RaceCanvas.carSpeeds[0] < speed);
        game.keyPressed(left);
        waitTicks(2);
        // Steering left gives a negative carSteer.
        assertTrue("LEFT steers", RaceCanvas.carSteer[0] < 0);
        game.keyReleased(left);

        int track = RaceCanvas.trackIndex;
        // The colours come from the game's own per-track tables, so the check holds for whichever
        // track is current.
        assertTrue("the road sides", frameShows(RaceCanvas.stripeColorsA[track])
                || frameShows(RaceCanvas.stripeColorsB[track]));
        assertTrue("the mini map shows the player", frameShows(0x0000FF));
        assertTrue("the damage marks", frameShows(RaceCanvas.damageColors[0]));
    }

    /** Looks for a colour in the back buffer over several frames. */
    static boolean frameShows(int color) {
        // 96 by 65 matches the region read from backImage each frame.
        int[] pixels = new int[96 * 65];
        for (int frame = 0; frame < 10; frame++) {
            RaceCanvas.backImage.getRGB(pixels, 0, 96, 0, 0, 96, 65);
            for (int pixel : pixels) {
                // getRGB returns ARGB, so only the low 24 bits are compared and the alpha byte is
                // ignored.
                if ((pixel & 0xFFFFFF) == (color & 0xFFFFFF)) {
                    return true;
                }
            }
            // A colour may show on some frames only, so up to 10 ticks are tried before giving up.
            waitTicks(1);
        }
        return false;
    }

    /** Puts the player just before the end of the fifth lap, ahead of the rivals, and waits. */
    static void finishRace() {
        // The race stands still at the main menu, so cars can be placed without the game thread
        // moving them between writes.
        leaveRace();
        // Positions count 256 units a segment, so a lap is segmentCount shifted by 8: with 40
        // segments a lap is 10240, the player goes to 61420 and rival i to 51200 + i * 256, a lap
        // behind.
        int lap = RaceCanvas.segmentCount << 8;
        // formatTime shows tenths, so 3000 is 5:00.0 on the player's clock.
        RaceCanvas.carTimes[0] = 3000;
        placeCar(0, 6 * lap - 20, 0);
        for (int i = 1; i < 8; i++) {
            placeCar(i, 5 * lap + i * 256, 0);
        }
        continueRace();
        waitFor("the results", () -> RaceCanvas.gameState == 3);
    }

    @Test
    public void quickRaceEndsAfterFiveLapsWithTheDriversByTime() {
        startRace(1, true);
        finishRace();
        // Ranking lists car indices by ascending time, and each result line is the driver's name,
        // a space and the formatted time.
        for (int i = 0; i < 8; i++) {
            int car = RaceCanvas.ranking[i];
            if (i > 0) {
                assertTrue(RaceCanvas.carTimes[RaceCanvas.ranking[i - 1]] <= RaceCanvas.carTimes[car]);
            }
            assertEquals(RaceCanvas.driverNames[RaceCanvas.carDrivers[car]] + " "
                    + game.formatTime(RaceCanvas.carTimes[car]), RaceCanvas.resultLines[i]);
        }
        assertEquals("the player finished first", 0, RaceCanvas.ranking[0]);
        press(fire);
        waitFor("the main menu", () -> settled(1));
        // A finished quick race leaves no saved game for Continue.
        assertFalse(RaceCanvas.hasSave);
    }

    @Test
    public void grandPrixGoesThroughStandingsAndTracksToTheChampion() {
        startRace(2, true);
        finishRace();
        // In the grand prix, fire on the results opens the standings, gameState 4.
        press(fire);
        assertEquals("standings", 4, RaceCanvas.gameState);
        assertEquals(10, RaceCanvas.carPoints[0]);
        int total = 0;
        for (int i = 0; i < 8; i++) {
            total += RaceCanvas.carPoints[i];
        }
        // Points go 10, 5, 3, 2 and 1 to the first five, so 21 points are handed out each race and
        // the winning player has 10.
        assertEquals(10 + 5 + 3 + 2 + 1, total);
        assertEquals(RaceCanvas.driverNames[0] + " " + game.formatPoints(10), RaceCanvas.resultLines[0]);

        // Jumping to the fourth track leaves one more race, on index 4, before the five-track
        // grand prix ends.
        RaceCanvas.trackIndex = 3;
        press(fire);
        assertEquals("the next track", 1, RaceCanvas.gameState);
        assertEquals(4, RaceCanvas.trackIndex);
        press(fire);
        waitFor("the race", () -> RaceCanvas.gameState == 2);
        RaceCanvas.countdown = 0;
        finishRace();
        press(fire);
        // A second win brings the player's points to 20.
        assertEquals(20, RaceCanvas.carPoints[0]);
        press(fire);
        assertEquals("the champion after the fifth track", 5, RaceCanvas.gameState);
        assertEquals(RaceCanvas.driverNames[0], RaceCanvas.resultLines[1]);
        assertEquals("You won!", RaceCanvas.resultLines[5]);
        press(fire);
        waitFor("the main menu", () -> settled(1));
    }

    @Test
    public void aWreckedCarEndsTheRaceWithThePlayerLast() {
        startRace(1, true);
        leaveRace();
        // Both front sides of the player are at 15, and car 1 is put 64 units ahead in the same
        // lane, so they collide once the race resumes and that hit ends it.
        RaceCanvas.carDamage[0] = 15;
        RaceCanvas.carDamage[1] = 15;
        placeCar(1, RaceCanvas.carPositions[0] + 64, RaceCanvas.carLateral[0]);
        continueRace();
        // gameState 6 is the screen shown before the results when the player's car is wrecked.
        waitFor("the race to be over", () -> RaceCanvas.gameState == 6);
        press(fire);
        assertEquals(3, RaceCanvas.gameState);
        assertEquals(0, RaceCanvas.ranking[7]);
        // The wrecked player ranks last with 9:59.9, the highest time formatTime shows.
        assertTrue(RaceCanvas.resultLines[7].endsWith(" 9:59.9"));
    }

    @Test
    public void leavingTheRaceKeepsItForContinue() {
        startRace(1, true);
        waitTicks(2);
        leaveRace();
        // Leaving a race keeps it as a save, so the cursor lands on Continue, 0.
        assertEquals("the cursor stands on Continue", 0, RaceCanvas.menuIndex);
        int position = RaceCanvas.carPositions[0];
        // Three ticks without movement show the race is frozen while the menu is shown.
        waitTicks(3);
        assertEquals(position, RaceCanvas.carPositions[0]);
        continueRace();
        assertEquals(2, RaceCanvas.gameState);
        waitFor("the race to go on", () -> RaceCanvas.carPositions[0] > position);
    }

    @Test
    public void helpScrollsAndGoesBackToTheMenuOrTheRace() {
        RaceCanvas.hasSave = false;
        toMainMenu();
        // Up from New game with no save wraps to Help, 3.
        press(up);
        press(fire);
        assertEquals(3, RaceCanvas.menuState);
        int offset = RaceCanvas.scrollOffset;
        waitTicks(2);
        // The help text scrolls by itself while no key is pressed.
        assertTrue("the text scrolls by itself", RaceCanvas.scrollOffset > offset);
        press(down);
        offset = RaceCanvas.scrollOffset;
        // Down and up move the text by exactly 32; as press waits a tick, the exact sums show that
        // the text no longer scrolls by itself after a key.
        press(down);
        assertEquals(offset + 32, RaceCanvas.scrollOffset);
        press(up);
        assertEquals(offset, RaceCanvas.scrollOffset);
        press(SOFT_RIGHT);
        assertEquals(0, RaceCanvas.menuState);
        assertEquals("back at Help", 3, RaceCanvas.menuIndex);

        startRace(1, true);
        // In a race the right soft key opens the help text on the menu screen, and the right soft
        // key again goes back to the race, not the main menu.
        press(SOFT_RIGHT);
        waitFor("the help text", () -> settled(1) && RaceCanvas.menuState == 3);
        press(SOFT_RIGHT);
        waitFor("the race", () -> settled(2) && RaceCanvas.gameState == 2);
    }

    @Test
    public void highscoreCyclesTheTracksWithTheirBestLaps() {
        // Track 1 gets a best lap of 1234 tenths by driver 2 and track 2 none, so both display
        // cases show as the screen cycles the tracks.
        RaceCanvas.bestTimes[1] = 1234;
        RaceCanvas.bestDrivers[1] = 2;
        RaceCanvas.bestTimes[2] = 0;
        RaceCanvas.hasSave = false;
        toMainMenu();
        press(down);
        press(fire);
        assertEquals(4, RaceCanvas.menuState);
        RaceCanvas.tickCounter = 20;
        // The screen changes track by itself as ticks pass; the waits follow it from track 1 to
        // track 2.
        waitFor("track 1", () -> RaceCanvas.infoLabels[1].trim().equals(RaceCanvas.trackNames[1]));
        assertEquals(RaceCanvas.driverNames[2].trim(), RaceCanvas.infoLabels[3].trim());
        // 1234 tenths show as 2:03.4; a track without a best lap shows dots.
        assertEquals("2:03.4", RaceCanvas.infoLabels[5].trim());
        waitFor("track 2", () -> RaceCanvas.infoLabels[1].trim().equals(RaceCanvas.trackNames[2]));
        assertEquals("........", RaceCanvas.infoLabels[5].trim());
        press(SOFT_RIGHT);
        assertEquals(0, RaceCanvas.menuState);
        // Back from Highscore, the cursor stays on its entry, 2.
        assertEquals(2, RaceCanvas.menuIndex);
    }

    @Test
    public void losingTheScreenPausesToTheMainMenu() {
        startRace(1, true);
        Display display = Display.getDisplay(MainMidlet.instance);
        // Showing another Displayable hides the canvas, as a call would, and the race pauses to
        // the main menu with the cursor on Continue.
        display.setCurrent(new Form("Call"));
        waitFor("the main menu", () -> settled(1) && RaceCanvas.menuState == 0);
        assertEquals(0, RaceCanvas.menuIndex);
        // The canvas is put back so later tests can drive it.
        display.setCurrent(game);
    }

    @Test
    public void cheatCodesWreckOrWinTheRace() {
        startRace(0, true);
        // In training this code leaves the race going, while the next code ends it at gameState 6.
        type("4262946637");
        assertEquals("no win in training", 2, RaceCanvas.gameState);
        type("4262566737");
        assertEquals(6, RaceCanvas.gameState);
        press(fire);
        // After the wreck screen, training ends at the main menu rather than the results.
        waitFor("training ends at the main menu", () -> settled(1));

        startRace(1, true);
        // A wrong digit in the middle throws away the code typed so far, and the race goes on at
        // gameState 2.
        type("42625" + "4262566737");
        assertEquals("a wrong digit starts the code over", 2, RaceCanvas.gameState);
        // A direction key between the digits resets the code too, so the remaining digits do
        // nothing.
        press(Canvas.KEY_NUM4);
        press(left);
        type("262946637");
        assertEquals("any other key starts the code over", 2, RaceCanvas.gameState);
        // Typed whole in a quick race, this code wins at once: results, with the player ranked
        // first.
        type("4262946637");
        assertEquals(3, RaceCanvas.gameState);
        assertEquals("the player wins", 0, RaceCanvas.ranking[0]);
    }
}

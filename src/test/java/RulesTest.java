/*
 * Calls RaceCanvas's rule methods directly on the running game while it stands at the main menu,
 * setting the statics each method reads and asserting on those it writes. Rankings, points, lap
 * timing, grid placement, collisions, damage, off-road limits, rival steering, projection, time
 * formatting and the save record are each checked on hand-picked numbers. Because the game and its
 * statics are shared with the other tests in the JVM, some tests clear damage, gameState or
 * records at their end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, called on the running game while it stands at the main menu. */
public class RulesTest extends GameDriver {

    @Before
    public void atTheMainMenu() {
        // Same shared start as the other tests: one launch per JVM.
        started();
    }

    @Test
    public void resultsRankByTimeAndStandingsByPointsFromTheTable() {
        // Sorting these times puts cars 1, 3, 5, 7 and 0 first, so they get 10, 5, 3, 2 and 1
        // points, which is the expected array.
        int[] times = {50, 10, 80, 20, 70, 30, 60, 40};
        System.arraycopy(times, 0, RaceCanvas.carTimes, 0, 8);
        for (int i = 0; i < 8; i++) {
            RaceCanvas.carPoints[i] = 0;
        }
        game.addPoints();
        assertArrayEquals(new int[] {1, 10, 0, 5, 0, 3, 0, 2}, RaceCanvas.carPoints);
        assertEquals(1, RaceCanvas.ranking[0]);
        assertEquals(3, RaceCanvas.ranking[1]);
        assertEquals(0, RaceCanvas.ranking[4]);

        // In the second race car 0, now fastest, gets 10 for 11 in all, while car 1, slowest, gets
        // nothing and stays at 10, level with car 3 at 5 + 5, so car 0 leads standings built from
        // the totals.
        RaceCanvas.carTimes[0] = 1;
        RaceCanvas.carTimes[1] = 90;
        game.addPoints();
        assertEquals("the totals decide the standings", 0, RaceCanvas.ranking[0]);
        assertEquals(11, RaceCanvas.carPoints[0]);
    }

    @Test
    public void crossingTheLineTimesTheLapAndFinishesAfterFiveLaps() {
        RaceCanvas.raceMode = 1;
        RaceCanvas.trackIndex = 1;
        RaceCanvas.bestTimes[1] = 0;
        // A car on lap 1 with its lap timer at -1 is crossing the line for the first time: no lap
        // is timed and the timer starts at 0.
        RaceCanvas.carLaps[2] = 1;
        RaceCanvas.carLapTimes[2] = -1;
        game.finishCar(2);
        assertEquals("the start crossing times no lap", 0, RaceCanvas.bestTimes[1]);
        assertEquals("the lap timer starts", 0, RaceCanvas.carLapTimes[2]);

        // Lap times count tenths; the first timed lap on a track whose best is 0 becomes the best,
        // together with the car's driver.
        RaceCanvas.carLapTimes[2] = 500;
        game.finishCar(2);
        assertEquals(500, RaceCanvas.bestTimes[1]);
        assertEquals(RaceCanvas.carDrivers[2], RaceCanvas.bestDrivers[1]);
        RaceCanvas.carLaps[3] = 2;
        RaceCanvas.carLapTimes[3] = 600;
        game.finishCar(3);
        assertEquals("a slower lap keeps the best", 500, RaceCanvas.bestTimes[1]);
        RaceCanvas.carLapTimes[3] = 400;
        game.finishCar(3);
        assertEquals(400, RaceCanvas.bestTimes[1]);
        assertEquals(RaceCanvas.carDrivers[3], RaceCanvas.bestDrivers[1]);

        // A car crossing with carLaps 5 drives on; at 6 it has done five laps and its speed
        // becomes -1, which marks it done.
        RaceCanvas.carSpeeds[2] = 100;
        RaceCanvas.carLaps[2] = 5;
        game.finishCar(2);
        assertEquals(100, RaceCanvas.carSpeeds[2]);
        RaceCanvas.carLaps[2] = 6;
        game.finishCar(2);
        assertEquals("done after five laps", -1, RaceCanvas.carSpeeds[2]);
    }

    @Test
    public void trainingScattersTheRivalsAndHasNoFinish() {
        RaceCanvas.trackIndex = 0;
        game.loadTrack(0);
        // The grid starts 9 segments before the end of the track, one segment per car: with 40
        // segments car 0 starts at 7936 and car 1 at 8192.
        int grid = (RaceCanvas.segmentCount - 9) << 8;
        RaceCanvas.raceMode = 1;
        game.initRace();
        for (int i = 0; i < 8; i++) {
            assertEquals("a race starts on the grid", grid + (i << 8), RaceCanvas.carPositions[i]);
        }
        // Training places the rivals elsewhere, so fewer than seven stand on their grid spots.
        RaceCanvas.raceMode = 0;
        game.initRace();
        int onGrid = 0;
        for (int i = 1; i < 8; i++) {
            onGrid += RaceCanvas.carPositions[i] == grid + (i << 8) ? 1 : 0;
        }
        assertTrue(onGrid < 7);
        // In training even a sixth lap does not mark the car done: its speed reads 31, not -1.
        RaceCanvas.carLaps[4] = 6;
        game.finishCar(4);
        assertEquals(31, RaceCanvas.carSpeeds[4]);
    }

    @Test
    public void collisionsSlowTheCarsAndDamageThePlayerSideBySide() {
        for (int i = 0; i < 4; i++) {
            RaceCanvas.carDamage[i] = 0;
        }
        // gameState is set to 2 so that an end of the race by damage shows as a change to 6.
        RaceCanvas.gameState = 2;
        RaceCanvas.carLateral[0] = 0;
        // A lateral gap of 193 leaves room between the cars and nothing changes; at 100 they
        // touch.
        RaceCanvas.carLateral[1] = 193;
        RaceCanvas.carSpeeds[0] = 100;
        RaceCanvas.carSpeeds[1] = 200;
        // The sign of the third argument picks which car is ahead, and with it which side of the
        // player is damaged.
        game.collideCars(0, 1, 50);
        assertEquals("side by side with room between", 100, RaceCanvas.carSpeeds[0]);

        RaceCanvas.carLateral[1] = 100;
        game.collideCars(0, 1, 50);
        // Car 0, ahead, takes the higher speed, 200, and car 1 drops to half of car 0's speed
        // before the hit, 100 / 2 = 50.
        assertEquals("the leader keeps the higher speed", 200, RaceCanvas.carSpeeds[0]);
        assertEquals("the car behind drops to half the leader's", 50, RaceCanvas.carSpeeds[1]);
        // The player's damage has four sides, 0 and 1 at the front and 2 and 3 at the rear, each
        // held at 15.
        assertEquals("hit from behind, on a rear side", 1, RaceCanvas.carDamage[3]);
        game.collideCars(0, 1, -50);
        assertEquals("running into the car ahead, on a front side", 1, RaceCanvas.carDamage[1]);

        RaceCanvas.carDamage[2] = 15;
        RaceCanvas.carDamage[3] = 15;
        // A rear side already at 15 stays at 15 and does not end the race; with both rears worn
        // accelPower is 2, with both fronts worn steerPower is 4.
        game.addDamage(2);
        assertEquals(15, RaceCanvas.carDamage[2]);
        assertEquals("a worn rear does not end the race", 2, RaceCanvas.gameState);
        assertEquals("damage weakens acceleration", 2, game.accelPower());
        RaceCanvas.carDamage[0] = 15;
        RaceCanvas.carDamage[1] = 15;
        assertEquals("and steering", 4, game.steerPower());
        // A hit on a worn front side ends the race with gameState 6.
        game.addDamage(0);
        assertEquals("a worn front hit again ends it", 6, RaceCanvas.gameState);
        // Damage is shared with later tests, so it is cleared.
        for (int i = 0; i < 4; i++) {
            RaceCanvas.carDamage[i] = 0;
        }
    }

    @Test
    public void offTheRoadTheSpeedDropsTo32AndTheCarStaysNearTheEdge() {
        RaceCanvas.trackIndex = 0;
        game.loadTrack(0);
        // Half the width of segment 0 is the edge; lateral 0 is the middle of the road.
        int edge = RaceCanvas.segmentWidths[0] / 2;
        placeCar(1, 0, 0);
        RaceCanvas.carSteer[1] = 0;
        RaceCanvas.carSpeeds[1] = 200;
        game.updateCar(1);
        assertEquals(0, RaceCanvas.carOffRoad[1]);
        assertEquals(200, RaceCanvas.carSpeeds[1]);

        // Ten units past the edge counts as off road, and one update drops the speed to 32.
        placeCar(1, 0, -edge - 10);
        game.updateCar(1);
        assertEquals(1, RaceCanvas.carOffRoad[1]);
        assertEquals(32, RaceCanvas.carSpeeds[1]);
        // A lateral far past the edge is brought back to edge + 128 in one update.
        placeCar(1, 0, edge * 4);
        game.updateCar(1);
        assertEquals(edge + 128, RaceCanvas.carLateral[1]);
    }

    @Test
    public void rivalsSteerPastTheCarAheadAndInFrontOfTheCarBehind() {
        RaceCanvas.trackIndex = 0;
        game.loadTrack(0);
        placeCar(1, 10 << 8, 0);
        for (int j = 0; j < 8; j++) {
            // A gap of 5000 means no car near; below, +300 puts car 2 ahead of car 1 and -300 puts
            // car 0 behind it.
            game.carGaps[j][1] = 5000;
        }
        RaceCanvas.carSteer[1] = 0;
        game.carGaps[2][1] = 300;
        RaceCanvas.carLateral[2] = 100;
        // Car 2, ahead, sits at +100, so car 1 at 0 steers the other way, -12.
        game.steerAi(1);
        assertEquals("past the car ahead on its free side", -12, RaceCanvas.carSteer[1]);

        RaceCanvas.carSteer[1] = 0;
        game.carGaps[2][1] = 5000;
        game.carGaps[0][1] = -300;
        RaceCanvas.carLateral[0] = 200;
        game.steerAi(1);
        // Car 0, behind, sits at +200, so car 1 steers towards its lane, +12.
        assertEquals("into the lane of the car behind", 12, RaceCanvas.carSteer[1]);

        RaceCanvas.carSteer[1] = 24;
        RaceCanvas.carLateral[1] = 0;
        game.carGaps[0][1] = 5000;
        // With no car near, a steer of 24 comes back to 12.
        game.steerAi(1);
        assertEquals("with no car near, straight along the road ahead", 12, RaceCanvas.carSteer[1]);
    }

    @Test
    public void theCarIsScaledByItsDepthLikeTheRoad() {
        for (int depth = 0; depth <= 512; depth += 512) {
            // Projecting a road point with index 9 and the car at the same depth must give the
            // same scale, at depth 0 and at 512.
            game.projectPoint(0, 0, 1024, depth, 9);
            game.projectCam(0, 0, depth);
            assertEquals(RaceCanvas.projStepsX[9], RaceCanvas.projectedScale);
        }
    }

    @Test
    public void timesShowAsMinutesSecondsAndTenths() {
        // A negative time shows as zero, 599 tenths as 0:59.9, and 7000 is held at 9:59.9.
        assertEquals("0:00.0", game.formatTime(-5));
        assertEquals("0:59.9", game.formatTime(599));
        assertEquals("2:03.4", game.formatTime(1234));
        assertEquals("9:59.9", game.formatTime(7000));
    }

    @Test
    public void theSaveRecordReadsBackFieldForFieldAndAShortOneIsNoSave() throws Exception {
        // A fixed seed gives the same field values on every run.
        Random random = new Random(7);
        int[][] ints = {RaceCanvas.bestTimes, RaceCanvas.carLateral, RaceCanvas.carPositions,
            RaceCanvas.carSpeeds, RaceCanvas.carTimes, RaceCanvas.carPoints, RaceCanvas.projXs,
            RaceCanvas.projSegments, RaceCanvas.carLaps, RaceCanvas.carLapPositions};
        for (int[] array : ints) {
            for (int i = 0; i < array.length; i++) {
                array[i] = random.nextInt();
            }
        }
        random.nextBytes(RaceCanvas.bestDrivers);
        random.nextBytes(RaceCanvas.carDamage);
        RaceCanvas.hasSave = true;
        // Scalar fields get distinct values so the load can be seen to restore each.
        RaceCanvas.raceMode = 2;
        RaceCanvas.gameState = 4;
        RaceCanvas.trackIndex = 3;
        RaceCanvas.selectedCar = 2;
        RaceCanvas.horizonY = 17;
        game.saveGameState();
        // The save is read from the record store's first record.
        byte[] saved = RaceCanvas.recordStore.getRecord(game.firstRecordId());
        int best = RaceCanvas.bestTimes[4];

        // These fields are cleared so loadSave must bring them back.
        RaceCanvas.hasSave = false;
        RaceCanvas.gameState = 0;
        RaceCanvas.bestTimes[4] = 0;
        RaceCanvas.horizonY = 0;
        assertTrue(game.loadSave());
        assertTrue(RaceCanvas.hasSave);
        assertEquals(4, RaceCanvas.gameState);
        assertEquals(best, RaceCanvas.bestTimes[4]);
        assertEquals(17, RaceCanvas.horizonY);
        // Saving again after the load must give the same bytes, so every saved field makes the
        // round trip.
        game.saveGameState();
        assertArrayEquals(saved, RaceCanvas.recordStore.getRecord(game.firstRecordId()));

        // Records of two bytes and of one byte are too short: loadSave returns false and clears
        // hasSave, even when it was set.
        RaceCanvas.recordStore.setRecord(game.firstRecordId(), new byte[] {1, 0}, 0, 2);
        assertFalse(game.loadSave());
        assertFalse("a short record is no save", RaceCanvas.hasSave);
        RaceCanvas.recordStore.setRecord(game.firstRecordId(), new byte[] {0}, 0, 1);
        RaceCanvas.hasSave = true;
        assertFalse(game.loadSave());
        assertFalse(RaceCanvas.hasSave);
        // The gameState of 4 from the load is reset for the tests that share this game.
        RaceCanvas.gameState = 0;
    }
}

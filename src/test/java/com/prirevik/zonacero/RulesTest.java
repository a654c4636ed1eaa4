/*
 * Pins down the numeric rules the features depend on, using the same Game driver and JobsTest
 * helpers. The tests cover the order and early cap of damage, gas only outside the zone, and
 * rewards scaled by difficulty and banked once. They also cover clamping of stored progress, help
 * for a player low on life early, sliding along the map edge, the mini-boss timer and the wording
 * of defeat messages. Each test stages its case by writing fields, steps frames, then reads fields
 * or preferences.
 */
package com.prirevik.zonacero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.MotionEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the jobs rest on: damage, gas, rewards, stored progress, help, movement, bosses. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", instrumentedPackages = "com.prirevik.zonacero")
public class RulesTest {

    @Test
    public void damageTakesShieldBeforeLifeUnderTheEarlyCapAndInvulnerability() {
        Game g = JobsTest.startedMatch();
        g.enemyShotAtPlayer(50f);
        g.frames(1);
        // The 50 hit is capped at 18 and taken wholly from the shield, so life stays at 105.
        assertEquals(32f, (float) g.player("shield"), 0f);
        assertEquals(105f, (float) g.player("hp"), 0f);

        g.seconds(12f);
        float shield = g.player("shield"), hp = g.player("hp");
        g.enemyShotAtPlayer(50f);
        g.frames(1);
        // Before 30 s one hit takes at most 18, and the shield takes it first.
        assertEquals(shield - 18f, (float) g.player("shield"), 0.001f);
        assertEquals(hp, (float) g.player("hp"), 0.001f);
        g.frames(2);
        shield = g.player("shield");
        g.enemyShotAtPlayer(50f);
        g.frames(1);
        assertEquals(0f, (float) g.player("shield"), 0f);
        // Whatever the shield cannot cover of the 18 passes to life; for example, a shield of 10
        // leaves 8 to come off life.
        assertEquals(hp - (18f - shield), (float) g.player("hp"), 0.001f);

        // By about 30.5 s into the match the cap no longer applies, so with no shield the full 50
        // comes off life.
        g.seconds(18.5f);
        hp = g.player("hp");
        g.setPlayer("shield", 0f);
        g.enemyShotAtPlayer(50f);
        g.frames(1);
        assertEquals(hp - 50f, (float) g.player("hp"), 0.001f);
    }

    @Test
    public void gasSparesThePlayerInsideTheZone() {
        Game g = JobsTest.startedMatch();
        // The player stays at the spawn point inside the zone for 31 s while the zone shrinks, and
        // takes no gas damage.
        g.seconds(31f);
        assertTrue((float) g.get("zoneRadius") < 1080f);
        assertFalse("Gas".equals(g.get("lastDamageSource")));
    }

    @Test
    public void rewardsScaleWithDifficultyAndAreSavedOnce() {
        Game g = new Game();
        // A defeat on difficulty 0 adds 15 coins and 18 xp, and on difficulty 2 it adds 24 coins
        // and 29 xp, on top of the starting 140 coins.
        int[] coins = {140 + 15, 140 + 15 + 24};
        int[] xp = {18, 18 + 29};
        int[] difficulty = {0, 2};
        for (int i = 0; i < 2; i++) {
            g.tap(((RectF[]) g.get("difficultyButtons"))[difficulty[i]]);
            g.tap("btnPlay");
            g.shotDown();
            assertEquals("END", g.screen());
            // A second lethal shot after the end must not bank the rewards again.
            g.enemyShotAtPlayer(30f);
            g.seconds(1f);
            assertEquals(coins[i], (int) g.get("coins"));
            assertEquals(coins[i], Game.prefs().getInt("coins", 0));
            assertEquals(xp[i], Game.prefs().getInt("xp", 0));
            g.tap("btnEndMenu");
        }
    }

    @Test
    public void loadProgressClampsStoredValuesWithoutSeedingAgain() {
        // selectedHero 9 and difficultyIndex 7 are out of range, and init true keeps the stored 5
        // coins from being seeded over.
        Game.prefs().edit().putBoolean("init", true).putInt("coins", 5).putInt("selectedHero", 9)
                .putBoolean("hero4", true).putInt("difficultyIndex", 7).apply();
        Game g = new Game();
        assertEquals(5, (int) g.get("coins"));
        // Values above range clamp to the top: hero 4, which is unlocked here, and difficulty 2.
        assertEquals(4, (int) g.get("selectedHero"));
        assertEquals(2, (int) g.get("difficultyIndex"));
        g.controller.pause().stop().destroy();

        // Hero 3 is not unlocked, so the selection falls back to 0, and the negative difficulty
        // clamps to 0.
        Game.prefs().edit().putInt("selectedHero", 3).putInt("difficultyIndex", -2).apply();
        Game again = new Game();
        assertEquals(0, (int) again.get("selectedHero"));
        assertEquals(0, (int) again.get("difficultyIndex"));
        assertTrue(((boolean[]) again.get("unlocked"))[0]);
    }

    @Test
    public void lowLifeEarlyBringsLootAndPausesSpawns() {
        Game g = JobsTest.startedMatch();
        int meds = g.list("pickups").size();
        // Life of 20 early in the match brings help at once: spawns pause for about 8 s and one
        // MED pickup appears 140 to 240 pixels away.
        g.setPlayer("hp", 20f);
        g.frames(1);
        assertTrue((float) g.get("assistSpawnPauseTimer") > 7.9f);
        assertEquals(meds + 1, g.list("pickups").size());
        Object med = g.list("pickups").get(meds);
        assertEquals("MED", Game.read(med, "type").toString());
        float d = g.distanceToPlayer(med);
        assertTrue(d >= 140f && d <= 240f);
    }

    @Test
    public void movementStaysOnTheMapAndSlidesAlongItsEdge() {
        Game g = JobsTest.startedMatch();
        // Near the left edge, an up-left drag stops x at 30 while the upward part of the motion
        // goes on.
        g.putPlayer(60f, 400f);
        g.touch(MotionEvent.ACTION_DOWN, 300, 400);
        g.touch(MotionEvent.ACTION_MOVE, 200, 300);
        g.seconds(0.5f);
        assertEquals(30f, (float) g.player("x"), 0f);
        assertTrue((float) g.player("y") < 340f);
    }

    @Test
    public void miniBossArrivesAfter70SecondsWithoutCores() {
        Game g = JobsTest.startedMatch();
        // Invulnerability of 999 keeps the player alive for the whole wait.
        g.setPlayer("invuln", 999f);
        // At 69 s there is no mini-boss; by 70.5 s, with no cores collected, it has arrived.
        g.seconds(69f);
        assertNull(g.get("miniBoss"));
        assertEquals(0, (int) g.get("dataCoresCollected"));
        g.seconds(1.5f);
        assertNotNull(g.get("miniBoss"));
    }

    @Test
    public void defeatNamesTheGasOrTheBossAttack() {
        Game g = JobsTest.startedMatch();
        g.setPlayer("invuln", 0f);
        g.setPlayer("shield", 0f);
        g.setPlayer("hp", 1f);
        // An area attack lands on the player's spot, carrying the name that the defeat subtitle
        // later quotes.
        g.add("areaAttacks", "AreaAttack", (float) g.player("x"), (float) g.player("y"), 112f, 0.1f, 30f, "Granada del Custodio");
        g.seconds(0.3f);
        assertEquals("Fuiste derribado por Granada del Custodio. Vida 0/105.", g.get("endSubtitle"));

        g.tap("btnReplay");
        g.putPlayer(40f, 40f);
        g.seconds(27.5f);
        g.set("emergencyLootTimer", 99f);
        g.setPlayer("shield", 0f);
        g.setPlayer("hp", 1f);
        // Out at (40, 40) once the zone is shrinking, the gas takes the last point of life and the
        // subtitle names the gas.
        g.seconds(1f);
        assertEquals("END", g.screen());
        assertEquals("El gas te elimino. Vida 0/105.", g.get("endSubtitle"));
    }
}

/*
 * Plays each game feature end to end under Robolectric on a 1280 by 720 landscape screen with
 * native graphics, each test starting from a fresh MainActivity built through Game. A test reaches
 * its feature by tapping the menu rectangles GameView exposes or pressing its round controls. It
 * writes fields directly to stage a case, such as a bot in range or a pickup underfoot. It then
 * steps frames and checks fields, stored preferences, floating texts, drawn pixels and played
 * sounds. RulesTest reuses the startedMatch, botInSight and hasText helpers.
 */
package com.prirevik.zonacero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.SoundPool;
import android.view.MotionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** One test for each job in the game, reached from MainActivity's start by taps and drags. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land", instrumentedPackages = "com.prirevik.zonacero")
public class JobsTest {

    /**
     * Taps Play from the menu and runs one frame, so the match is already updating when the caller
     * acts.
     */
    static Game startedMatch() {
        Game g = new Game();
        g.tap("btnPlay");
        g.frames(1);
        return g;
    }

    /** Moves the match's first bot to a spot in plain sight, right of the player. */
    static Object botInSight(Game g, float dx) {
        // Moves only the first bot in the list to the player's row, offset on x alone; a positive
        // dx puts it to the right. The bot itself is returned so a test can follow it after the
        // game removes it from the list.
        Object bot = g.list("bots").get(0);
        Game.write(bot, "x", (float) g.player("x") + dx);
        Game.write(bot, "y", (float) g.player("y"));
        return bot;
    }

    static boolean hasText(Game g, String text) {
        // Compares with equals, so only a floating text that matches exactly counts, not one that
        // merely contains the words.
        for (Object t : g.list("floatingTexts")) if (text.equals(Game.read(t, "text"))) return true;
        return false;
    }

    @Test
    public void launch() throws Exception {
        Game g = new Game();
        // At the default density one dp is one pixel, so the view's pixel size equals the
        // qualifier's 1280 by 720.
        assertEquals(1280, g.view.getWidth());
        assertEquals(720, g.view.getHeight());
        assertEquals("MENU", g.screen());
        // With empty preferences the first launch is expected to seed 140 coins, unlock hero 0 and
        // select it.
        assertEquals(140, Game.prefs().getInt("coins", 0));
        assertTrue(Game.prefs().getBoolean("hero0", false));
        assertEquals(0, (int) g.get("selectedHero"));
        // Every named bitmap and every hero and bot bitmap must already be loaded while the menu
        // shows.
        for (String art : new String[] {"logo", "tileGround", "crateBmp", "portalBmp", "bossBmp", "eliteBmp", "iconDataCore",
                "iconExtraction", "pickupMed", "pickupCoin", "pickupShield", "pickupEnergy", "pickupRapid", "pickupCore"}) {
            assertNotNull(art, g.get(art));
        }
        for (Bitmap b : (Bitmap[]) g.get("heroBmps")) assertNotNull(b);
        for (Bitmap b : (Bitmap[]) g.get("botBmps")) assertNotNull(b);
        for (String sfx : new String[] {"sndShot", "sndHit", "sndPickup", "sndAbility", "sndVictory", "sndDefeat"}) {
            // A positive id shows that SoundPool's load returned a sound for that effect.
            assertTrue(sfx, (int) g.get(sfx) > 0);
        }
        float pulse = g.get("pulse");
        g.frames(3);
        // Three frames raise pulse by 0.15, so it advances 0.05 per 50 ms frame, or 1 per second,
        // even on the menu.
        assertEquals(pulse + 0.15f, (float) g.get("pulse"), 0.001f);

        Bitmap shot = g.draw();
        RectF play = g.get("btnPlay");
        float ui = g.get("ui");
        // The logo is drawn from the placeholder art above the menu buttons.
        assertEquals(Color.rgb(0xE0, 0x8F, 0x3F), shot.getPixel((int) (play.left + 100 * ui), (int) (60 * ui)));
        // The PNG is written under target for a person to look at; no assertion reads it back.
        File png = new File("target/zona-cero-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    @Test
    public void chooseDifficulty() {
        Game g = new Game();
        // Index 2 is the third difficulty button, and the choice is saved at once, before any
        // match starts.
        g.tap(((RectF[]) g.get("difficultyButtons"))[2]);
        assertEquals(2, (int) g.get("difficultyIndex"));
        assertEquals(2, Game.prefs().getInt("difficultyIndex", -1));
        g.tap("btnPlay");
        // Zona Roja starts the player with a thin shield.
        assertEquals(14f, (float) g.player("shield"), 0.001f);
    }

    @Test
    public void operators() {
        Game.prefs().edit().putBoolean("init", true).putInt("coins", 300).putBoolean("hero0", true).apply();
        Game g = new Game();
        g.tap("btnHeroes");
        assertEquals("HEROES", g.screen());
        g.draw();
        List<RectF> cards = g.get("heroCards");
        // With 300 coins, tapping card 2 leaves the coins, its lock and the current selection as
        // they were.
        g.tap(cards.get(2));
        assertEquals(300, (int) g.get("coins"));
        assertFalse(((boolean[]) g.get("unlocked"))[2]);
        assertEquals(0, (int) g.get("selectedHero"));

        g.tap(cards.get(1));
        // Buying card 1 costs 220, so 300 - 220 = 80; the coins, the unlock and the new selection
        // are all saved right away.
        assertEquals(80, (int) g.get("coins"));
        assertEquals(80, Game.prefs().getInt("coins", 0));
        assertTrue(Game.prefs().getBoolean("hero1", false));
        assertEquals(1, Game.prefs().getInt("selectedHero", 0));
        // Tapping a card already owned only selects it.
        g.tap(cards.get(0));
        assertEquals(0, Game.prefs().getInt("selectedHero", -1));
        g.tap(cards.get(1));
        // Tapping the owned card again charges nothing, so the coins stay at 80.
        assertEquals(80, (int) g.get("coins"));

        g.tap("btnBack");
        assertEquals("MENU", g.screen());
        g.tap("btnPlay");
        // The match takes hero 1's stats, 135 life and 110 shield, against hero 0's 105 life seen
        // in endOfMatch.
        assertEquals(135f, (float) g.player("maxHp"), 0.001f);
        assertEquals(110f, (float) g.player("maxShield"), 0.001f);
    }

    @Test
    public void arsenal() {
        Game.prefs().edit().putBoolean("init", true).putInt("coins", 200).putInt("upLuck", 3).apply();
        Game g = new Game();
        g.tap("btnArmory");
        assertEquals("ARMORY", g.screen());
        g.draw();
        // The first Life level costs 95, so 200 - 95 = 105, kept both in the field and in
        // preferences.
        g.tap("btnUpgradeLife");
        assertEquals(105, (int) g.get("coins"));
        assertEquals(1, Game.prefs().getInt("upLife", 0));
        assertEquals(105, Game.prefs().getInt("coins", 0));
        // Power costs more than the 105 coins left, so its level stays at 0.
        g.tap("btnUpgradePower");
        assertEquals(0, (int) g.get("upPower"));
        // With upLuck already stored at 3, the Luck tap changes neither the level nor the coins.
        g.tap("btnUpgradeLuck");
        assertEquals(3, (int) g.get("upLuck"));
        assertEquals(105, (int) g.get("coins"));

        g.tap("btnBack");
        g.tap("btnPlay");
        // One Life level raises hero 0's 105 life to 111.
        assertEquals(111f, (float) g.player("maxHp"), 0.001f);
    }

    @Test
    public void training() {
        Game g = new Game();
        // The tutorial screen is drawn once so its rendering runs, and Back returns to the menu.
        g.tap("btnTutorial");
        assertEquals("TUTORIAL", g.screen());
        g.draw();
        g.tap("btnBack");
        assertEquals("MENU", g.screen());
    }

    @Test
    public void startMatch() {
        Game g = new Game();
        g.tap("btnPlay");
        assertEquals("PLAYING", g.screen());
        // Starting a match counts it in stored progress at once.
        assertEquals(1, Game.prefs().getInt("matches", 0));
        assertFalse(g.list("obstacles").isEmpty());
        // Each match lays out 3 data cores and an extraction point, one starting bot and at least
        // 12 pickups; with Random(1) these are the same every run.
        assertEquals(3, g.list("dataCores").size());
        assertTrue((float) g.get("extractionX") > 0f);
        assertEquals(1, g.list("bots").size());
        assertTrue(g.list("pickups").size() >= 12);

        g.frames(1);
        Bitmap shot = g.draw();
        // The equipped hero's placeholder sprite stands where the camera shows the player.
        int x = (int) ((float) g.player("x") - (float) g.get("camX"));
        int y = (int) ((float) g.player("y") - (float) g.get("camY"));
        assertEquals(Color.rgb(0x4F, 0xC3, 0xF7), shot.getPixel(x, y));
    }

    @Test
    public void move() {
        Game g = startedMatch();
        // Touching down at (300, 400) and dragging 100 pixels right works the movement stick.
        g.touch(MotionEvent.ACTION_DOWN, 300, 400);
        g.touch(MotionEvent.ACTION_MOVE, 400, 400);
        // One second is 20 frames, and the 14 tolerance below allows about one frame of travel,
        // 264.6 / 20 = 13.2 pixels.
        g.seconds(1f);
        // Full stick right, at Mara Vega's 245 * 1.08 per second.
        assertEquals(1200f + 264.6f, (float) g.player("x"), 14f);
        // The player starts this seeded match at x 1200 and y 800, and a purely sideways drag
        // leaves y where it was.
        assertEquals(800f, (float) g.player("y"), 0.5f);
        g.touch(MotionEvent.ACTION_UP, 400, 400);
        float stopped = g.player("x");
        g.seconds(0.5f);
        // After the finger lifts, the player stops at once and does not drift.
        assertEquals(stopped, (float) g.player("x"), 0.001f);
        // Diagonally through open ground the player covers the same distance as straight on.
        float y = g.player("y");
        g.touch(MotionEvent.ACTION_DOWN, 300, 400);
        // A drag of +100 on x and -100 on y is diagonal; the check below shows the diagonal speed
        // is the same, not 1.41 times the straight speed.
        g.touch(MotionEvent.ACTION_MOVE, 400, 300);
        g.seconds(1f);
        assertEquals(264.6f, (float) Math.hypot((float) g.player("x") - stopped, (float) g.player("y") - y), 14f);
    }

    @Test
    public void fire() {
        Game g = startedMatch();
        // The bot stands 250 pixels right of the player, in plain sight.
        Object bot = botInSight(g, 250f);
        int pickups = g.list("pickups").size();
        g.press("fireBtn");
        // Holding fire for two frames must put at least one bullet in flight.
        g.frames(2);
        assertFalse(g.list("bullets").isEmpty());
        // Waits at most 60 more frames, 3 s, and stops as soon as kills leaves 0.
        for (int i = 0; i < 60 && (int) g.get("kills") == 0; i++) g.frames(1);
        // The match starts with the rifle, which switchWeapon cycles away from, so each hit shows
        // its 22 damage as -22.
        assertTrue(hasText(g, "-22"));
        assertEquals(1, (int) g.get("kills"));
        assertFalse(g.list("bots").contains(bot));
        assertEquals(1, (int) g.get("combo"));
        assertTrue((int) g.get("matchCoins") >= 4);
        assertTrue((int) g.get("matchXp") >= 9);
        // The kill drops exactly one new pickup.
        assertEquals(pickups + 1, g.list("pickups").size());
    }

    @Test
    public void ability() {
        // Each hero gets its own fresh activity, and the preferences are written first so that
        // hero is unlocked and selected when the menu is built.
        for (int hero = 0; hero < 5; hero++) {
            Game.prefs().edit().putBoolean("init", true).putBoolean("hero" + hero, true).putInt("selectedHero", hero).apply();
            Game g = startedMatch();
            g.seconds(1.1f);
            Object bot = botInSight(g, 150f);
            float x = g.player("x");
            g.press("abilityBtn");
            g.release();
            // Any ability, once used, restarts its cooldown at the full abilityCdMax.
            assertEquals((float) g.player("abilityCdMax"), (float) g.player("abilityCd"), 0.001f);
            switch (hero) {
                case 0: // dash through the bot
                    assertTrue((float) g.player("x") > x + 200f);
                    assertEquals(1, (int) g.get("kills"));
                    float dashedTo = g.player("x");
                    // A second press straight away, while the cooldown runs, must leave the player
                    // where the dash ended.
                    g.press("abilityBtn");
                    g.release();
                    assertEquals(dashedTo, (float) g.player("x"), 0.001f);
                    break;
                case 1: // shield and push
                    // The shield rises to 104, and the bot that stood 150 pixels away is pushed to
                    // 220 pixels right of the player's x.
                    assertEquals(104f, (float) g.player("shield"), 0.001f);
                    assertEquals(x + 220f, (float) Game.read(bot, "x"), 1f);
                    break;
                case 2: // adrenaline
                    assertEquals(7.2f, (float) g.player("rapidTime"), 0.001f);
                    break;
                case 3: // twelve homing shots
                    assertEquals(12, g.list("bullets").size());
                    break;
                default: // drain
                    // Drain takes 44 from the bot's 50.4 life, leaving 6.4, and heals the player
                    // by 14.
                    assertEquals(50.4f - 44f, (float) Game.read(bot, "hp"), 0.01f);
                    assertTrue(hasText(g, "RECUPERA +14"));
            }
            // The activity is torn down before the next hero's, so each iteration works with a
            // single live activity.
            g.controller.pause().stop().destroy();
        }
    }

    @Test
    public void switchWeapon() {
        Game g = startedMatch();
        botInSight(g, 250f);
        // Each weapon press moves to the next weapon in this order, beginning after the rifle the
        // match starts with.
        String[] order = {"SHOTGUN", "SMG", "RIFLE"};
        int[] pellets = {5, 1, 1};
        // Shotgun pellets do 42% and the SMG 68% of the rifle's 22, that is 9.24 and 14.96.
        float[] damage = {22f * 0.42f, 22f * 0.68f, 22f};
        for (int i = 0; i < 3; i++) {
            g.press("weaponBtn");
            g.release();
            assertEquals(order[i], g.player("weapon").toString());
            g.press("fireBtn");
            g.frames(1);
            g.release();
            int fresh = 0;
            for (Object b : g.list("bullets")) {
                // Only bullets fired in the last frame still have ttl above 1.59, which tells this
                // burst apart from earlier shots still in flight.
                if ((float) Game.read(b, "ttl") > 1.59f) {
                    fresh++;
                    assertEquals(damage[i], (float) Game.read(b, "damage"), 0.001f);
                }
            }
            // The shotgun fires 5 pellets per shot, the SMG and rifle 1 each.
            assertEquals(pellets[i], fresh);
        }
    }

    @Test
    public void pickUp() {
        Game g = startedMatch();
        float x = g.player("x"), y = g.player("y");
        // Life is lowered to 50 so that the med kit's heal shows.
        g.setPlayer("hp", 50f);
        String[] types = {"MED", "COIN", "SHIELD", "ENERGY", "RAPID", "CORE"};
        for (String type : types) {
            // Each pickup is placed on the player and collected on the next frame.
            g.add("pickups", "Pickup", type, x, y);
            g.frames(1);
        }
        // One MED heals 36: 50 + 36 = 86.
        assertEquals(86f, (float) g.player("hp"), 0.001f);
        assertEquals(8, (int) g.get("matchCoins"));
        assertEquals(74f, (float) g.player("shield"), 0.001f);
        // ENERGY clears the ability cooldown.
        assertEquals(0f, (float) g.player("abilityCd"), 0.001f);
        assertTrue((float) g.player("rapidTime") > 5f);
        // RAPID announces SUBFUSIL as floating text.
        assertTrue(hasText(g, "SUBFUSIL"));
        assertTrue(g.player("weapon").toString().matches("RIFLE|SHOTGUN"));
        assertEquals(1, (int) g.get("combo"));

        int before = g.list("pickups").size();
        // A CRATE opens into at least three new pickups.
        g.add("pickups", "Pickup", "CRATE", x, y);
        g.frames(1);
        assertTrue(g.list("pickups").size() >= before + 3);

        // A coin 100 pixels away is pulled toward the player within one frame.
        Object coin = g.add("pickups", "Pickup", "COIN", x + 100f, y);
        g.frames(1);
        assertTrue((float) Game.read(coin, "x") < x + 100f);
    }

    @Test
    public void zoneAndGas() {
        Game g = startedMatch();
        // The corner at (40, 40) lies outside the zone, so the player stays out as the zone
        // shrinks.
        g.putPlayer(40f, 40f);
        // For 27 s the zone keeps its 1080 radius and no gas damage lands; by 29 s the zone has
        // begun to shrink and gas has hit the player.
        g.seconds(27f);
        assertEquals(1080f, (float) g.get("zoneRadius"), 0.001f);
        assertFalse("Gas".equals(g.get("lastDamageSource")));
        g.seconds(2f);
        assertTrue((float) g.get("zoneRadius") < 1080f);
        assertEquals("Gas", g.get("lastDamageSource"));
    }

    @Test
    public void enemies() {
        Game g = startedMatch();
        java.util.Set<Object> seen = new java.util.HashSet<>(g.list("bots"));
        boolean enemyShot = false;
        boolean moved = false;
        Object first = g.list("bots").get(0);
        float firstX = Game.read(first, "x");
        // Runs at most 800 frames, 40 s, or stops sooner if the match ends.
        for (int i = 0; i < 800 && !(boolean) g.get("matchFinished"); i++) {
            g.frames(1);
            for (Object b : g.list("bots")) {
                if (seen.add(b)) {
                    float d = g.distanceToPlayer(b);
                    // Every bot that appears during play must spawn at least 700 pixels from the
                    // player.
                    assertTrue("spawned " + d + " away", d >= 700f);
                }
            }
            // A bullet whose fromPlayer is false is an enemy shot.
            for (Object b : g.list("bullets")) enemyShot |= !(boolean) Game.read(b, "fromPlayer");
            moved |= (float) Game.read(first, "x") != firstX;
        }
        assertTrue(seen.size() > 2);
        assertTrue(moved);
        assertTrue(enemyShot);
    }

    @Test
    public void objectivesToVictory() {
        Game g = startedMatch();
        List<Object> cores = g.list("dataCores");
        for (int i = 0; i < 3; i++) {
            // Standing on a core collects it on the next frame.
            g.putPlayer(Game.read(cores.get(i), "x"), Game.read(cores.get(i), "y"));
            g.frames(1);
            assertEquals(i + 1, (int) g.get("dataCoresCollected"));
            // There is no mini-boss after one core; after all three, the Cazador Blindado is out,
            // extraction is active, and the zone is centred on the extraction point.
            if (i == 0) assertNull(g.get("miniBoss"));
        }
        assertEquals("Cazador Blindado", Game.read(g.get("miniBoss"), "name"));
        assertTrue(g.get("extractionActive"));
        assertEquals((float) g.get("extractionX"), (float) g.get("zoneX"), 0.001f);

        float ex = g.get("extractionX"), ey = g.get("extractionY");
        // Reaching the extraction point summons the final boss.
        g.putPlayer(ex, ey);
        g.frames(1);
        Object boss = g.get("finalBoss");
        assertNotNull(boss);
        assertEquals("Custodio de la Zona", Game.read(boss, "name"));
        // Extraction stays locked while the Custodio lives.
        g.seconds(1f);
        g.putPlayer(ex, ey);
        g.seconds(0.5f);
        assertFalse(g.get("extractionUnlocked"));
        assertEquals(0f, (float) g.get("extractionProgress"), 0f);
        assertEquals("PLAYING", g.screen());

        // The boss is left with 1 life, 140 pixels right of the extraction point, and the
        // mini-boss is moved to x 100, so held fire can finish the boss within 40 frames.
        Game.write(boss, "hp", 1f);
        Game.write(boss, "x", ex + 140f);
        Game.write(boss, "y", ey);
        Game.write(g.get("miniBoss"), "x", 100f);
        g.press("fireBtn");
        for (int i = 0; i < 40 && !(boolean) g.get("finalBossDefeated"); i++) g.frames(1);
        g.release();
        assertTrue(g.get("extractionUnlocked"));
        g.putPlayer(ex, ey);
        // After the boss falls, standing 3.2 s on the unlocked extraction completes it and ends
        // the match as a win.
        g.seconds(3.2f);
        assertEquals("END", g.screen());
        assertTrue(g.get("endVictory"));
        assertEquals(1, Game.prefs().getInt("wins", 0));
    }

    @Test
    public void endOfMatch() {
        Game g = startedMatch();
        g.shotDown();
        assertEquals("END", g.screen());
        assertFalse(g.get("endVictory"));
        assertEquals("HAS CA\u00cdDO EN LA ZONA", g.get("endTitle"));
        // The subtitle names what downed the player and hero 0's 105 maximum life.
        assertEquals("Fuiste derribado por disparos. Vida 0/105.", g.get("endSubtitle"));
        int coins = g.get("coins");
        // Coins earned in the match are banked even after a defeat.
        assertTrue(coins > 140);
        assertEquals(coins, Game.prefs().getInt("coins", 0));
        g.draw();

        g.tap("btnReplay");
        assertEquals("PLAYING", g.screen());
        // Replay starts a new counted match straight from the end screen.
        assertEquals(2, Game.prefs().getInt("matches", 0));
        g.shotDown();
        g.tap("btnEndMenu");
        assertEquals("MENU", g.screen());
    }

    @Test
    public void pause() {
        Game g = startedMatch();
        float sw = g.view.getWidth(), ui = g.get("ui");
        // The pause control is tapped where it is drawn, 46 and 43 ui units in from the top-right
        // corner.
        g.tap(sw - 46f * ui, 43f * ui);
        assertEquals("PAUSED", g.screen());
        float t = g.get("matchTime");
        g.seconds(1f);
        // matchTime stays frozen while paused.
        assertEquals(t, (float) g.get("matchTime"), 0f);
        g.draw();
        g.tap("btnResume");
        assertEquals("PLAYING", g.screen());
        g.seconds(1f);
        assertTrue((float) g.get("matchTime") > t);

        // Pausing the activity also switches the game to PAUSED and stops the loop, so pulse,
        // which otherwise moves on every frame, stays still until the activity resumes.
        g.controller.pause();
        assertEquals("PAUSED", g.screen());
        float pulse = g.get("pulse");
        g.seconds(1f);
        assertEquals(pulse, (float) g.get("pulse"), 0f);
        g.controller.resume();
        g.seconds(1f);
        assertTrue((float) g.get("pulse") > pulse);
        g.tap("btnPauseMenu");
        assertEquals("MENU", g.screen());
    }

    @Test
    public void progressKept() {
        Game g = new Game();
        g.tap(((RectF[]) g.get("difficultyButtons"))[0]);
        g.tap("btnArmory");
        g.draw();
        g.tap("btnUpgradeMagnet");
        g.tap("btnBack");
        g.tap("btnPlay");
        // Tearing down this activity and building a new one makes the next Game load only from
        // preferences.
        g.controller.pause().stop().destroy();

        Game again = new Game();
        assertEquals(0, (int) again.get("difficultyIndex"));
        // The first magnet level cost 85 of the starting 140 coins.
        assertEquals(140 - 85, (int) again.get("coins"));
        assertEquals(1, (int) again.get("upMagnet"));
        assertEquals(1, (int) again.get("matches"));
        assertTrue(((boolean[]) again.get("unlocked"))[0]);
    }

    @Test
    public void resultPreview() {
        for (boolean victory : new boolean[] {true, false}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("resultPreview", victory);
            Game g = new Game(intent);
            assertEquals("END", g.screen());
            assertEquals(victory, g.get("endVictory"));
            // The preview fills in a sample result: 18 kills for a win and 7 for a loss.
            assertEquals(victory ? 18 : 7, (int) g.get("kills"));
            g.draw();
            g.controller.pause().stop().destroy();
        }
    }

    @Test
    public void sound() {
        Game.prefs().edit().putBoolean("init", true).putInt("coins", 300).putBoolean("hero0", true).apply();
        Game g = new Game();
        g.tap("btnHeroes");
        g.draw();
        // Hero 1 is bought with 220 of the 300 coins and equipped, then uses its ability on a
        // nearby bot before firing, a coin pickup and a defeat.
        g.tap(((List<RectF>) g.get("heroCards")).get(1));
        g.tap("btnBack");
        g.tap("btnPlay");
        g.seconds(1.2f);
        botInSight(g, 200f);
        g.press("abilityBtn");
        g.release();
        g.press("fireBtn");
        g.seconds(1.5f);
        g.release();
        g.add("pickups", "Pickup", "COIN", (float) g.player("x"), (float) g.player("y"));
        g.frames(1);
        g.shotDown();
        SoundPool pool = g.get("soundPool");
        // Robolectric's SoundPool shadow records each resource played, so every effect, victory
        // included, must have played at some point in this run.
        for (int raw : new int[] {R.raw.sfx_victory, R.raw.sfx_ability, R.raw.sfx_shot, R.raw.sfx_hit, R.raw.sfx_pickup, R.raw.sfx_defeat}) {
            assertTrue("played " + raw, shadowOf(pool).wasResourcePlayed(raw));
        }
    }
}

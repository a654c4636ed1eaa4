package com.prirevik.zonacero;
import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class GameView extends View {
    private static final int CYAN = Color.rgb(132, 164, 154);
    private static final int ORANGE = Color.rgb(224, 143, 63);
    private static final int RED = Color.rgb(201, 57, 48);
    private static final int GREEN = Color.rgb(119, 154, 93);
    private static final int VIOLET = Color.rgb(163, 129, 86);

    private final Random random = new Random();

    private boolean matchFinished = false;

    private boolean pickupsIterating = false;

    private int upLife = 0;
    private int upMagnet = 0;
    private int upLuck = 0;

    private int difficultyIndex = 1;

    private int sndHit;
    private int sndPickup;
    private int sndVictory;

    private enum WeaponType { RIFLE, SHOTGUN, SMG }
    private enum PickupType { MED, COIN, SHIELD, ENERGY, RAPID, CORE, CRATE }

    private Player player;
    private final List<Bot> bots = new ArrayList<>();
    private final List<Pickup> pickups = new ArrayList<>();
    private final List<Pickup> pendingPickups = new ArrayList<>();
    private final List<Particle> particles = new ArrayList<>();
    private final List<FloatingText> floatingTexts = new ArrayList<>();

    private final List<DataCore> dataCores = new ArrayList<>();
    private final List<AreaAttack> areaAttacks = new ArrayList<>();
    private BossEnemy miniBoss;
    private BossEnemy finalBoss;

    private float matchTime = 0f;
    private int kills = 0;
    private int matchCoins = 0;
    private int matchXp = 0;
    private int bestCombo = 0;
    private int combo = 0;
    private float comboTimer = 0f;
    private float lastKillTime = 0f;
    private int dataCoresCollected = 0;

    private float extractionX = 0f;
    private float extractionY = 0f;
    private boolean extractionActive = false;
    private boolean extractionUnlocked = false;
    private boolean finalBossSpawned = false;
    private boolean finalBossDefeated = false;
    private float extractionProgress = 0f;

    private static class Pickup {
        PickupType type;
        float x;
        float y;
        float radius;

        Pickup(PickupType type, float x, float y) {
            this.type = type;
            this.x = x;
            this.y = y;
            // Crates use a larger radius, which widens their pickup distance.
            this.radius = type == PickupType.CRATE ? 42f : 28f;
        }
    }

    private static class Particle {
        float x;
        float y;
        float vx;
        float vy;
        int color;
        float life;
        float maxLife;
        float size;

        Particle(float x, float y, float vx, float vy, int color, float life, float size) {
            this.x = x; this.y = y; this.vx = vx; this.vy = vy;
            this.color = color; this.life = life; this.maxLife = life; this.size = size;
        }
    }

    private static class FloatingText {
        String text; float x; float y; int color; float size; float life; float maxLife;
        FloatingText(String text, float x, float y, int color, float size, float life) {
            this.text = text; this.x = x; this.y = y; this.color = color; this.size = size; this.life = life; this.maxLife = life;
        }
    }

    private static class DataCore {
        String name; float x; float y; float radius = 52f; boolean collected;
        DataCore(String name, float x, float y) { this.name = name; this.x = x; this.y = y; }
    }

    private static class Bot extends CircleEntity {
        float aimError;
        float damage;
        float facingDeg;
        float fireDelay;
        float fireTimer;
        float firstShotDelay;
        float hp;
        int kind;
        float maxHp;
        float preferredRange;
        float spawnAge;
        float speed;
        float strafe = 1f;
        float brainTimer = 1f;

        Bot(float x, float y) {
            super(x, y);
        }
    }

    private static class AreaAttack {
        float x; float y; float radius; float warning; float timer; float damage; boolean triggered; String source;
        AreaAttack(float x, float y, float radius, float warning, float damage, String source) {
            this.x = x; this.y = y; this.radius = radius; this.warning = warning; this.timer = warning; this.damage = damage; this.source = source;
        }
    }

    private static class BossEnemy extends CircleEntity {
        String name;
        boolean finalBoss;
        float hp;
        float maxHp;
        float speed;
        float preferredRange;
        float damage;
        float fireDelay;
        float fireTimer;
        float specialDelay;
        float specialTimer;
        float grenadeDelay;
        float grenadeTimer;
        float facingDeg;
        BossEnemy(String name, float x, float y, boolean finalBoss) {
            super(x, y);
            this.name = name;
            this.finalBoss = finalBoss;
        }
    }

    private void updateObjectives(float dt) {
        for (DataCore core : dataCores) {
            if (core.collected) continue;
            if (distance(player.x, player.y, core.x, core.y) < player.radius + core.radius) {
                core.collected = true;
                dataCoresCollected++;
                matchXp += 10;
                burst(core.x, core.y, ORANGE, 18, 110f);
                addText("Nucleo " + dataCoresCollected + "/3", core.x, core.y - 70f, ORANGE, 22f, 1f);
                showCenterMessage("Nucleo recuperado " + dataCoresCollected + "/3", ORANGE, 2f);
                if (dataCoresCollected >= 2) spawnMiniBoss();
                // The third core satisfies both checks, so it reaches spawnMiniBoss and
                // activateExtraction in the same step.
                if (dataCoresCollected >= 3) activateExtraction();
            }
        }

        // This check runs on every frame once 70 s have passed. After the second core it also runs
        // again for each core, so spawnMiniBoss is reached many times per match.
        if (matchTime > 70f) spawnMiniBoss();
    }

    private void updateBosses(float dt) {
        updateBossEnemy(miniBoss, dt);
        updateBossEnemy(finalBoss, dt);
    }

    private void updateBossEnemy(BossEnemy boss, float dt) {
        if (boss == null || boss.hp <= 0 || matchFinished) return;

        boss.fireTimer -= dt;
        boss.specialTimer -= dt;
        boss.grenadeTimer -= dt;

        float dx = player.x - boss.x;
        float dy = player.y - boss.y;
        // The small offset keeps the division finite when the boss stands exactly on the player.
        float dist = (float) Math.sqrt(dx * dx + dy * dy) + 0.001f;
        float ux = dx / dist;
        float uy = dy / dist;
        boss.facingDeg = (float) Math.toDegrees(Math.atan2(uy, ux));

        // Lower remaining health makes the boss faster and more aggressive.
        float phase = boss.hp / boss.maxHp;
        // Phase is the remaining health fraction. For example, 25% hp gives a 1.25 multiplier, 50%
        // gives 1.08, and above 60% gives 0.92.
        float aggression = phase < 0.30f ? 1.25f : phase < 0.60f ? 1.08f : 0.92f;
        // Inside its preferred range the boss backs away at a quarter of its speed instead of
        // stopping.
        float desiredMove = dist > boss.preferredRange ? 1f : -0.25f;
        moveCircle(boss, ux * boss.speed * desiredMove * aggression * dt, uy * boss.speed * desiredMove * aggression * dt);

        if (dist < 820f && boss.fireTimer <= 0 && hasLineOfSight(boss.x, boss.y, player.x, player.y)) {
            fireBossBurst(boss, phase);
            // Below 30% hp the next burst comes after 0.72 of the base delay. For example, a 1.5 s
            // delay becomes 1.08 s.
            boss.fireTimer = boss.fireDelay * (phase < 0.30f ? 0.72f : phase < 0.60f ? 0.86f : 1f);
        }

        if (boss.finalBoss && boss.grenadeTimer <= 0 && dist < 900f) {
            launchBossGrenade(boss);
            boss.grenadeTimer = boss.grenadeDelay * (phase < 0.30f ? 0.75f : phase < 0.60f ? 0.88f : 1f);
        }

        // The trigger distance is wider than the pulse radius (260 vs 230, and 225 vs 190), so a
        // pulse can fire without reaching the player.
        if (boss.specialTimer <= 0 && dist < (boss.finalBoss ? 260f : 225f)) {
            bossShockPulse(boss);
            boss.specialTimer = boss.specialDelay;
        }
    }

    private void fireBossBurst(BossEnemy boss, float phase) {
        int shots = boss.finalBoss ? (phase < 0.30f ? 6 : phase < 0.60f ? 5 : 4) : 3;
        float base = (float) Math.atan2(player.y - boss.y, player.x - boss.x);
        float spread = boss.finalBoss ? 0.18f : 0.13f;
        for (int i = 0; i < shots; i++) {
            // Shots fan out symmetrically around the aim line. With 4 shots the offsets are -1.5,
            // -0.5, 0.5 and 1.5 times the spread, so the outer shots are ±0.27 rad for the final
            // boss, plus a small random jitter.
            float a = base + (i - (shots - 1) * 0.5f) * spread + randomRange(-0.035f, 0.035f);
            // Shots start 10 units outside the boss circle and aim at a point 860 units further
            // along the same ray.
            float sx = boss.x + (float) Math.cos(a) * (boss.radius + 10f);
            float sy = boss.y + (float) Math.sin(a) * (boss.radius + 10f);
            float tx = sx + (float) Math.cos(a) * 860f;
            float ty = sy + (float) Math.sin(a) * 860f;
            shootAt(tx, ty, false, sx, sy, boss.finalBoss ? 650f : 590f, boss.damage, boss.finalBoss ? RED : ORANGE, null, 0f);
        }
    }

    private void launchBossGrenade(BossEnemy boss) {
        // The grenade lands within ±70 of the player and explodes after a 1 s warning.
        float tx = player.x + randomRange(-70f, 70f);
        float ty = player.y + randomRange(-70f, 70f);
        areaAttacks.add(new AreaAttack(tx, ty, 112f, 1.0f, boss.damage * 1.28f, "Granada del Custodio"));
        showCenterMessage("Granada del Custodio", ORANGE, 1.0f);
    }

    private void bossShockPulse(BossEnemy boss) {
        float radius = boss.finalBoss ? 230f : 190f;
        burst(boss.x, boss.y, boss.finalBoss ? RED : ORANGE, 30, 180f);
        if (distance(player.x, player.y, boss.x, boss.y) < radius) {
            applyDamageToPlayer(boss.damage * (boss.finalBoss ? 0.92f : 0.68f), boss.finalBoss ? "Pulso del Custodio" : "Pulso del Cazador");
            float dx = player.x - boss.x;
            float dy = player.y - boss.y;
            float len = (float) Math.sqrt(dx * dx + dy * dy) + 0.001f;
            // Knockback pushes the player 42 units straight away from the boss.
            moveCircle(player, dx / len * 42f, dy / len * 42f);
        }
    }

    private void updateAreaAttacks(float dt) {
        Iterator<AreaAttack> it = areaAttacks.iterator();
        while (it.hasNext()) {
            AreaAttack a = it.next();
            a.timer -= dt;
            // An attack lives in two phases. The warning countdown comes first, then a single hit
            // check with the timer reused as a 0.28 s blast display. After that the attack is
            // removed, so damage is applied at most once.
            if (!a.triggered && a.timer <= 0f) {
                a.triggered = true;
                a.timer = 0.28f;
                burst(a.x, a.y, RED, 26, 155f);
                // Only 40% of the player radius counts toward the hit, so brushing the edge of the
                // circle is not a hit.
                if (distance(player.x, player.y, a.x, a.y) < a.radius + player.radius * 0.4f) {
                    applyDamageToPlayer(a.damage, a.source);
                }
            } else if (a.triggered && a.timer <= 0f) {
                it.remove();
            }
        }
    }

    private void updateExtraction(float dt) {
        if (!extractionActive || matchFinished) return;
        float d = distance(player.x, player.y, extractionX, extractionY);

        // The final boss appears only when all three cores are collected and the player comes
        // within 285 of the extraction point. Both flags must be checked so it cannot spawn twice.
        if (!finalBossSpawned && !finalBossDefeated && dataCoresCollected >= 3 && d < 285f) {
            spawnFinalBoss();
        }

        // While the final boss is alive, progress is held at zero. Once unlocked, progress is not
        // reset on leaving the 118 radius, so the 3 s are counted cumulatively.
        if (!extractionUnlocked) {
            extractionProgress = 0f;
            return;
        }

        if (d < 118f) {
            extractionProgress += dt;
            if (extractionProgress >= 3f) finishMatch(true);
        }
    }

    private BossEnemy hitBossAt(float x, float y, float radius) {
        // Bosses at 0 hp are skipped, so a boss found through this method is not damaged or killed
        // again after its death.
        if (miniBoss != null && miniBoss.hp > 0 && distance(x, y, miniBoss.x, miniBoss.y) < miniBoss.radius + radius) return miniBoss;
        if (finalBoss != null && finalBoss.hp > 0 && distance(x, y, finalBoss.x, finalBoss.y) < finalBoss.radius + radius) return finalBoss;
        return null;
    }

    private void damageBoss(BossEnemy boss, float damage, int color) {
        // Hp is clamped at 0 so the hp <= 0 checks and the health ratio never see negative values.
        boss.hp = Math.max(0, boss.hp - damage);
        addText("-" + (int) damage, boss.x, boss.y - boss.radius - 54f, boss.finalBoss ? RED : ORANGE, 20f, 0.7f);
        burst(boss.x, boss.y, color, 9, 55f);
        play(sndHit, 0.18f);
        if (boss.hp <= 0) killBoss(boss);
    }

    private void killBoss(BossEnemy boss) {
        burst(boss.x, boss.y, boss.finalBoss ? RED : ORANGE, boss.finalBoss ? 46 : 30, boss.finalBoss ? 240f : 170f);
        addText(boss.finalBoss ? "CUSTODIO ELIMINADO" : "CAZADOR ELIMINADO", boss.x, boss.y - 90f, ORANGE, 23f, 1.2f);
        dropBossLoot(boss);
        if (boss.finalBoss) {
            finalBossDefeated = true;
            extractionUnlocked = true;
            showCenterMessage("Custodio eliminado. Extraccion disponible.", GREEN, 2.8f);
            play(sndVictory, 0.24f);
        } else {
            showCenterMessage("Cazador Blindado eliminado", ORANGE, 2.0f);
        }
    }

    private void dropBossLoot(BossEnemy boss) {
        spawnPickup(PickupType.SHIELD, boss.x + 42f, boss.y);
        spawnPickup(PickupType.MED, boss.x - 42f, boss.y);
        spawnPickup(PickupType.RAPID, boss.x, boss.y + 48f);
        if (boss.finalBoss) {
            spawnPickup(PickupType.CORE, boss.x, boss.y - 52f);
            matchCoins += 45;
            matchXp += 35;
        } else {
            matchCoins += 20;
            matchXp += 16;
        }
    }

    private void updatePickups(float dt) {
        float magnetRange = 78f + upMagnet * 28f;
        Iterator<Pickup> it = pickups.iterator();
        // The flag marks the span in which the pickups list is being walked, because adding to the
        // list during the walk would throw ConcurrentModificationException. Crate loot is spawned
        // from inside this loop through consumePickup. The finally block clears the flag even if a
        // pickup handler throws.
        pickupsIterating = true;
        try {
            while (it.hasNext()) {
            Pickup p = it.next();
            float d = distance(player.x, player.y, p.x, p.y);
            // Crates are never pulled toward the player. Other pickups move at 320 units/s once
            // within 78 + 28 per magnet level of the player's edge.
            if (p.type != PickupType.CRATE && d < player.radius + magnetRange) {
                float dx = player.x - p.x;
                float dy = player.y - p.y;
                float len = (float) Math.sqrt(dx * dx + dy * dy) + 0.001f;
                p.x += dx / len * 320f * dt;
                p.y += dy / len * 320f * dt;
            }
            if (d < player.radius + p.radius + 5f) {
                consumePickup(p);
                it.remove();
            }
            }
        } finally {
            pickupsIterating = false;
        }
        // Pickups spawned during the loop are merged now, up to the pickup cap.
        if (!pendingPickups.isEmpty()) {
            // Pickups that do not fit under the cap of 85 are discarded, not kept for later. For
            // example, with 83 pickups and 4 pending, 2 are added and 2 are dropped by the clear
            // below.
            int room = Math.max(0, 85 - pickups.size());
            for (int i = 0; i < pendingPickups.size() && i < room; i++) {
                pickups.add(pendingPickups.get(i));
            }
            pendingPickups.clear();
        }
    }

    private void updateParticles(float dt) {
        Iterator<Particle> it = particles.iterator();
        while (it.hasNext()) {
            Particle p = it.next();
            p.life -= dt;
            p.x += p.vx * dt;
            p.y += p.vy * dt;
            // Damping is applied once per update and is not scaled by dt.
            p.vx *= 0.97f;
            p.vy *= 0.97f;
            if (p.life <= 0) it.remove();
        }
        Iterator<FloatingText> tit = floatingTexts.iterator();
        while (tit.hasNext()) {
            FloatingText t = tit.next();
            t.life -= dt;
            t.y -= 44f * dt;
            if (t.life <= 0) tit.remove();
        }
    }

    private void consumePickup(Pickup p) {
        play(sndPickup, 0.28f);
        switch (p.type) {
            case MED:
                healPlayer(36f + upLife * 2f);
                addText("BOTIQU\u00cdN", player.x, player.y - 72f, GREEN, 18f, 0.8f);
                break;
            case COIN:
                int gain = 8 + upLuck * 2;
                matchCoins += gain;
                addText("+" + gain, player.x, player.y - 72f, ORANGE, 18f, 0.8f);
                break;
            case SHIELD:
                restorePlayerShield(42f);
                addText("PLACA", player.x, player.y - 72f, CYAN, 18f, 0.8f);
                break;
            case ENERGY:
                player.abilityCd = Math.max(0f, player.abilityCd - 5f);
                addText("ADRENALINA", player.x, player.y - 72f, VIOLET, 18f, 0.8f);
                break;
            case RAPID:
                player.weapon = WeaponType.SMG;
                // Taking the maximum keeps a longer remaining SMG time instead of shortening it.
                player.rapidTime = Math.max(player.rapidTime, 5.5f);
                addText("SUBFUSIL", player.x, player.y - 72f, CYAN, 18f, 0.8f);
                break;
            case CORE:
                // A core replaces any current weapon, including the SMG, and the fire timer is
                // reset so the new weapon can shoot at once.
                player.weapon = random.nextBoolean() ? WeaponType.RIFLE : WeaponType.SHOTGUN;
                player.fireTimer = 0f;
                combo += 1;
                comboTimer = 5.0f;
                matchXp += 5;
                burst(player.x, player.y, ORANGE, 16, 100.0f);
                addText(currentWeaponName(), player.x, player.y - 72f, ORANGE, 18f, 0.8f);
                break;
            case CRATE:
                burst(p.x, p.y, ORANGE, 18, 95f);
                // Each luck level adds 8 percentage points to the chance of a fourth item. At
                // upLuck 13 or more it is guaranteed.
                int count = 3 + (random.nextInt(100) < upLuck * 8 ? 1 : 0);
                for (int i = 0; i < count; i++) {
                    PickupType type = randomLootType();
                    spawnPickup(type, p.x + randomRange(-62f, 62f), p.y + randomRange(-62f, 62f));
                }
                addText("LOOT!", p.x, p.y - 60f, ORANGE, 20f, 0.9f);
                break;
        }
    }

    private PickupType randomLootType() {
        // Luck and hard difficulty can push the roll past 99, so they shift the odds toward the
        // later entries. For example, upLuck 3 on hard adds 18, and any roll of 93 or more yields
        // CORE.
        int roll = random.nextInt(100) + upLuck * 4;
        if (difficultyIndex == 2) roll += 6;
        // On easy, a player who is not doing well first gets a separate roll: 24% MED, then 22%
        // SHIELD, before the normal table applies.
        if (difficultyIndex == 0 && !playerDoingWell()) {
            int assist = random.nextInt(100);
            if (assist < 24) return PickupType.MED;
            if (assist < 46) return PickupType.SHIELD;
        }
        if (playerNeedsEarlyHelp()) {
            if (roll < 36) return PickupType.MED;
            if (roll < 68) return PickupType.SHIELD;
            if (roll < 84) return PickupType.ENERGY;
            if (roll < 94) return PickupType.RAPID;
            return PickupType.CORE;
        }
        if (roll < 24) return PickupType.COIN;
        if (roll < 43) return PickupType.MED;
        if (roll < 60) return PickupType.SHIELD;
        if (roll < 77) return PickupType.RAPID;
        if (roll < 93) return PickupType.ENERGY;
        return PickupType.CORE;
    }

    private void killBot(Bot bot) {
        bots.remove(bot);
        lastKillTime = matchTime;
        kills++;
        combo++;
        bestCombo = Math.max(bestCombo, combo);
        comboTimer = 4.2f;
        // Rewards grow with the combo counted after this kill. For example, combo 5 gives 13 xp
        // and 4 + 5/2 = 6 coins through integer division.
        matchXp += 8 + combo;
        matchCoins += 4 + combo / 2;
        burst(bot.x, bot.y, ORANGE, 22, 140f);
        addText("KO x" + combo, bot.x, bot.y - 62f, ORANGE, 22f, 0.9f);

        int roll = random.nextInt(100);
        // Players flagged as needing help never get coins or RAPID from kills, only recovery drops
        // or CORE.
        if (playerNeedsEarlyHelp()) {
            if (roll < 44) spawnPickup(PickupType.MED, bot.x, bot.y);
            else if (roll < 78) spawnPickup(PickupType.SHIELD, bot.x, bot.y);
            else if (roll < 90) spawnPickup(PickupType.ENERGY, bot.x, bot.y);
            else spawnPickup(PickupType.CORE, bot.x, bot.y);
        } else if (roll < 35) {
            spawnPickup(PickupType.COIN, bot.x, bot.y);
        } else if (roll < 51) {
            spawnPickup(PickupType.MED, bot.x, bot.y);
        } else if (roll < 66) {
            spawnPickup(PickupType.SHIELD, bot.x, bot.y);
        } else if (roll < 82) {
            spawnPickup(PickupType.RAPID, bot.x, bot.y);
        } else if (roll < 95) {
            spawnPickup(PickupType.ENERGY, bot.x, bot.y);
        } else {
            spawnPickup(PickupType.CORE, bot.x, bot.y);
        }
    }
}

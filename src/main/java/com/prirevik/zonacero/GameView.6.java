package com.prirevik.zonacero;

import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class GameView extends View {
    /**
     * Each DIFF_ table is indexed by difficultyIndex (0, 1, 2; default 1), so every table needs
     * exactly three entries.
     */
    private static final float[] DIFF_ENEMY_DAMAGE = new float[]{0.72f, 0.88f, 1.16f};
    private static final float[] DIFF_AIM_ERROR = new float[]{1.36f, 1.12f, 0.80f};
    private static final float[] DIFF_SPAWN_INTERVAL = new float[]{1.32f, 1.08f, 0.84f};
    private static final int[] DIFF_MAX_BOT_DELTA = new int[]{-1, 0, 1};
    private static final float[] DIFF_GAS_DAMAGE = new float[]{0.78f, 1.00f, 1.20f};

    private static final int CYAN = Color.rgb(132, 164, 154);
    private static final int ORANGE = Color.rgb(224, 143, 63);
    private static final int RED = Color.rgb(201, 57, 48);

    /**
     * The WEAPON_ tables are indexed by WeaponType.ordinal(), so their order must follow RIFLE,
     * SHOTGUN, SMG. Reordering the enum silently swaps stats.
     */
    private static final float[] WEAPON_DAMAGE = new float[]{1.00f, 0.42f, 0.68f};
    private static final float[] WEAPON_DELAY = new float[]{1.00f, 1.28f, 0.62f};
    private static final float[] WEAPON_SPEED = new float[]{790f, 690f, 850f};
    private static final float[] WEAPON_RANGE = new float[]{780f, 560f, 650f};
    private static final int[] WEAPON_PELLETS = new int[]{1, 5, 1};
    private static final float[] WEAPON_SPREAD = new float[]{0.015f, 0.19f, 0.055f};

    private enum WeaponType { RIFLE, SHOTGUN, SMG }
    private enum PickupType { MED, COIN, SHIELD, ENERGY, RAPID, CORE, CRATE }

    private int sndHit;

    private Screen screen = Screen.MENU;
    private final Random random = new Random();
    private boolean matchFinished = false;
    private boolean playerEngaged = false;
    private float pulse = 0f;
    private int difficultyIndex = 1;

    private BossEnemy finalBoss;
    private Player player;
    private final List<Bot> bots = new ArrayList<>();
    private final List<Bullet> bullets = new ArrayList<>();

    private float zoneX = 1200f;
    private float zoneY = 800f;
    private float zoneRadius = 980f;
    private float zoneStartRadius = 980f;
    private float zoneEndRadius = 255f;
    private float zoneDuration = 105f;
    private float matchTime = 0f;
    private float botAggroDelay = 0f;
    private int kills = 0;

    private int bestCombo = 0;
    private int combo = 0;
    private float comboTimer = 0f;

    private float crateTimer = 0f;
    private float botSpawnTimer = 0f;
    private float assistSpawnPauseTimer = 0f;
    private float emergencyLootTimer = 0f;
    private float enemyShotStaggerTimer = 0f;
    private float lastKillTime = 0f;
    private float centerMessageTime = 0f;
    private int botsSpawned = 0;
    private int targetBotsThisMatch = 0;

    private float joyDx = 0f;
    private float joyDy = 0f;
    private boolean fireHeld = false;

    private static class CircleEntity {
        float x;
        float y;
        float radius;
        CircleEntity(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    private static class Bot extends CircleEntity {
        float hp;
        float maxHp;
        float speed;
        float damage;
        float fireDelay;
        float fireTimer;
        int kind;
        float facingDeg;
        float preferredRange;
        float strafe = 1f;
        float brainTimer = 1f;
        float spawnAge = 0f;
        float firstShotDelay = 0f;
        float aimError;

        Bot(float x, float y) {
            super(x, y);
        }
    }

    private static class Bullet {
        float x;
        float y;
        float vx;
        float vy;
        float ttl;
        float damage;
        float radius;
        float speed;
        boolean fromPlayer;
        int color;
        Bot target;
        float homing;
    }

    private static class BossEnemy extends CircleEntity {
        String name;
        float facingDeg;
        float hp;
        float maxHp;
        float speed;
        float preferredRange;
        float fireTimer;
        float fireDelay;
        float grenadeTimer;
        float grenadeDelay;
        float damage;
        float specialTimer;
        float specialDelay;
        boolean finalBoss;

        BossEnemy(String name, float x, float y, boolean finalBoss) {
            super(x, y);
            this.name = name;
            this.finalBoss = finalBoss;
        }
    }

    /**
     * Outside PLAYING, or with no player, only pulse and particles advance, so every match timer
     * freezes while paused or in menus.
     */
    private void update(float dt) {
        pulse += dt;
        if (screen != Screen.PLAYING || player == null) {
            updateParticles(dt);
            return;
        }

        matchTime += dt;
        crateTimer += dt;
        updatePlayerStatusFeedback(dt);
        if (centerMessageTime > 0f) centerMessageTime = Math.max(0f, centerMessageTime - dt);
        if (assistSpawnPauseTimer > 0f) assistSpawnPauseTimer -= dt;
        if (emergencyLootTimer > 0f) emergencyLootTimer -= dt;
        if (enemyShotStaggerTimer > 0f) enemyShotStaggerTimer -= dt;

        // Once the player has engaged and 20 s have passed, any longer remaining aggro delay is
        // cut to 1.5 s.
        if (playerEngaged && matchTime > 20f && botAggroDelay > 1.5f) {
            botAggroDelay = 1.5f;
        }

        if (botAggroDelay > 0f) botAggroDelay -= dt;

        // The radius is recomputed from matchTime every frame rather than shrunk incrementally, so
        // it cannot drift.
        zoneRadius = currentZoneRadius();

        if (comboTimer > 0f) {
            comboTimer -= dt;
            if (comboTimer <= 0f) combo = 0;
        }

        updateDifficultyDirector(dt);
        updatePlayer(dt);
        updateBots(dt);
        updateBullets(dt);
        updateObjectives(dt);
        updateBosses(dt);
        updateAreaAttacks(dt);
        updateExtraction(dt);
        updatePickups(dt);
        updateParticles(dt);

        // A crate drops every 18 s at a random point inside 180..2220 by 180..1420.
        if (crateTimer > 18f) {
            crateTimer = 0f;
            spawnPickup(PickupType.CRATE, randomRange(180f, 2220f), randomRange(180f, 1420f));
            addText("SUMINISTROS", player.x, player.y - 85f, ORANGE, 20f, 1.1f);
        }

        // Outside the safe zone the gas hurts once the shrinking has started.
        if (matchTime > 28f && distance(player.x, player.y, zoneX, zoneY) > zoneRadius) {
            applyDamageToPlayer(zoneDamagePerSecond() * dt, "Gas");
        }
    }

    /**
     * The help check runs before any spawn gate, so a struggling player gets a spawn pause of at
     * least 8 s. Emergency loot comes at most once per 18 s.
     */
    private void updateDifficultyDirector(float dt) {
        if (matchFinished || player == null) return;

        if (playerNeedsEarlyHelp()) {
            assistSpawnPauseTimer = Math.max(assistSpawnPauseTimer, 8.0f);
            if (emergencyLootTimer <= 0f) {
                emergencyLootTimer = 18.0f;
                spawnSupportPickupNearPlayer();
            }
        }

        if (botsSpawned >= targetBotsThisMatch) return;
        if (assistSpawnPauseTimer > 0f) return;
        if (bots.size() >= maxActiveBotsForPhase()) return;

        int nearby = botsNearPlayer(560f);
        int localCap = matchTime < 60f ? 2 : 3;
        // Holding the timer at 3.5 s or more means a crowded player gets a breather after the
        // crowd thins, not an instant spawn.
        if (nearby >= localCap) {
            botSpawnTimer = Math.max(botSpawnTimer, 3.5f);
            return;
        }

        botSpawnTimer -= dt;
        if (botSpawnTimer > 0f) return;

        // botsSpawned only counts successful spawns. A failed attempt retries after 2 s without
        // using up the match quota.
        if (spawnBot(botsSpawned)) {
            botsSpawned++;
            botSpawnTimer = nextSpawnInterval();
        } else {
            botSpawnTimer = 2.0f;
        }
    }

    private int difficultyPhase() {
        if (matchTime < 20f) return 0;
        if (matchTime < 60f) return 1;
        if (matchTime < 120f) return 2;
        return 3;
    }

    private int maxActiveBotsForPhase() {
        // While the boss lives, the cap ignores the phase: 3 bots on the hardest difficulty,
        // otherwise 2.
        if (finalBoss != null && finalBoss.hp > 0f) return difficultyIndex == 2 ? 3 : 2;
        int base;
        switch (difficultyPhase()) {
            case 0: base = 2; break;
            case 1: base = 3; break;
            case 2: base = 5; break;
            default: base = 7; break;
        }
        // For example, phase 3 on hard gives 7 + 1 = 8, and phase 0 on easy gives 2 - 1 = 1. The
        // clamp keeps the result within 1..8.
        return clampInt(base + DIFF_MAX_BOT_DELTA[difficultyIndex], 1, 8);
    }

    private float nextSpawnInterval() {
        float base;
        switch (difficultyPhase()) {
            case 0: base = randomRange(8.0f, 12.0f); break;
            case 1: base = randomRange(8.0f, 12.0f); break;
            case 2: base = randomRange(6.0f, 9.0f); break;
            default: base = randomRange(4.8f, 7.2f); break;
        }

        // Modifiers stack. For example, in phase 2 a roll of 8.0 with the player doing well on
        // hard gives 8.0 * 0.82 * 0.84 ≈ 5.5 s.
        if (playerDoingWell()) base *= 0.82f;
        if (playerNeedsEarlyHelp() || noKillPressureRelief()) base *= 1.35f;
        return base * DIFF_SPAWN_INTERVAL[difficultyIndex];
    }

    /**
     * Shrinking starts at 28 s, matching the gas start in update(), and reaches zoneEndRadius
     * after zoneDuration. Past 120 s it adds 0.0012 per second. At 120 s, p = 92 / 105 ≈ 0.876, so
     * the radius is about 980 - 725 * 0.876 ≈ 345.
     */
    private float currentZoneRadius() {
        float t = Math.max(0f, matchTime - 28f);
        float p = clamp01(t / zoneDuration);
        if (matchTime > 120f) {
            p = clamp01(p + (matchTime - 120f) * 0.0012f);
        }
        return lerp(zoneStartRadius, zoneEndRadius, p);
    }

    private float zoneDamagePerSecond() {
        float base;
        if (matchTime < 60f) {
            base = 3.2f;
        } else if (matchTime < 120f) {
            base = 6.2f;
        } else {
            // After 120 s the rate rises 0.045 per second and hits the cap of 16 at about 271 s,
            // before the difficulty factor is applied.
            base = Math.min(16f, 9.2f + (matchTime - 120f) * 0.045f);
        }
        return base * DIFF_GAS_DAMAGE[difficultyIndex];
    }

    private boolean playerNeedsEarlyHelp() {
        if (player == null || matchTime >= 60f) return false;
        // Applies only before 60 s, when health is below 35 %.
        return player.hp / player.maxHp < 0.35f;
    }

    private boolean noKillPressureRelief() {
        // True only between 45 s and 95 s, and only when no kill has happened in the last 45 s.
        return matchTime > 45f && matchTime - lastKillTime > 45f && matchTime < 95f;
    }

    private boolean playerDoingWell() {
        // && binds tighter than ||, so this reads (kills >= 4 before 90 s) or combo >= 3 or
        // bestCombo >= 4.
        return kills >= 4 && matchTime < 90f || combo >= 3 || bestCombo >= 4;
    }

    private int botsNearPlayer(float range) {
        if (player == null) return 0;
        int count = 0;
        for (Bot bot : bots) {
            if (distance(bot.x, bot.y, player.x, player.y) < range) count++;
        }
        return count;
    }

    private float enemyAggressionMultiplier() {
        float base;
        switch (difficultyPhase()) {
            case 0: base = 0.72f; break;
            case 1: base = 0.84f; break;
            case 2: base = 1.00f; break;
            default: base = 1.12f; break;
        }
        if (playerNeedsEarlyHelp()) base *= 0.72f;
        if (noKillPressureRelief()) base *= 0.82f;
        if (playerDoingWell()) base *= 1.08f;
        return clamp(base, 0.58f, 1.22f);
    }

    private float enemyDamageMultiplier() {
        float base;
        switch (difficultyPhase()) {
            case 0: base = 0.52f; break;
            case 1: base = 0.68f; break;
            case 2: base = 0.86f; break;
            default: base = 1.00f; break;
        }
        if (playerNeedsEarlyHelp()) base *= 0.72f;
        if (noKillPressureRelief()) base *= 0.86f;
        if (playerDoingWell()) base *= 1.08f;
        return clamp(base * DIFF_ENEMY_DAMAGE[difficultyIndex], 0.34f, 1.38f);
    }

    private float enemyFireDelayMultiplier() {
        float base;
        switch (difficultyPhase()) {
            case 0: base = 1.48f; break;
            case 1: base = 1.24f; break;
            case 2: base = 1.02f; break;
            default: base = 0.90f; break;
        }
        if (playerNeedsEarlyHelp()) base *= 1.35f;
        if (noKillPressureRelief()) base *= 1.18f;
        if (playerDoingWell()) base *= 0.90f;
        return clamp(base, 0.82f, 1.90f);
    }

    private float enemyAimError(Bot bot) {
        float base;
        switch (difficultyPhase()) {
            case 0: base = 125f; break;
            case 1: base = 92f; break;
            case 2: base = 58f; break;
            default: base = 38f; break;
        }
        if (playerNeedsEarlyHelp()) base += 45f;
        if (noKillPressureRelief()) base += 28f;
        if (playerDoingWell()) base *= 0.82f;
        // The per-bot aimError is added before the difficulty factor. The 18-unit floor keeps even
        // the hardest setting from aiming perfectly.
        return Math.max(18f, (bot.aimError + base) * DIFF_AIM_ERROR[difficultyIndex]);
    }

    private float enemyBulletSpeed() {
        switch (difficultyPhase()) {
            case 0: return 535f;
            case 1: return 575f;
            case 2: return 620f;
            default: return 660f;
        }
    }

    private void updatePlayer(float dt) {
        if (player.abilityCd > 0f) player.abilityCd -= dt;
        if (player.rapidTime > 0f) player.rapidTime -= dt;
        if (player.invuln > 0f) player.invuln -= dt;
        if (player.recoilTime > 0f) player.recoilTime -= dt;

        float speed = player.speed * (player.rapidTime > 0f ? 1.18f : 1f);
        float nx = joyDx;
        float ny = joyDy;
        // The stick is normalized only when longer than 1, so a partial push moves the player
        // slower. Facing changes only while the stick is moved.
        if (nx != 0f || ny != 0f) {
            float len = (float) Math.sqrt(nx * nx + ny * ny);
            if (len > 1f) {
                nx /= len;
                ny /= len;
            }
            player.facingDeg = (float) Math.toDegrees(Math.atan2(ny, nx));
        }

        moveCircle(player, nx * speed * dt, ny * speed * dt);

        player.fireTimer -= dt;
        CircleEntity target = nearestHostile(player.x, player.y, 820f);
        // Auto-fire waits for the aggro delay. Holding fire bypasses it and also shortens the
        // delay.
        boolean shouldFire = target != null && (botAggroDelay <= 0f || fireHeld);
        if (shouldFire && player.fireTimer <= 0f) {
            // Factors multiply. With the rifle, fire held and rapid active, the delay is fireDelay
            // * 1.00 * 0.72 * 0.58 ≈ 0.42 * fireDelay.
            float rate = player.fireDelay * WEAPON_DELAY[player.weapon.ordinal()];
            if (fireHeld) rate *= 0.72f;
            if (player.rapidTime > 0f) rate *= 0.58f;
            player.fireTimer = rate;
            firePlayerWeapon(target);
            // Set after firing, so when a shot goes out the player faces the target, not the
            // movement direction.
            player.facingDeg = (float) Math.toDegrees(Math.atan2(target.y - player.y, target.x - player.x));
        }
    }

    private void firePlayerWeapon(CircleEntity target) {
        if (target == null || player == null) return;
        int wi = player.weapon.ordinal();
        int pellets = WEAPON_PELLETS[wi];
        float baseAngle = (float) Math.atan2(target.y - player.y, target.x - player.x);
        float spread = WEAPON_SPREAD[wi];
        float range = WEAPON_RANGE[wi];
        // The muzzle sits 12 units beyond the player's edge so shots start outside the player.
        float sx = player.x + (float) Math.cos(baseAngle) * (player.radius + 12f);
        float sy = player.y + (float) Math.sin(baseAngle) * (player.radius + 12f);
        int color = weaponColor();

        // For the shotgun (5 pellets, spread 0.19), the offsets run from -0.38 to +0.38 rad in
        // 0.19 steps, each with ±0.025 jitter.
        for (int i = 0; i < pellets; i++) {
            // Multi-pellet weapons fan out evenly around the aim angle.
            float offset = pellets == 1 ? randomRange(-spread, spread) : (i - (pellets - 1) * 0.5f) * spread + randomRange(-0.025f, 0.025f);
            float a = baseAngle + offset;
            float tx = sx + (float) Math.cos(a) * range;
            float ty = sy + (float) Math.sin(a) * range;
            // Shotgun pellets and shots at non-Bot targets such as bosses get no homing target.
            Bot bulletTarget = (player.weapon != WeaponType.SHOTGUN && target instanceof Bot) ? (Bot) target : null;
            shootAt(tx, ty, true, sx, sy, WEAPON_SPEED[wi], player.damage * WEAPON_DAMAGE[wi], color, bulletTarget, player.weapon == WeaponType.RIFLE ? 2.7f : 1.4f);
        }

        player.recoilTime = 0.09f;
        burst(sx, sy, color, player.weapon == WeaponType.SHOTGUN ? 7 : 3, player.weapon == WeaponType.SMG ? 34f : 48f);
    }

    private void updateBots(float dt) {
        // The loop walks a snapshot of bots. The contains check skips any bot already removed from
        // the live list earlier in this pass.
        for (Bot bot : new ArrayList<>(bots)) {
            if (!bots.contains(bot)) continue;
            bot.spawnAge += dt;
            bot.fireTimer -= dt;
            bot.brainTimer -= dt;
            if (bot.brainTimer <= 0f) {
                bot.brainTimer = randomRange(1.0f, 2.2f);
                bot.strafe = random.nextBoolean() ? 1f : -1f;
            }

            float dx = player.x - bot.x;
            float dy = player.y - bot.y;
            // The 0.001 keeps the division finite when a bot sits exactly on the player.
            float dist = (float) Math.sqrt(dx * dx + dy * dy) + 0.001f;
            float ux = dx / dist;
            float uy = dy / dist;
            bot.facingDeg = (float) Math.toDegrees(Math.atan2(uy, ux));

            float aggression = enemyAggressionMultiplier();
            // A bot closes in beyond preferredRange and backs off at 0.45 strength inside it.
            // Aggression scales this before normalization, which shifts the mix between
            // approaching and strafing.
            float desire = dist > bot.preferredRange ? 1f : -0.45f;
            desire *= aggression;
            float strafeWeight = 0.32f + difficultyPhase() * 0.06f;
            // (-uy, ux) is perpendicular to the player direction. strafe picks the side, and the
            // weight grows from 0.32 in phase 0 to 0.50 in phase 3.
            float mx = ux * desire + (-uy * bot.strafe) * strafeWeight;
            float my = uy * desire + (bot.strafe * ux) * strafeWeight;
            float ml = (float) Math.sqrt(mx * mx + my * my);
            // Near-zero vectors are left as they are instead of being divided by a tiny length.
            if (ml > 0.01f) {
                mx /= ml;
                my /= ml;
            }

            // Near the zone edge bots head straight back toward the center.
            if (distance(bot.x, bot.y, zoneX, zoneY) > zoneRadius - 90f) {
                float zx = zoneX - bot.x;
                float zy = zoneY - bot.y;
                float zl = (float) Math.sqrt(zx * zx + zy * zy) + 0.001f;
                mx = zx / zl;
                my = zy / zl;
            }

            moveCircle(bot, mx * bot.speed * aggression * dt, my * bot.speed * aggression * dt);

            // enemyShotStaggerTimer is shared, so across all bots at most one shot goes out per
            // 0.18–0.42 s window.
            if (botAggroDelay <= 0f
                    && bot.spawnAge >= bot.firstShotDelay
                    && enemyShotStaggerTimer <= 0f
                    && dist < 710f
                    && bot.fireTimer <= 0f
                    && hasLineOfSight(bot.x, bot.y, player.x, player.y)) {
                float aim = enemyAimError(bot);
                float tx = player.x + randomRange(-aim, aim);
                float ty = player.y + randomRange(-aim, aim);
                bot.fireTimer = bot.fireDelay * enemyFireDelayMultiplier() + randomRange(0.06f, 0.32f);
                enemyShotStaggerTimer = randomRange(0.18f, 0.42f);
                shootAt(tx, ty, false, bot.x, bot.y, enemyBulletSpeed(), bot.damage * enemyDamageMultiplier(), bot.kind == 0 ? RED : bot.kind == 1 ? ORANGE : CYAN, null, 0f);
            }
        }
    }

    private void updateBullets(float dt) {
        Iterator<Bullet> it = bullets.iterator();
        while (it.hasNext()) {
            Bullet b = it.next();
            b.ttl -= dt;

            // Homing steers only while the target is alive. It blends velocity toward the target
            // at homing * dt per frame, capped at a full snap. At 60 fps the rifle's 2.7 gives
            // about 4.5 % per frame.
            if (b.target != null && b.target.hp > 0f) {
                float dx = b.target.x - b.x;
                float dy = b.target.y - b.y;
                float d = (float) Math.sqrt(dx * dx + dy * dy) + 0.001f;
                float desiredVx = (dx / d) * b.speed;
                float desiredVy = (dy / d) * b.speed;
                b.vx = lerp(b.vx, desiredVx, Math.min(1f, b.homing * dt));
                b.vy = lerp(b.vy, desiredVy, Math.min(1f, b.homing * dt));
            }

            b.x += b.vx * dt;
            b.y += b.vy * dt;

            // Bullets die on expiry, when more than 80 units past the 0..2400 by 0..1600 bounds,
            // or on obstacle contact.
            if (b.ttl <= 0f || b.x < -80 || b.y < -80 || b.x > 2480f || b.y > 1680f || collidesObstacle(b.x, b.y, b.radius)) {
                burst(b.x, b.y, b.color, 4, 22f);
                it.remove();
                continue;
            }

            if (b.fromPlayer) {
                Bot hit = null;
                // Only the first overlapping bot takes the hit. Bosses are checked only when no
                // bot was hit.
                for (Bot bot : new ArrayList<>(bots)) {
                    if (distance(b.x, b.y, bot.x, bot.y) < b.radius + bot.radius) {
                        hit = bot;
                        break;
                    }
                }
                if (hit != null) {
                    hit.hp -= b.damage;
                    addText("-" + (int) b.damage, hit.x, hit.y - 45f, ORANGE, 18f, 0.6f);
                    burst(hit.x, hit.y, b.color, 8, 42f);
                    play(sndHit, 0.17f);
                    // The bullet is removed before killBot runs, so it is gone whatever the kill
                    // does.
                    it.remove();
                    if (hit.hp <= 0f) {
                        killBot(hit);
                    }
                } else {
                    BossEnemy bossHit = hitBossAt(b.x, b.y, b.radius);
                    if (bossHit != null) {
                        damageBoss(bossHit, b.damage, b.color);
                        it.remove();
                    }
                }
            } else if (distance(b.x, b.y, player.x, player.y) < b.radius + player.radius) {
                applyDamageToPlayer(b.damage, "Bala");
                burst(player.x, player.y, b.color, 9, 48f);
                it.remove();
            }
        }
    }

    private enum Screen { MENU, HEROES, ARMORY, TUTORIAL, PLAYING, PAUSED, END }
}

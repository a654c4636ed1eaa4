package com.prirevik.zonacero;
import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class GameView extends View {
    private static final int CYAN = Color.rgb(132, 164, 154);
    private static final int ORANGE = Color.rgb(224, 143, 63);
    private static final int RED = Color.rgb(201, 57, 48);

    private static final float[] DIFF_PLAYER_SHIELD = {58f, 32f, 14f};
    private static final int[] DIFF_TOTAL_BOT_DELTA = {-3, 0, 3};
    private static final float[] DIFF_GAS_DURATION = {1.18f, 1.00f, 0.88f};

    private BossEnemy finalBoss;
    private BossEnemy miniBoss;
    private Player player;
    private int sndHit;

    private final Random random = new Random();

    private Screen screen = Screen.MENU;
    private boolean matchFinished = false;
    private boolean playerEngaged = false;

    private float displayHealth = 0f;
    private float displayShield = 0f;
    private float damageFlash = 0f;
    private float playerDamageCooldown = 0f;
    private float lastDamageAmount = 0f;
    private float lastShieldDamage = 0f;
    private float lastHealthDamage = 0f;
    private float lastDamageTime = -999f;
    private float lastDamageTextTime = -999f;
    private float recentDamageDps = 0f;
    private String lastDamageSource = "ninguno";

    private final float[] heroHp = {105f, 135f, 90f, 100f, 95f};
    private final float[] heroSpeed = {245f, 205f, 285f, 230f, 255f};
    private final float[] heroDamage = {22f, 20f, 19f, 18f, 21f};
    private final float[] heroFire = {0.36f, 0.44f, 0.32f, 0.27f, 0.38f};
    private final float[] heroAbility = {7.5f, 10f, 8.5f, 11f, 9.5f};

    private int selectedHero = 0;
    private int wins = 0;
    private int matches = 0;
    private int upLife = 0;
    private int upPower = 0;
    private int difficultyIndex = 1;

    private final List<Bot> bots = new ArrayList<>();
    private final List<Bullet> bullets = new ArrayList<>();
    private final List<Pickup> pickups = new ArrayList<>();
    private final List<Pickup> pendingPickups = new ArrayList<>();
    private final List<Obstacle> obstacles = new ArrayList<>();
    private final List<Particle> particles = new ArrayList<>();
    private final List<FloatingText> floatingTexts = new ArrayList<>();
    private final List<DataCore> dataCores = new ArrayList<>();
    private final List<AreaAttack> areaAttacks = new ArrayList<>();

    private float zoneX = 1200f;
    private float zoneY = 800f;
    private float zoneRadius = 980f;
    private float zoneStartRadius = 980f;
    private float zoneEndRadius = 255f;
    private float zoneDuration = 105f;

    private float matchTime = 0f;
    private float botAggroDelay = 0f;
    private int kills = 0;
    private int matchCoins = 0;
    private int matchXp = 0;
    private int bestCombo = 0;
    private int combo = 0;
    private float crateTimer = 0f;
    private float botSpawnTimer = 0f;
    private float assistSpawnPauseTimer = 0f;
    private float emergencyLootTimer = 0f;
    private float enemyShotStaggerTimer = 0f;
    private float lastKillTime = 0f;
    private int dataCoresCollected = 0;
    private float extractionX = 0f;
    private float extractionY = 0f;
    private boolean extractionActive = false;
    private boolean extractionUnlocked = false;
    private boolean finalBossSpawned = false;
    private boolean finalBossDefeated = false;
    private float extractionProgress = 0f;
    private float centerMessageTime = 0f;
    private String centerMessage = "";
    private int botsSpawned = 0;
    private int targetBotsThisMatch = 0;
    private String defeatReason = "Fuiste derribado.";

    /**
     * Order matters: invulnerability blocks everything, gas ignores the short hit cooldown, and
     * the early cap applies before shield and health split the damage.
     */
    private void applyDamageToPlayer(float amount, String source) {
        if (player == null || matchFinished || amount <= 0f) {
            return;
        }
        if (player.invuln > 0f) {
            return;
        }

        String cleanSource = normalizeDamageSource(source);
        boolean gasDamage = "Gas".equals(cleanSource);
        if (!gasDamage && playerDamageCooldown > 0f) {
            return;
        }

        float incoming = amount;
        // Early in the match a single non-gas hit is capped
        if (!gasDamage && matchTime < 30f) {
            incoming = Math.min(incoming, 18f);
        }

        float previousHp = player.hp;
        float previousShield = player.shield;
        float damageLeft = incoming;
        if (player.shield > 0f) {
            float shieldDamage = Math.min(player.shield, damageLeft);
            player.shield = clamp(player.shield - shieldDamage, 0f, player.maxShield);
            damageLeft -= shieldDamage;
        }
        if (damageLeft > 0f) {
            player.hp = clamp(player.hp - damageLeft, 0f, player.maxHp);
        }

        // Damage taken is measured from the actual change after clamping, so a hit on an empty bar
        // records only what was really lost.
        lastShieldDamage = Math.max(0f, previousShield - player.shield);
        lastHealthDamage = Math.max(0f, previousHp - player.hp);
        float totalRealDamage = lastShieldDamage + lastHealthDamage;
        // A hit that changed nothing returns before the cooldown, flash and sound, so it cannot
        // delay the next real hit.
        if (totalRealDamage <= 0.01f) {
            return;
        }

        if (!gasDamage) {
            playerDamageCooldown = 0.055f;
        }
        damageFlash = 0.32f;
        lastDamageAmount = totalRealDamage;
        lastDamageSource = cleanSource;
        lastDamageTime = matchTime;
        recentDamageDps = Math.min(80f, recentDamageDps + totalRealDamage);
        defeatReason = deathMessageForSource(lastDamageSource);

        // Gas ticks every frame, so its text shows at most once per 0.65 s, except on the lethal
        // tick.
        boolean showText = !gasDamage || matchTime - lastDamageTextTime > 0.65f || player.hp <= 0f;
        if (showText) {
            lastDamageTextTime = matchTime;
            String text = gasDamage
                    ? "Gas: -" + (int) Math.ceil(totalRealDamage)
                    : "-" + (int) Math.ceil(totalRealDamage);
            addText(text, player.x, player.y - 92f, gasDamage ? ORANGE : RED, 21f, 0.78f);
        }
        play(sndHit, gasDamage ? 0.08f : 0.16f);
        // The matchFinished guard means finishMatch runs once even if more damage arrives in the
        // same frame.
        if (player.hp <= 0f && !matchFinished) {
            player.hp = 0f;
            displayHealth = 0f;
            finishMatch(false);
        }
    }

    private void healPlayer(float amount) {
        if (player == null || amount <= 0f || matchFinished) {
            return;
        }
        player.hp = clamp(player.hp + amount, 0f, player.maxHp);
    }

    private void restorePlayerShield(float amount) {
        if (player == null || amount <= 0f || matchFinished) {
            return;
        }
        player.shield = clamp(player.shield + amount, 0f, player.maxShield);
    }

    private void updatePlayerStatusFeedback(float dt) {
        if (player == null) {
            return;
        }
        if (damageFlash > 0f) {
            damageFlash = Math.max(0f, damageFlash - dt);
        }
        if (playerDamageCooldown > 0f) {
            playerDamageCooldown = Math.max(0f, playerDamageCooldown - dt);
        }
        // Decays toward zero at about 85% of the gap per second, and stays capped at 80 by the
        // damage path.
        recentDamageDps = lerp(recentDamageDps, 0f, Math.min(1f, dt * 0.85f));

        // Clamped every frame so outside changes to hp or shield cannot push the bars past their
        // limits.
        player.hp = clamp(player.hp, 0f, player.maxHp);
        player.shield = clamp(player.shield, 0f, player.maxShield);

        float targetHp = player.hp;
        float targetShield = player.shield;
        if (targetHp <= 0f) {
            displayHealth = 0f;
        } else {
            // Snap large drops closer before easing toward the target
            if (displayHealth - targetHp > player.maxHp * 0.22f) {
                displayHealth = targetHp + player.maxHp * 0.08f;
            }
            displayHealth += (targetHp - displayHealth) * Math.min(1f, dt * 11f);
        }

        if (targetShield <= 0f) {
            // An emptied shield bar drains a little faster and never snaps.
            displayShield += (targetShield - displayShield) * Math.min(1f, dt * 13f);
        } else {
            // The shield bar snaps only when it lags by more than 28% of maxShield.
            if (displayShield - targetShield > player.maxShield * 0.28f) {
                displayShield = targetShield + player.maxShield * 0.08f;
            }
            displayShield += (targetShield - displayShield) * Math.min(1f, dt * 11f);
        }
        displayHealth = clamp(displayHealth, 0f, player.maxHp);
        displayShield = clamp(displayShield, 0f, player.maxShield);
    }

    private String normalizeDamageSource(String source) {
        if (source == null || source.length() == 0) {
            return "Dano";
        }
        // Case-insensitive substring match with a fixed locale. "gas" is tested before "bala", so
        // a source containing both counts as Gas.
        if (source.toLowerCase(Locale.US).contains("gas")) {
            return "Gas";
        }
        if (source.toLowerCase(Locale.US).contains("bala")) {
            return "Bala";
        }
        return source;
    }

    /**
     * Reads player.maxHp, so player must be non-null when this runs.
     */
    private String deathMessageForSource(String source) {
        if ("Gas".equals(source)) {
            return "El gas te elimino. Vida 0/" + (int) player.maxHp + ".";
        }
        if ("Bala".equals(source)) {
            return "Fuiste derribado por disparos. Vida 0/" + (int) player.maxHp + ".";
        }
        return "Fuiste derribado por " + source + ". Vida 0/" + (int) player.maxHp + ".";
    }

    private void startMatch() {
        // The match counter is saved before any state resets, so a match counts as played once it
        // starts.
        matches++;
        saveProgress();
        resetControls();
        screen = Screen.PLAYING;
        matchFinished = false;
        playerEngaged = false;
        bots.clear();
        bullets.clear();
        pickups.clear();
        pendingPickups.clear();
        obstacles.clear();
        particles.clear();
        floatingTexts.clear();
        dataCores.clear();
        areaAttacks.clear();
        miniBoss = null;
        finalBoss = null;

        matchTime = 0f;
        crateTimer = 8f;
        botSpawnTimer = 8f;
        assistSpawnPauseTimer = 0f;
        emergencyLootTimer = 0f;
        enemyShotStaggerTimer = 0f;
        botsSpawned = 0;
        // Worked example: hard (delta 3) with 9 wins gives 3 + 12 + 3 + 0..2 = 18..20 bots. The
        // result is always kept within 8..21. difficultyIndex must be 0..2 for every DIFF_ array.
        targetBotsThisMatch = clampInt(DIFF_TOTAL_BOT_DELTA[difficultyIndex] + 12 + Math.min(4, wins / 3) + random.nextInt(3), 8, 21);
        lastKillTime = 0f;
        botAggroDelay = 12f;
        kills = 0;
        matchCoins = 0;
        matchXp = 0;
        combo = 0;
        bestCombo = 0;
        dataCoresCollected = 0;
        extractionX = 0f;
        extractionY = 0f;
        extractionActive = false;
        extractionUnlocked = false;
        finalBossSpawned = false;
        finalBossDefeated = false;
        extractionProgress = 0f;
        centerMessageTime = 0f;
        centerMessage = "";

        zoneStartRadius = 1080f;
        zoneEndRadius = 265f;
        // Normal gives 145 - 0.55 * wins and reaches the 110 s floor at about 64 wins. Hard starts
        // near 127.6 s and reaches the floor at 32 wins.
        zoneDuration = Math.max(110f, DIFF_GAS_DURATION[difficultyIndex] * 145f - wins * 0.55f);
        zoneRadius = zoneStartRadius;
        zoneX = 1200f + randomRange(-130f, 130f);
        zoneY = 800f + randomRange(-90f, 90f);

        player = new Player(1200f, 800f);
        player.maxHp = heroHp[selectedHero] + upLife * 6f;
        player.hp = player.maxHp;
        player.maxShield = 90f + (selectedHero == 1 ? 20f : 0f);
        // Hero 1 gets 110 max shield, but the starting shield is still the difficulty value.
        player.shield = Math.min(player.maxShield, DIFF_PLAYER_SHIELD[difficultyIndex]);
        player.speed = heroSpeed[selectedHero] * 1.08f;
        player.damage = heroDamage[selectedHero] + upPower * 2f;
        player.fireDelay = heroFire[selectedHero];
        player.abilityCdMax = heroAbility[selectedHero];
        player.abilityCd = 1.0f;
        // Twelve seconds of spawn invulnerability, during which applyDamageToPlayer ignores all
        // damage, gas included.
        player.invuln = 12f;
        player.radius = 30f;
        player.weapon = WeaponType.RIFLE;
        displayHealth = player.hp;
        displayShield = player.shield;
        damageFlash = 0f;
        playerDamageCooldown = 0f;
        lastDamageAmount = 0f;
        lastShieldDamage = 0f;
        lastHealthDamage = 0f;
        lastDamageTime = -999f;
        lastDamageTextTime = -999f;
        recentDamageDps = 0f;
        lastDamageSource = "ninguno";
        defeatReason = "Fuiste derribado.";

        // Obstacles come first, then the player is cleared from them, and only then are cores and
        // extraction placed. Those spots are checked against obstacles and measured from the
        // player's position.
        spawnObstacles();
        ensurePlayerClearAtSpawn();
        spawnDataCores();
        chooseExtractionPoint();
        for (int i = 0; i < 1; i++) {
            // botsSpawned grows only when a spawn succeeds.
            if (spawnBot(botsSpawned)) {
                botsSpawned++;
            }
        }
        // Replaces the initial 8 s timer now that the first bot exists.
        botSpawnTimer = nextSpawnInterval();
        spawnStarterLoot();
        for (int i = 0; i < 8; i++) {
            spawnPickup(PickupType.CRATE, randomRange(160f, 2240f), randomRange(160f, 1440f));
        }
        for (int i = 0; i < 12; i++) {
            spawnPickup(randomLootType(), randomRange(160f, 2240f), randomRange(160f, 1440f));
        }
        updateCamera();
        if (getParent() != null) {
            // Stops the parent view from taking over touch gestures during play.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        addText("ZONA CERO", player.x, player.y - 100f, CYAN, 28f, 1.2f);
        showCenterMessage("Recupera 3 Nucleos de Datos", CYAN, 2.3f);
    }

    private void spawnStarterLoot() {
        if (player == null) {
            return;
        }
        spawnStarterPickup(PickupType.MED, -130f, 95f);
        spawnStarterPickup(PickupType.SHIELD, 135f, 92f);
        spawnStarterPickup(PickupType.CORE, 0f, -185f);
        spawnStarterPickup(PickupType.RAPID, 0f, 215f);
        spawnStarterPickup(PickupType.CRATE, -245f, -165f);
        spawnStarterPickup(PickupType.CRATE, 250f, -155f);
    }

    private void spawnStarterPickup(PickupType type, float dx, float dy) {
        float radius = type == PickupType.CRATE ? 46f : 30f;
        float targetX = player.x + dx;
        float targetY = player.y + dy;
        // The first try is the exact offset. Later tries rotate 0.7 rad each and widen from 54 to
        // 182 units. Every spot must also be more than 90 units from the player.
        for (int i = 0; i < 10; i++) {
            double angle = Math.atan2(dy, dx) + i * 0.7;
            float ring = i == 0 ? 0f : 38f + i * 16f;
            float sx = clamp(targetX + (float) Math.cos(angle) * ring, 80f, 2320f);
            float sy = clamp(targetY + (float) Math.sin(angle) * ring, 80f, 1520f);
            if (canSpawnAt(sx, sy, radius) && distance(sx, sy, player.x, player.y) > 90f) {
                addPickup(new Pickup(type, sx, sy));
                return;
            }
        }
        spawnPickup(type, targetX, targetY);
    }

    private void spawnSupportPickupNearPlayer() {
        if (player == null) {
            return;
        }
        // Shield below 18 brings a shield pickup, otherwise a med kit, placed 150 to 230 units
        // away.
        PickupType type = player.shield < 18f ? PickupType.SHIELD : PickupType.MED;
        float angle = randomRange(0f, (float) (Math.PI * 2.0));
        float radius = randomRange(150f, 230f);
        spawnStarterPickup(type, (float) Math.cos(angle) * radius, (float) Math.sin(angle) * radius);
    }

    private void spawnDataCores() {
        dataCores.clear();
        float[][] offsets = new float[][]{
                {-390f, -70f},
                {430f, -70f},
                {0f, 430f}
        };
        for (int i = 0; i < 3; i++) {
            float tx = player.x + offsets[i][0];
            float ty = player.y + offsets[i][1];
            // Cores are added one at a time, so the spacing check in findObjectivePoint only sees
            // cores already placed.
            float[] p = safePointNear(tx, ty, 58f);
            if (distance(p[0], p[1], player.x, player.y) < 300f) {
                p = findObjectivePoint(360f, 240f);
            }
            // DATA_CORE_NAMES needs at least three entries.
            dataCores.add(new DataCore(DATA_CORE_NAMES[i], p[0], p[1]));
        }
    }

    private float[] findObjectivePoint(float minFromPlayer, float minFromCores) {
        for (int tries = 0; tries < 180; tries++) {
            float x = randomRange(170f, 2230f);
            float y = randomRange(170f, 1430f);
            if (!canSpawnAt(x, y, 42f)) {
                continue;
            }
            if (distance(x, y, player.x, player.y) < minFromPlayer) {
                continue;
            }
            boolean farFromCores = true;
            for (DataCore core : dataCores) {
                if (distance(x, y, core.x, core.y) < minFromCores) {
                    farFromCores = false;
                    break;
                }
            }
            if (farFromCores) {
                return new float[]{x, y};
            }
        }
        // After 180 failed tries the fallback point skips the obstacle and spacing checks.
        float fx = clamp(player.x + randomRange(-620f, 620f), 150f, 2250f);
        float fy = clamp(player.y + randomRange(-430f, 430f), 150f, 1450f);
        return new float[]{fx, fy};
    }

    private void chooseExtractionPoint() {
        float tx = 1880f;
        float ty = 1220f;
        float[] p = safePointNear(tx, ty, 70f);
        // Runs after spawnDataCores, so the fallback also keeps the extraction point 220 units
        // from every core.
        if (distance(p[0], p[1], player.x, player.y) < 560f) {
            p = findObjectivePoint(560f, 220f);
        }
        extractionX = p[0];
        extractionY = p[1];
    }

    private float[] safePointNear(float x, float y, float radius) {
        float sx = clamp(x, 120f, 2280f);
        float sy = clamp(y, 120f, 1480f);
        if (canSpawnAt(sx, sy, radius)) {
            return new float[]{sx, sy};
        }
        // Spiral outward in rings of six samples
        for (int i = 0; i < 36; i++) {
            float a = i * 0.17453294f;
            float r = 45f + (i / 6) * 42f;
            float px = clamp(sx + (float) Math.cos(a) * r, 120f, 2280f);
            float py = clamp(sy + (float) Math.sin(a) * r, 120f, 1480f);
            if (canSpawnAt(px, py, radius)) {
                return new float[]{px, py};
            }
        }
        // If every sample is blocked, the clamped start point is returned anyway.
        return new float[]{sx, sy};
    }

    private void activateExtraction() {
        // Safe to call repeatedly; only the first call moves the zone.
        if (extractionActive) {
            return;
        }
        extractionActive = true;
        extractionUnlocked = false;
        extractionProgress = 0f;
        zoneX = extractionX;
        zoneY = extractionY;
        // zoneDuration is compared with matchTime, so this gives at least 95 s more from now.
        zoneDuration = Math.max(zoneDuration, matchTime + 95f);
        // Keeps at least a 360-unit safe circle around the extraction point.
        zoneEndRadius = Math.max(zoneEndRadius, 360f);
        showCenterMessage("Extraccion activada. Dirigete al punto seguro.", GREEN, 2.8f);
        addText("EXTRACCION", extractionX, extractionY - 95f, GREEN, 24f, 1.4f);
    }

    private void spawnMiniBoss() {
        // Only one mini boss at a time, and none once the match has ended.
        if (miniBoss != null || matchFinished) {
            return;
        }
        float[] p = findBossSpawnPoint(false);
        miniBoss = new BossEnemy("Cazador Blindado", p[0], p[1], false);
        float healthMul = difficultyIndex == 0 ? 0.82f : difficultyIndex == 2 ? 1.15f : 1.0f;
        float speedMul = difficultyIndex == 2 ? 1.08f : 1.0f;
        float damageMul = DIFF_ENEMY_DAMAGE[difficultyIndex];
        // Easy gives 205 HP, normal 250 and hard 287.5.
        miniBoss.maxHp = 250f * healthMul;
        miniBoss.hp = miniBoss.maxHp;
        miniBoss.radius = 44f;
        miniBoss.speed = 118f * speedMul;
        miniBoss.damage = 10.5f * damageMul;
        miniBoss.fireDelay = difficultyIndex == 0 ? 2.65f : difficultyIndex == 2 ? 2.05f : 2.35f;
        miniBoss.specialDelay = 7.2f;
        // With a 99 s delay and timer, grenades are effectively disabled for this boss.
        miniBoss.grenadeDelay = 99f;
        miniBoss.preferredRange = 360f;
        miniBoss.fireTimer = 1.6f;
        miniBoss.specialTimer = 5.8f;
        miniBoss.grenadeTimer = 99f;
        showCenterMessage("Cazador Blindado en la zona", ORANGE, 2.4f);
        addText("CAZADOR", miniBoss.x, miniBoss.y - 90f, ORANGE, 24f, 1.2f);
    }


    /**
     * Player stats are set in startMatch, and hp and shield are kept within 0..maxHp and
     * 0..maxShield by the damage and heal paths.
     */
    private static class Player extends CircleEntity {
        WeaponType weapon = WeaponType.RIFLE;
        float maxHp;
        float hp;
        float maxShield;
        float shield;
        float speed;
        float damage;
        float fireDelay;
        float fireTimer;
        float abilityCd;
        float abilityCdMax;
        float invuln;
        float facingDeg;
        float recoilTime;
        float rapidTime;

        Player(float x, float y) {
            super(x, y);
        }
    }

    private enum WeaponType { RIFLE, SHOTGUN, SMG }
    private enum Screen { MENU, HEROES, ARMORY, TUTORIAL, PLAYING, PAUSED, END }
    private enum PickupType { MED, COIN, SHIELD, ENERGY, RAPID, CORE, CRATE }

    private static class Pickup {
        PickupType type;
        float x, y, radius;
        Pickup(PickupType type, float x, float y) {
            this.type = type;
            this.x = x;
            this.y = y;
            // The spawn checks use 46 for crates and 30 for other pickups, slightly more than
            // these radii.
            this.radius = type == PickupType.CRATE ? 42f : 28f;
        }
    }
}

package com.prirevik.zonacero;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.SoundPool;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The frame loop is driven by postOnAnimation, so update runs on the UI thread alongside the touch
 * and lifecycle callbacks.
 */
public class GameView extends View {
    /**
     * The map is 2400 by 1600, so its centre is 1200, 800, where the zone centre and the preview
     * player start.
     */
    private static final float MAP_W = 2400f;
    private static final float MAP_H = 1600f;
    private static final float JOYSTICK_RADIUS = 88f;
    private static final float JOYSTICK_DEAD_ZONE = 0.12f;
    private static final int MAX_PARTICLES = 220;
    private static final int MAX_FLOATING_TEXTS = 45;
    private static final int MAX_BULLETS = 90;
    private static final int MAX_PICKUPS = 85;
    private static final float PLAYER_DAMAGE_COOLDOWN = 0.055f;
    private static final float EARLY_HELP_WINDOW = 60f;
    private static final float EARLY_HELP_HEALTH = 0.35f;
    private static final float EARLY_MAX_DAMAGE_PER_HIT = 18f;
    private static final float BASE_MAX_SHIELD = 90f;
    private static final float SHIELD_HERO_BONUS = 20f;
    private static final float START_GRACE_SECONDS = 12f;
    private static final float SPAWN_SAFE_RADIUS = 360f;
    private static final float BASE_UI = 900f;
    private static final float PLAYER_VISUAL_SCALE = 3.85f;
    private static final float PLAYER_VISUAL_MIN_SIZE = 114f;
    private static final float BOT_VISUAL_SCALE = 3.45f;
    private static final float BOT_VISUAL_MIN_SIZE = 100f;
    private static final boolean DEBUG_DAMAGE = false;
    private static final float GAS_DELAY_SECONDS = 28f;
    private static final float DAMAGE_FLASH_TIME = 0.32f;
    private static final int TOTAL_BOTS_BASE = 12;
    private static final int TOTAL_BOTS_MAX = 18;
    private static final int MAX_BOTS_EARLY = 2;
    private static final int MAX_BOTS_MID = 3;
    private static final int MAX_BOTS_COMBAT = 5;
    private static final int MAX_BOTS_LATE = 7;
    private static final float MIN_BOT_SPAWN_DISTANCE_EARLY = 900f;
    private static final float MIN_BOT_SPAWN_DISTANCE_MID = 800f;
    private static final float MIN_BOT_SPAWN_DISTANCE_LATE = 720f;
    private static final float BOT_SPAWN_START_MIN = 8.0f;
    private static final float BOT_SPAWN_START_MAX = 12.0f;
    private static final float BOT_SPAWN_MID_MIN = 8.0f;
    private static final float BOT_SPAWN_MID_MAX = 12.0f;
    private static final float BOT_SPAWN_COMBAT_MIN = 6.0f;
    private static final float BOT_SPAWN_COMBAT_MAX = 9.0f;
    private static final float BOT_SPAWN_LATE_MIN = 4.8f;
    private static final float BOT_SPAWN_LATE_MAX = 7.2f;
    private static final float BOT_SPAWN_CLUSTER_DISTANCE = 240f;
    private static final int INITIAL_BOTS = 1;
    private static final int DATA_CORE_TARGET = 3;
    private static final float BOSS_TRIGGER_RADIUS = 285f;
    private static final float EXTRACTION_RADIUS = 118f;
    private static final float EXTRACTION_HOLD_SECONDS = 3.0f;
    private static final int CYAN = Color.rgb(132,164,154);
    private static final int ORANGE = Color.rgb(224,143,63);
    private static final int RED = Color.rgb(201,57,48);
    private static final int GREEN = Color.rgb(119,154,93);
    private static final int VIOLET = Color.rgb(163,129,86);
    private static final int DARK = Color.rgb(13,17,16);
    private static final int PANEL = Color.rgb(23,29,28);
    /**
     * Entries follow WeaponType order (0 RIFLE, 1 SHOTGUN, 2 SMG), as do the WEAPON_ tables below;
     * reordering the enum means reordering all of them.
     */
    private static final String[] WEAPON_NAMES = {"RIFLE", "ESCOPETA", "SUBFUSIL"};
    /**
     * DIFFICULTY_NAMES and every DIFF_ table hold one entry per difficulty, indexed by
     * difficultyIndex from 0 to 2.
     */
    private static final String[] DIFFICULTY_NAMES = {"Recluta", "Operador", "Zona Roja"};
    private static final String[] DATA_CORE_NAMES = {"Nucleo Alfa", "Nucleo Beta", "Nucleo Gamma"};
    private static final float[] DIFF_PLAYER_SHIELD = {58f, 32f, 14f};
    private static final float[] DIFF_ENEMY_DAMAGE = {0.72f, 0.88f, 1.16f};
    private static final float[] DIFF_AIM_ERROR = {1.36f, 1.12f, 0.80f};
    private static final float[] DIFF_SPAWN_INTERVAL = {1.32f, 1.08f, 0.84f};
    private static final int[] DIFF_MAX_BOT_DELTA = {-1, 0, 1};
    private static final int[] DIFF_TOTAL_BOT_DELTA = {-3, 0, 3};
    private static final float[] DIFF_GAS_DURATION = {1.18f, 1.0f, 0.88f};
    private static final float[] DIFF_GAS_DAMAGE = {0.78f, 1.0f, 1.20f};
    private static final float[] DIFF_BOSS_HP = {0.75f, 1.0f, 1.30f};
    private static final float[] DIFF_BOSS_DAMAGE = {0.78f, 1.0f, 1.22f};
    private static final float[] DIFF_REWARD = {0.85f, 1.0f, 1.35f};
    private static final float[] WEAPON_DAMAGE = {1.00f, 0.42f, 0.68f};
    private static final float[] WEAPON_DELAY = {1.00f, 1.28f, 0.62f};
    private static final float[] WEAPON_SPEED = {790f, 690f, 850f};
    private static final float[] WEAPON_RANGE = {780f, 560f, 650f};
    private static final int[] WEAPON_PELLETS = {1, 5, 1};
    private static final float[] WEAPON_SPREAD = {0.015f, 0.19f, 0.055f};

    private static class Player extends CircleEntity {
        float hp;
        float maxHp;
        float shield;
        float maxShield;
        float speed;
        float damage;
        float fireDelay;
        float fireTimer;
        float invuln;
        float abilityCd;
        float abilityCdMax;
        float facingDeg;
        float recoilTime;
        WeaponType weapon = WeaponType.RIFLE;
        float rapidTime;

        Player(float x, float y) {
            super(x, y);
        }
    }

    /**
     * Declaration order must match WEAPON_NAMES and the WEAPON_ tables.
     */
    private enum WeaponType { RIFLE, SHOTGUN, SMG }

    private enum Screen { MENU, HEROES, ARMORY, TUTORIAL, PLAYING, PAUSED, END }

    private static class Bot extends CircleEntity {
        float hp;
        float maxHp;
        float speed;
        float damage;
        int kind;
        float fireDelay;
        float fireTimer;
        float brainTimer = 1f;
        float strafe = 1f;
        float facingDeg;
        float aimError;
        float preferredRange;
        float firstShotDelay;
        float spawnAge;

        Bot(float x, float y) {
            super(x, y);
        }
    }

    private static class BossEnemy extends CircleEntity {
        String name;
        boolean finalBoss;
        float hp, maxHp;
        float speed;
        float damage;
        float fireDelay;
        float fireTimer;
        float specialTimer;
        float specialDelay;
        float grenadeTimer;
        float grenadeDelay;
        float preferredRange;
        float facingDeg;
        BossEnemy(String name, float x, float y, boolean finalBoss) { super(x, y); this.name = name; this.finalBoss = finalBoss; }
    }

    private static class AreaAttack {
        float x, y, radius, warning, timer, damage;
        boolean triggered;
        String source;
        /**
         * timer starts equal to warning, so a new attack has its full warning time left and
         * triggered starts false.
         */
        AreaAttack(float x, float y, float radius, float warning, float damage, String source) { this.x = x; this.y = y; this.radius = radius; this.warning = warning; this.timer = warning; this.damage = damage; this.source = source; }
    }

    private static class DataCore {
        String name; float x,y; boolean collected; float radius = 52f;
        DataCore(String name,float x,float y){this.name=name;this.x=x;this.y=y;}
    }

    private static class Bullet {
        float x, y, vx, vy, radius;
        float damage;
        float ttl;
        boolean fromPlayer;
        int color;
        Bot target;
        float homing;
        float speed;
    }

    private static class Pickup {
        PickupType type;
        float x;
        float y;
        float radius;

        Pickup(PickupType type, float x, float y) {
            this.type = type;
            this.x = x;
            this.y = y;
            // Crates get a 42 radius; every other pickup type gets 28.
            this.radius = type == PickupType.CRATE ? 42f : 28f;
        }
    }

    private static class Particle {
        float x, y, vx, vy, life, maxLife, size;
        int color;
        Particle(float x, float y, float vx, float vy, int color, float life, float size) {
            this.x = x; this.y = y; this.vx = vx; this.vy = vy; this.color = color;
            // maxLife keeps the starting life even as life changes.
            this.life = life; this.maxLife = life; this.size = size;
        }
    }

    private static class Obstacle {
        RectF rect;
        int kind;
        /**
         * The one-argument form uses kind 0.
         */
        Obstacle(RectF rect) { this(rect, 0); }
        Obstacle(RectF rect, int kind) { this.rect = rect; this.kind = kind; }
    }

    private static class FloatingText {
        String text; float x, y, life, maxLife, size; int color;
        FloatingText(String text, float x, float y, int color, float size, float life) {
            this.text = text; this.x = x; this.y = y; this.color = color; this.size = size; this.life = life; this.maxLife = life;
        }
    }

    private final Context context;
    private final Random random = new Random();
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF tempRect = new RectF();
    private final RectF tempRect2 = new RectF();
    private final Path tempPath = new Path();
    private final Matrix tempMatrix = new Matrix();
    private final SharedPreferences prefs;
    private Screen screen = Screen.MENU;
    private boolean endVictory = false;
    private boolean loopRunning = false;
    private boolean matchFinished = false;
    private boolean playerEngaged = false;
    private boolean pickupsIterating = false;
    private long lastFrameNs = 0L;
    private long lastShotSoundNs = 0L;
    private long lastHitSoundNs = 0L;
    private long lastPickupSoundNs = 0L;
    private float ui = 1f;
    private float menuButtonHeight = 72f;
    private float menuButtonTextSize = 22f;
    private float menuTitleSize = 42f;
    private float menuSubtitleSize = 20f;
    private float infoPanelTitleSize = 38f;
    private float infoPanelBodySize = 20f;
    private float infoPanelCaptionSize = 17f;
    private float difficultyButtonHeight = 54f;
    private float difficultyTextSize = 15f;
    private float resultTitleSize = 48f;
    private float resultBodySize = 21f;
    private float resultButtonTextSize = 22f;
    private float resultButtonWidth = 290f;
    private float resultButtonHeight = 68f;
    private int sw = 1;
    private int sh = 1;
    private float pulse = 0f;
    private float displayHealth = 0f;
    private float displayShield = 0f;
    private float damageFlash = 0f;
    private float playerDamageCooldown = 0f;
    private float lastDamageAmount = 0f;
    private float lastShieldDamage = 0f;
    private float lastHealthDamage = 0f;
    /**
     * -999 puts the last damage far before the match clock's start at 0.
     */
    private float lastDamageTime = -999f;
    private float lastDamageTextTime = -999f;
    private float recentDamageDps = 0f;
    private String lastDamageSource = "ninguno";

    private boolean sfxOn = true;

    // Roster: 5 héroes.
    private final String[] heroNames = {"Mara Vega","Dante Rook","Lia Torres","Iker Vale","Nox Reyes"};
    private final String[] heroRoles = {"Exploradora urbana","Blindado de brecha","Tiradora móvil","Ingeniero de drones","Rastreador nocturno"};
    private final String[] heroAbilities = {"EVASIÓN TÁCTICA: se reposiciona rápido y corta la línea enemiga.","PLACAS DE CHOQUE: gana blindaje y empuja rivales cercanos.","ADRENALINA: aumenta velocidad y cadencia durante unos segundos.","DRON AGUIJÓN: libera microproyectiles de apoyo alrededor.","SANGRE FRÍA: drena vida de enemigos cercanos para sobrevivir."};
    /**
     * The hero tables run parallel to heroNames, five entries each; the first hero costs 0.
     */
    private final int[] heroCosts = {0,220,360,540,760};
    private final float[] heroHp = {105f,135f,90f,100f,95f};
    private final float[] heroSpeed = {245f,205f,285f,230f,255f};
    private final float[] heroDamage = {22f,20f,19f,18f,21f};
    private final float[] heroFire = {0.36f,0.44f,0.32f,0.27f,0.38f};
    private final float[] heroAbility = {7.5f,10f,8.5f,11f,9.5f};
    /**
     * Sized to the five heroes, so it must grow with the roster.
     */
    private final boolean[] unlocked = new boolean[5];

    // Progreso.
    private int selectedHero = 0;
    private int coins = 0;
    private int xp = 0;
    private int wins = 0;
    private int matches = 0;
    private int upLife = 0;
    private int upPower = 0;
    private int upMagnet = 0;
    private int upLuck = 0;
    /**
     * Defaults to 1, Operador.
     */
    private int difficultyIndex = 1;

    // Botones de menú.
    private final RectF btnPlay = new RectF();
    private final RectF btnHeroes = new RectF();
    private final RectF btnArmory = new RectF();
    private final RectF btnTutorial = new RectF();
    private final RectF btnBack = new RectF();
    private final RectF btnReplay = new RectF();
    private final RectF btnEndMenu = new RectF();
    private final RectF btnResume = new RectF();
    private final RectF btnPauseMenu = new RectF();
    private final RectF btnUpgradeLife = new RectF();
    private final RectF btnUpgradePower = new RectF();
    private final RectF btnUpgradeMagnet = new RectF();
    private final RectF btnUpgradeLuck = new RectF();
    /**
     * One button per difficulty, in DIFFICULTY_NAMES order.
     */
    private final RectF[] difficultyButtons = {new RectF(), new RectF(), new RectF()};
    private final List<RectF> heroCards = new ArrayList<>();

    // Entidades.
    private final List<Bot> bots = new ArrayList<>();
    private BossEnemy miniBoss;
    private BossEnemy finalBoss;
    private final List<Bullet> bullets = new ArrayList<>();
    private final List<Pickup> pickups = new ArrayList<>();
    private final List<Pickup> pendingPickups = new ArrayList<>();
    private final List<Obstacle> obstacles = new ArrayList<>();
    private final List<Particle> particles = new ArrayList<>();
    private final List<FloatingText> floatingTexts = new ArrayList<>();
    private final List<DataCore> dataCores = new ArrayList<>();
    private final List<AreaAttack> areaAttacks = new ArrayList<>();

    private Player player;
    private float camX = 0f, camY = 0f;
    /**
     * The zone starts at the map centre; the start and end radii are 980 and 255, with a duration
     * of 105 seconds.
     */
    private float zoneX = 1200f, zoneY = 800f, zoneRadius = 980f, zoneStartRadius = 980f, zoneEndRadius = 255f, zoneDuration = 105f;
    private float matchTime = 0f;
    private float botAggroDelay = 0f;
    private int kills = 0;
    private int matchCoins = 0;
    private int matchXp = 0;
    private int bestCombo = 0, combo = 0;
    private float comboTimer = 0f;
    private float crateTimer = 0f;
    private float botSpawnTimer = 0f;
    private float assistSpawnPauseTimer = 0f;
    private float emergencyLootTimer = 0f;
    private float enemyShotStaggerTimer = 0f;
    private float lastKillTime = 0f;
    private int dataCoresCollected = 0;
    private float extractionX = 0f, extractionY = 0f;
    private boolean extractionActive = false;
    private boolean extractionUnlocked = false;
    private boolean finalBossSpawned = false;
    private boolean finalBossDefeated = false;
    private float extractionProgress = 0f;
    private float centerMessageTime = 0f;
    private String centerMessage = "";
    private int centerMessageColor = ORANGE;
    private int botsSpawned = 0;
    private int targetBotsThisMatch = 0;
    private float endRewardCoins = 0f;
    private float endRewardXp = 0f;
    private String endTitle = "";
    private String endSubtitle = "";
    private String defeatReason = "Fuiste derribado.";

    // Controles multitouch: disparar, moverse y usar la habilidad a la vez.
    private int movePointer = -1;
    private int firePointer = -1;
    private int abilityPointer = -1;
    private float joyBaseX, joyBaseY, joyKnobX, joyKnobY;
    private float joyDx = 0f, joyDy = 0f;
    private boolean fireHeld = false;
    private boolean joystickActive = false;
    private float weaponBtnX, weaponBtnY, fireBtnX, fireBtnY, abilityBtnX, abilityBtnY;

    private Bitmap logo;
    private Bitmap tileGround;
    private Bitmap[] heroBmps;
    private Bitmap[] botBmps;
    private Bitmap pickupCoin, pickupEnergy, pickupShield, pickupMed, pickupRapid, pickupCore;
    private Bitmap crateBmp;
    private Bitmap iconExtraction, iconDataCore;

    private SoundPool soundPool;
    private Bitmap eliteBmp;
    private Bitmap bossBmp;
    private Bitmap portalBmp;
    private int sndShot, sndHit, sndPickup, sndAbility, sndVictory, sndDefeat;

    /**
     * Frame loop: each run updates, redraws and posts itself for the next frame, until loopRunning
     * is cleared.
     */
    private final Runnable frameRunnable = new Runnable() {
        @Override public void run() {
            // Checked first so a callback already queued when the loop stops does nothing and does
            // not post itself again.
            if (!loopRunning) return;
            long now = System.nanoTime();
            // lastFrameNs is 0 on the first frame after a start or resume, so that frame uses a
            // fixed 16 ms instead of the time spent stopped.
            float dt = lastFrameNs == 0L ? 0.016f : (now - lastFrameNs) / 1_000_000_000f;
            lastFrameNs = now;
            // Caps a step at 50 ms, so a stalled frame advances the game by at most 0.05 s rather
            // than letting entities jump.
            if (dt > 0.05f) dt = 0.05f;
            update(dt);
            invalidate();
            postOnAnimation(this);
        }
    };

    /**
     * prefs is assigned before loadProgress is called; MODE_PRIVATE keeps the preferences file
     * private to this app.
     */
    public GameView(Context context) {
        super(context);
        this.context = context;
        setFocusable(true);
        prefs = context.getSharedPreferences("zona_cero_progress", Context.MODE_PRIVATE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        textPaint.setSubpixelText(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);
        loadProgress();
        loadAssets();
        setupSound();
    }

    /**
     * The guard keeps a second callback chain from starting, which would run update twice per
     * frame.
     */
    public void resumeGameLoop() {
        if (!loopRunning) {
            loopRunning = true;
            lastFrameNs = 0L;
            postOnAnimation(frameRunnable);
        }
    }

    /**
     * removeCallbacks drops the frame already posted, and resetControls clears held fire and
     * joystick input so it is not still active on resume.
     */
    public void pauseGameLoop() {
        loopRunning = false;
        removeCallbacks(frameRunnable);
        resetControls();
        // Only a running match moves to PAUSED; menus and the end screen stay as they are.
        if (screen == Screen.PLAYING) {
            screen = Screen.PAUSED;
        }
    }

    // Muestra la pantalla de resultado con datos de ejemplo.
    public void showResultPreview(boolean victory) {
        resetControls();
        // An existing player is kept; otherwise one is built from the selected hero and upgrades
        // so the end screen has stats, e.g. hero 0 with upLife 2 gives maxHp 105 + 12 = 117 and
        // speed 245 * 1.08 = 264.6.
        if (player == null) {
            player = new Player(1200f, 800f);
            player.maxHp = heroHp[selectedHero] + upLife * 6f;
            player.hp = victory ? player.maxHp : 0f;
            // Hero index 1 gets 90 + 20 = 110 max shield; every other hero gets 90.
            player.maxShield = (selectedHero == 1 ? SHIELD_HERO_BONUS : 0f) + BASE_MAX_SHIELD;
            // On victory the shield shows the difficulty's starting shield capped at maxShield,
            // e.g. Operador gives 32.
            player.shield = victory ? Math.min(player.maxShield, DIFF_PLAYER_SHIELD[difficultyIndex]) : 0f;
            player.speed = heroSpeed[selectedHero] * 1.08f;
            player.damage = heroDamage[selectedHero] + upPower * 2f;
            player.fireDelay = heroFire[selectedHero];
            player.abilityCdMax = heroAbility[selectedHero];
            player.radius = 30f;
            player.weapon = WeaponType.RIFLE;
        }
        // Fixed sample results: victory shows 184 s, 18 kills and 3 cores; defeat shows 96 s, 7
        // kills and 2 cores.
        matchFinished = true;
        screen = Screen.END;
        endVictory = victory;
        matchTime = victory ? 184f : 96f;
        kills = victory ? 18 : 7;
        bestCombo = victory ? 6 : 3;
        dataCoresCollected = !victory ? 2 : 3;
        finalBossDefeated = victory;
        endRewardCoins = victory ? 420f : 185f;
        endRewardXp = victory ? 560f : 260f;
        // Reads player.maxHp, which is why the player is created above when missing.
        defeatReason = "Fuiste derribado por disparos. Vida 0/" + (int) player.maxHp + ".";
        endTitle = victory ? "¡EXTRACCIÓN COMPLETA!" : "HAS CAÍDO EN LA ZONA";
        endSubtitle = victory
                ? "Núcleos " + dataCoresCollected + "/3  Jefe eliminado: Si  Dificultad: " + difficultyName()
                : defeatReason;
        // The displayed bars never go below zero.
        displayHealth = Math.max(0f, player.hp);
        displayShield = Math.max(0f, player.shield);
        updateCamera();
        invalidate();
    }

    /**
     * Pointer ids of -1 mean no finger is bound. The joystick is parked 120 * ui from the left and
     * bottom edges using the current ui and sh, e.g. ui 1 and sh 1080 put it at 120, 960.
     */
    private void resetControls() {
        movePointer = -1;
        firePointer = -1;
        abilityPointer = -1;
        fireHeld = false;
        joystickActive = false;
        joyDx = 0f;
        joyDy = 0f;
        joyBaseX = ui * 120f;
        joyBaseY = sh - ui * 120f;
        joyKnobX = joyBaseX;
        joyKnobY = joyBaseY;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the loop on attach; does nothing if it is already running.
        resumeGameLoop();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The loop is stopped and its pending frame removed before the sound pool is released, so
        // no queued frame runs during teardown.
        loopRunning = false;
        removeCallbacks(frameRunnable);
        // The null check covers the case where setupSound left soundPool unset.
        if (soundPool != null) {
            soundPool.release();
        }
        super.onDetachedFromWindow();
    }
}

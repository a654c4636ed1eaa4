/*
 * Runs a whole top-down arena shooter inside one custom View: the menus, the hero and upgrade
 * shops, and the match itself. A frame callback posted on each animation frame measures a capped
 * time step and calls update. That method advances timers, the spawn director, player, bots,
 * bullets, objectives, bosses, area attacks, extraction and pickups in a fixed order, then
 * invalidates so onDraw paints the current screen. Touches are routed per screen by pointer id.
 * All state lives in fields shared by the update, draw and touch code; startMatch must reset them
 * before play, and progress is kept in SharedPreferences.
 */
package com.prirevik.zonacero;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class GameView extends View {
    /**
     * World size in map units. Positions, clamps and the minimap all measure against 2400 by 1600,
     * and bounds such as 2280 or 1480 elsewhere are these minus fixed margins.
     */
    private static final float MAP_W = 2400f;
    private static final float MAP_H = 1600f;
    /**
     * Joystick throw in unscaled units, multiplied by ui before use. The dead zone is a fraction
     * of that throw: with ui 1.2 the knob must pass 0.12 × 88 × 1.2 ≈ 12.7 pixels before movement
     * starts.
     */
    private static final float JOYSTICK_RADIUS = 88f;
    private static final float JOYSTICK_DEAD_ZONE = 0.12f;
    /**
     * Caps on live lists. burst and addText drop their oldest entries to stay under the cap, while
     * shootAt and spawnPickup refuse the new entry instead.
     */
    private static final int MAX_PARTICLES = 220;
    private static final int MAX_FLOATING_TEXTS = 45;
    private static final int MAX_BULLETS = 90;
    private static final int MAX_PICKUPS = 85;
    /**
     * Minimum gap between two non-gas hits on the player; applyDamageToPlayer drops any non-gas
     * damage that arrives within 0.055 s of the previous hit.
     */
    private static final float PLAYER_DAMAGE_COOLDOWN = 0.055f;
    /**
     * Early-help rules. Before 60 s of match time, a player under 35 % health triggers spawn
     * pauses, support loot and softer enemies. During the first 30 s a single non-gas hit is
     * capped at 18.
     */
    private static final float EARLY_HELP_WINDOW = 60f;
    private static final float EARLY_HELP_HEALTH = 0.35f;
    private static final float EARLY_MAX_DAMAGE_PER_HIT = 18f;
    /**
     * The shield cap is 90, or 110 for hero index 1. The starting shield comes from
     * DIFF_PLAYER_SHIELD and is clamped to this cap.
     */
    private static final float BASE_MAX_SHIELD = 90f;
    private static final float SHIELD_HERO_BONUS = 20f;
    /**
     * Seconds of both player invulnerability and bot aggro delay at match start. SPAWN_SAFE_RADIUS
     * is the ring around the fixed spawn point 1200,800 inside which obstacles are removed.
     */
    private static final float START_GRACE_SECONDS = 12f;
    private static final float SPAWN_SAFE_RADIUS = 360f;
    /**
     * Reference short side for the ui scale factor computed in onSizeChanged.
     */
    private static final float BASE_UI = 900f;
    /**
     * Sprite sizes are radius times scale, with a floor. The player at radius 30 draws at max(114,
     * 115.5) = 115.5 units; a bot at radius 29 draws at max(100, 100.05).
     */
    private static final float PLAYER_VISUAL_SCALE = 3.85f;
    private static final float PLAYER_VISUAL_MIN_SIZE = 114f;
    private static final float BOT_VISUAL_SCALE = 3.45f;
    private static final float BOT_VISUAL_MIN_SIZE = 100f;
    private static final boolean DEBUG_DAMAGE = false;
    /**
     * Seconds before the gas starts shrinking. The zone radius, the gas damage check and the HUD
     * countdown all subtract this from matchTime.
     */
    private static final float GAS_DELAY_SECONDS = 28f;
    private static final float DAMAGE_FLASH_TIME = 0.32f;
    /**
     * Per-match bot totals and per-phase active caps. The phase index comes from difficultyPhase,
     * and difficulty deltas are added on top.
     */
    private static final int TOTAL_BOTS_BASE = 12;
    private static final int TOTAL_BOTS_MAX = 18;
    private static final int MAX_BOTS_EARLY = 2;
    private static final int MAX_BOTS_MID = 3;
    private static final int MAX_BOTS_COMBAT = 5;
    private static final int MAX_BOTS_LATE = 7;
    /**
     * Minimum distance from the player for a new bot, picked by phase in minBotSpawnDistance;
     * phases 2 and 3 share the LATE value.
     */
    private static final float MIN_BOT_SPAWN_DISTANCE_EARLY = 900f;
    private static final float MIN_BOT_SPAWN_DISTANCE_MID = 800f;
    private static final float MIN_BOT_SPAWN_DISTANCE_LATE = 720f;
    /**
     * Ranges for the random delay between bot spawns in each phase, used by nextSpawnInterval. The
     * start and mid ranges are equal.
     */
    private static final float BOT_SPAWN_START_MIN = 8.0f;
    private static final float BOT_SPAWN_START_MAX = 12.0f;
    private static final float BOT_SPAWN_MID_MIN = 8.0f;
    private static final float BOT_SPAWN_MID_MAX = 12.0f;
    private static final float BOT_SPAWN_COMBAT_MIN = 6.0f;
    private static final float BOT_SPAWN_COMBAT_MAX = 9.0f;
    private static final float BOT_SPAWN_LATE_MIN = 4.8f;
    private static final float BOT_SPAWN_LATE_MAX = 7.2f;
    /**
     * A new bot is rejected within this distance of any live bot, so bots do not appear in clumps.
     */
    private static final float BOT_SPAWN_CLUSTER_DISTANCE = 240f;
    private static final int INITIAL_BOTS = 1;
    /**
     * Objective constants: the cores needed to open extraction, the distance to the extraction
     * point that summons the final boss, and the radius and seconds the player must hold inside
     * it.
     */
    private static final int DATA_CORE_TARGET = 3;
    private static final float BOSS_TRIGGER_RADIUS = 285f;
    private static final float EXTRACTION_RADIUS = 118f;
    private static final float EXTRACTION_HOLD_SECONDS = 3.0f;
    /**
     * Palette used across world and HUD drawing. Several draw methods rebuild translucent variants
     * from these with Color.argb.
     */
    private static final int CYAN = Color.rgb(132,164,154);
    private static final int ORANGE = Color.rgb(224,143,63);
    private static final int RED = Color.rgb(201,57,48);
    private static final int GREEN = Color.rgb(119,154,93);
    private static final int VIOLET = Color.rgb(163,129,86);
    private static final int DARK = Color.rgb(13,17,16);
    private static final int PANEL = Color.rgb(23,29,28);
    /**
     * Indexed by WeaponType ordinal, so the order must match RIFLE, SHOTGUN, SMG.
     */
    private static final String[] WEAPON_NAMES = {"RIFLE", "ESCOPETA", "SUBFUSIL"};
    /**
     * Display names indexed by difficultyIndex 0 to 2. Every DIFF_ array below follows the same
     * index.
     */
    private static final String[] DIFFICULTY_NAMES = {"Recluta", "Operador", "Zona Roja"};
    private static final String[] DATA_CORE_NAMES = {"Nucleo Alfa", "Nucleo Beta", "Nucleo Gamma"};
    /**
     * Per-difficulty tuning tables indexed by difficultyIndex (0 recruit, 1 operator, 2 red zone).
     * Most entries are multipliers around 1. The shield entry is an absolute starting shield, and
     * the bot entries are deltas added to counts.
     */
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
    /**
     * Per-weapon tables indexed by WeaponType ordinal. Damage and delay multiply the hero's base
     * values, speed sets bullet travel, and pellets and spread define the fan. With hero 0 at 22
     * damage, one shotgun pellet deals 22 × 0.42 = 9.24, and five pellets deal 46.2 if all of them
     * hit.
     */
    private static final float[] WEAPON_DAMAGE = {1.00f, 0.42f, 0.68f};
    private static final float[] WEAPON_DELAY = {1.00f, 1.28f, 0.62f};
    private static final float[] WEAPON_SPEED = {790f, 690f, 850f};
    private static final float[] WEAPON_RANGE = {780f, 560f, 650f};
    private static final int[] WEAPON_PELLETS = {1, 5, 1};
    private static final float[] WEAPON_SPREAD = {0.015f, 0.19f, 0.055f};

    /**
     * Shared base for anything that moves and collides as a circle. moveCircle, resolveOverlap and
     * nearestHostile work on this type, so the player, bots and bosses use the same collision
     * code.
     */
    private static class CircleEntity {
        float x;
        float y;
        float radius;
        CircleEntity(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Player state for one match. fireTimer, invuln, abilityCd, recoilTime and rapidTime count
     * down in updatePlayer and take effect while positive.
     */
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

    private enum WeaponType { RIFLE, SHOTGUN, SMG }

    private enum Screen { MENU, HEROES, ARMORY, TUTORIAL, PLAYING, PAUSED, END }

    private enum PickupType { MED, COIN, SHIELD, ENERGY, RAPID, CORE, CRATE }
    private enum Difficulty { RECRUIT, OPERATOR, RED_ZONE }

    /**
     * Bot timers count down each frame in updateBots. kind (0 to 2) selects stats, sprite and
     * bullet color. aimError is a per-bot offset added to the phase spread, and spawnAge is
     * compared with firstShotDelay to hold fire after spawning.
     */
    private static class Bot extends CircleEntity {
        float hp;
        float maxHp;
        float speed;
        float damage;
        int kind;
        float fireDelay;
        float fireTimer;
        /**
         * brainTimer starts at 1 s, so the first strafe re-roll happens about a second after
         * spawn.
         */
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

    /**
     * One type serves both the mid-match hunter and the final guardian; finalBoss switches sprite,
     * colors, grenades and burst size. The timers count down in updateBossEnemy and fire their
     * action at zero.
     */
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

    // Ataque de área con aviso
    private static class AreaAttack {
        /**
         * timer first counts the warning down. When it reaches zero the attack detonates,
         * triggered is set, and timer is reused for a short linger before removal.
         */
        float x, y, radius, warning, timer, damage;
        boolean triggered;
        String source;
        AreaAttack(float x, float y, float radius, float warning, float damage, String source) { this.x = x; this.y = y; this.radius = radius; this.warning = warning; this.timer = warning; this.damage = damage; this.source = source; }
    }

    /**
     * Objective marker with its own fixed radius of 52. It is collected by proximity in
     * updateObjectives, not through the pickup list.
     */
    private static class DataCore {
        String name; float x,y; boolean collected; float radius = 52f;
        DataCore(String name,float x,float y){this.name=name;this.x=x;this.y=y;}
    }

    /**
     * While target is alive, homing steers the bullet toward it each frame; speed keeps the
     * magnitude that this steering aims for.
     */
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

    /**
     * Ground item. Crates are larger (42) than other pickups (28), and that radius feeds into the
     * touch distance in updatePickups.
     */
    private static class Pickup {
        PickupType type;
        float x;
        float y;
        float radius;

        Pickup(PickupType type, float x, float y) {
            this.type = type;
            this.x = x;
            this.y = y;
            this.radius = type == PickupType.CRATE ? 42f : 28f;
        }
    }

    /**
     * Short-lived effect dot. life counts down, and drawParticle fades both alpha and size by life
     * / maxLife.
     */
    private static class Particle {
        float x, y, vx, vy, life, maxLife, size;
        int color;
        Particle(float x, float y, float vx, float vy, int color, float life, float size) {
            this.x = x; this.y = y; this.vx = vx; this.vy = vy; this.color = color;
            this.life = life; this.maxLife = life; this.size = size;
        }
    }

    /**
     * Axis-aligned blocker. kind 0, 1 or 2 picks a drawing style in drawObstacle; collision
     * ignores kind.
     */
    private static class Obstacle {
        RectF rect;
        int kind;
        Obstacle(RectF rect) { this(rect, 0); }
        Obstacle(RectF rect, int kind) { this.rect = rect; this.kind = kind; }
    }

    /**
     * Rising label in world coordinates. It moves up 44 units per second and fades over its life,
     * and its size is multiplied by ui when drawn.
     */
    private static class FloatingText {
        String text; float x, y, life, maxLife, size; int color;
        FloatingText(String text, float x, float y, int color, float size, float life) {
            this.text = text; this.x = x; this.y = y; this.color = color; this.size = size; this.life = life; this.maxLife = life;
        }
    }

    private final Context context;
    private final Random random = new Random();
    /**
     * Shared paints reused by every draw helper. Each helper sets style, color and shader before
     * drawing and leaves style at FILL, so the next helper starts from a known state.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch objects reused while drawing to avoid per-frame allocation. A helper that writes
     * tempRect overwrites whatever its caller stored there.
     */
    private final RectF tempRect = new RectF();
    private final RectF tempRect2 = new RectF();
    private final Path tempPath = new Path();
    private final Matrix tempMatrix = new Matrix();
    private final SharedPreferences prefs;
    /**
     * The current screen decides what onDraw paints, how handlePointerDown routes touches and
     * whether update simulates the match.
     */
    private Screen screen = Screen.MENU;
    private boolean endVictory = false;
    private boolean loopRunning = false;
    /**
     * matchFinished blocks damage, healing, bosses and extraction once a result is decided.
     * pickupsIterating makes addPickup defer new pickups while updatePickups walks the list.
     */
    private boolean matchFinished = false;
    private boolean playerEngaged = false;
    private boolean pickupsIterating = false;
    /**
     * Timestamps in System.nanoTime units: the frame clock and the last play time of each
     * throttled sound.
     */
    private long lastFrameNs = 0L;
    private long lastShotSoundNs = 0L;
    private long lastHitSoundNs = 0L;
    private long lastPickupSoundNs = 0L;
    /**
     * ui scales every screen-space size. It is set in onSizeChanged, and updateUiMetrics
     * recomputes the text and button sizes below from it.
     */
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
    /**
     * Screen width and height in pixels, kept at 1 or more so layouts and divisions never see
     * zero.
     */
    private int sw = 1;
    private int sh = 1;
    /**
     * Animation phase for sine-based wobble. It advances in update by dt and also by 0.016 on
     * every onDraw.
     */
    private float pulse = 0f;
    /**
     * displayHealth and displayShield lag behind the real values; drawStatusBar uses the gap to
     * draw the fading damage trail.
     */
    private float displayHealth = 0f;
    private float displayShield = 0f;
    private float damageFlash = 0f;
    /**
     * Damage bookkeeping written by applyDamageToPlayer and read by the HUD. The -999 start times
     * keep "recent damage" checks false until the first hit.
     */
    private float playerDamageCooldown = 0f;
    private float lastDamageAmount = 0f;
    private float lastShieldDamage = 0f;
    private float lastHealthDamage = 0f;
    private float lastDamageTime = -999f;
    private float lastDamageTextTime = -999f;
    private float recentDamageDps = 0f;
    private String lastDamageSource = "ninguno";

    private boolean sfxOn = true;

    // Roster: 5 héroes.
    private final String[] heroNames = {"Mara Vega","Dante Rook","Lia Torres","Iker Vale","Nox Reyes"};
    /**
     * Parallel hero tables indexed by selectedHero. heroBmps and the ability switch in useAbility
     * follow the same five-entry order, so all of them must change together.
     */
    private final String[] heroRoles = {"Exploradora urbana","Blindado de brecha","Tiradora móvil","Ingeniero de drones","Rastreador nocturno"};
    private final String[] heroAbilities = {"EVASIÓN TÁCTICA: se reposiciona rápido y corta la línea enemiga.","PLACAS DE CHOQUE: gana blindaje y empuja rivales cercanos.","ADRENALINA: aumenta velocidad y cadencia durante unos segundos.","DRON AGUIJÓN: libera microproyectiles de apoyo alrededor.","SANGRE FRÍA: drena vida de enemigos cercanos para sobrevivir."};
    /**
     * Unlock prices in coins. Hero 0 costs nothing and is unlocked by loadProgress on first run.
     */
    private final int[] heroCosts = {0,220,360,540,760};
    private final float[] heroHp = {105f,135f,90f,100f,95f};
    private final float[] heroSpeed = {245f,205f,285f,230f,255f};
    private final float[] heroDamage = {22f,20f,19f,18f,21f};
    private final float[] heroFireDelay = {0.36f,0.44f,0.32f,0.27f,0.38f};
    private final float[] heroAbilityCooldown = {7.5f,10f,8.5f,11f,9.5f};
    /**
     * Unlock flags, saved under the keys hero0 to hero4.
     */
    private final boolean[] unlocked = new boolean[5];

    // Progreso.
    private int selectedHero = 0;
    /**
     * Persistent progress, loaded by loadProgress and written back by saveProgress. The up* fields
     * are upgrade levels: life, power and magnet cap at 5, luck at 3.
     */
    private int coins = 0;
    private int xp = 0;
    private int wins = 0;
    private int matches = 0;
    private int upLife = 0;
    private int upPower = 0;
    private int upMagnet = 0;
    private int upLuck = 0;
    /**
     * 0 recruit, 1 operator, 2 red zone; clamped to this range on load.
     */
    private int difficultyIndex = 1;

    // Botones de menú.
    private final RectF btnPlay = new RectF();
    /**
     * Button rectangles are filled by the layout methods and used by both drawing and hit-testing,
     * so a screen's layout must run before that screen handles a touch.
     */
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
    private final RectF[] difficultyButtons = {new RectF(), new RectF(), new RectF()};
    /**
     * Rebuilt by layoutHeroCards on every hero-screen draw and again before touches are tested.
     */
    private final List<RectF> heroCards = new ArrayList<>();

    // Entidades.
    private final List<Bot> bots = new ArrayList<>();
    /**
     * Both bosses stay null until spawned. After death the object remains with hp 0, which keeps
     * spawnMiniBoss from creating a second hunter in the same match.
     */
    private BossEnemy miniBoss;
    private BossEnemy finalBoss;
    private final List<Bullet> bullets = new ArrayList<>();
    private final List<Pickup> pickups = new ArrayList<>();
    /**
     * Holds pickups created while updatePickups is iterating; they are merged at the end of that
     * method.
     */
    private final List<Pickup> pendingPickups = new ArrayList<>();
    private final List<Obstacle> obstacles = new ArrayList<>();
    private final List<Particle> particles = new ArrayList<>();
    private final List<FloatingText> floatingTexts = new ArrayList<>();
    private final List<DataCore> dataCores = new ArrayList<>();
    private final List<AreaAttack> areaAttacks = new ArrayList<>();

    private Player player;
    /**
     * Top-left corner of the camera in world units; drawGame translates the canvas by its
     * negative.
     */
    private float camX = 0f, camY = 0f;
    /**
     * Gas circle state. zoneRadius is recomputed each frame from the start radius, end radius and
     * zoneDuration; startMatch and activateExtraction overwrite the initial values shown here.
     */
    private float zoneX = 1200f, zoneY = 800f, zoneRadius = 980f, zoneStartRadius = 980f, zoneEndRadius = 255f, zoneDuration = 105f;
    private float matchTime = 0f;
    /**
     * Seconds until bots may fire and until the player auto-fires without holding FUEGO.
     */
    private float botAggroDelay = 0f;
    private int kills = 0;
    private int matchCoins = 0;
    private int matchXp = 0;
    private int bestCombo = 0, combo = 0;
    private float comboTimer = 0f;
    /**
     * Match timers. crateTimer counts up toward the next timed crate; the others count down and
     * gate bot spawns, support loot and enemy shots.
     */
    private float crateTimer = 0f;
    private float botSpawnTimer = 0f;
    private float assistSpawnPauseTimer = 0f;
    private float emergencyLootTimer = 0f;
    private float enemyShotStaggerTimer = 0f;
    private float lastKillTime = 0f;
    private int dataCoresCollected = 0;
    /**
     * Extraction point. It becomes active once enough cores are collected and is unlocked only
     * after the final boss dies.
     */
    private float extractionX = 0f, extractionY = 0f;
    private boolean extractionActive = false;
    private boolean extractionUnlocked = false;
    private boolean finalBossSpawned = false;
    private boolean finalBossDefeated = false;
    private float extractionProgress = 0f;
    private float centerMessageTime = 0f;
    private String centerMessage = "";
    private int centerMessageColor = ORANGE;
    /**
     * Bots created this match versus the planned total from startMatch; spawning stops once they
     * meet.
     */
    private int botsSpawned = 0;
    private int targetBotsThisMatch = 0;
    /**
     * Result-screen values, set by finishMatch or showResultPreview.
     */
    private float endRewardCoins = 0f;
    private float endRewardXp = 0f;
    private String endTitle = "";
    private String endSubtitle = "";
    private String defeatReason = "Fuiste derribado.";

    // Controles multitouch: disparar, moverse y usar la habilidad a la vez.
    private int movePointer = -1;
    private int firePointer = -1;
    private int abilityPointer = -1;
    /**
     * Joystick base and knob in screen pixels. joyDx and joyDy are the dead-zoned direction, with
     * length 0 to 1, read by updatePlayer.
     */
    private float joyBaseX, joyBaseY, joyKnobX, joyKnobY;
    private float joyDx = 0f, joyDy = 0f;
    private boolean fireHeld = false;
    private boolean joystickActive = false;
    /**
     * Screen centers of the round buttons on the right, set in onSizeChanged.
     */
    private float weaponBtnX, weaponBtnY, fireBtnX, fireBtnY, abilityBtnX, abilityBtnY;

    /**
     * Bitmaps decoded once in the constructor. Several draw paths check them for null before use.
     */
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
    /**
     * Sound ids returned by SoundPool.load; play ignores id 0.
     */
    private int sndShot, sndHit, sndPickup, sndAbility, sndVictory, sndDefeat;

    /**
     * Per-frame driver. It measures elapsed time, advances the simulation, requests a redraw and
     * reposts itself for the next animation frame while loopRunning is set.
     */
    private final Runnable frameRunnable = new Runnable() {
        @Override public void run() {
            if (!loopRunning) return;
            long now = System.nanoTime();
            // The first frame after a resume uses a nominal 16 ms. lastFrameNs is reset to 0 on
            // resume, so a real difference would span the whole pause.
            float dt = lastFrameNs == 0L ? 0.016f : (now - lastFrameNs) / 1_000_000_000f;
            lastFrameNs = now;
            // Long stalls are capped at 50 ms, so a 200 ms hitch advances the game by only 0.05 s
            // and timers and movement do not leap.
            if (dt > 0.05f) dt = 0.05f;
            update(dt);
            invalidate();
            postOnAnimation(this);
        }
    };

    /**
     * Builds the view, opens the progress store, then loads saved progress, bitmaps and sounds
     * before the first layout.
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
     * Starts the loop once. The flag check keeps a second call from posting a duplicate callback,
     * which would run update twice per frame.
     */
    public void resumeGameLoop() {
        if (!loopRunning) {
            loopRunning = true;
            lastFrameNs = 0L;
            postOnAnimation(frameRunnable);
        }
    }

    /**
     * Stops the loop and releases any held controls. A match in progress moves to PAUSED and waits
     * for the resume button.
     */
    public void pauseGameLoop() {
        loopRunning = false;
        removeCallbacks(frameRunnable);
        resetControls();
        if (screen == Screen.PLAYING) {
            screen = Screen.PAUSED;
        }
    }

    // Muestra la pantalla de resultado con datos de ejemplo.
    public void showResultPreview(boolean victory) {
        // Fills the end screen with fixed sample numbers without running a match. A player is
        // built only when none exists, using the same stat formulas as startMatch.
        resetControls();
        if (player == null) {
            player = new Player(1200f, 800f);
            player.maxHp = heroHp[selectedHero] + upLife * 6f;
            player.hp = victory ? player.maxHp : 0f;
            player.maxShield = (selectedHero == 1 ? SHIELD_HERO_BONUS : 0f) + BASE_MAX_SHIELD;
            player.shield = victory ? Math.min(player.maxShield, DIFF_PLAYER_SHIELD[difficultyIndex]) : 0f;
            player.speed = heroSpeed[selectedHero] * 1.08f;
            player.damage = heroDamage[selectedHero] + upPower * 2f;
            player.fireDelay = heroFireDelay[selectedHero];
            player.abilityCdMax = heroAbilityCooldown[selectedHero];
            player.radius = 30f;
            player.weapon = WeaponType.RIFLE;
        }
        // Setting matchFinished keeps damage, healing and boss logic off while the preview shows.
        matchFinished = true;
        screen = Screen.END;
        endVictory = victory;
        matchTime = victory ? 184f : 96f;
        kills = victory ? 18 : 7;
        bestCombo = victory ? 6 : 3;
        dataCoresCollected = victory ? 3 : 2;
        finalBossDefeated = victory;
        endRewardCoins = victory ? 420f : 185f;
        endRewardXp = victory ? 560f : 260f;
        defeatReason = "Fuiste derribado por disparos. Vida 0/" + (int) player.maxHp + ".";
        endTitle = victory ? "¡EXTRACCIÓN COMPLETA!" : "HAS CAÍDO EN LA ZONA";
        endSubtitle = victory
                ? "Núcleos " + dataCoresCollected + "/3  Jefe eliminado: Si  Dificultad: " + difficultyName()
                : defeatReason;
        displayHealth = Math.max(0f, player.hp);
        displayShield = Math.max(0f, player.shield);
        updateCamera();
        invalidate();
    }

    /**
     * Releases every pointer and returns the joystick to its rest spot, 120 ui-units from the left
     * and bottom edges.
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

    /**
     * Attaching to a window starts the loop; detaching stops it and releases the sound pool.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        resumeGameLoop();
    }

    @Override
    protected void onDetachedFromWindow() {
        loopRunning = false;
        removeCallbacks(frameRunnable);
        if (soundPool != null) {
            soundPool.release();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Decodes every drawable once. heroBmps must follow the heroNames order, and botBmps is
     * indexed by bot kind modulo its length.
     */
    private void loadAssets() {
        logo = loadBitmap(R.drawable.logo_zona_cero);
        tileGround = loadBitmap(R.drawable.tile_ground);
        crateBmp = loadBitmap(R.drawable.crate_supply);
        portalBmp = loadBitmap(R.drawable.portal_eclipse);
        bossBmp = loadBitmap(R.drawable.boss_custodio_zona);
        eliteBmp = loadBitmap(R.drawable.elite_cazador_blindado);
        iconDataCore = loadBitmap(R.drawable.icon_data_core);
        iconExtraction = loadBitmap(R.drawable.icon_extraction);

        heroBmps = new Bitmap[]{
                loadBitmap(R.drawable.hero_kaira),
                loadBitmap(R.drawable.hero_brak),
                loadBitmap(R.drawable.hero_luma),
                loadBitmap(R.drawable.hero_venn),
                loadBitmap(R.drawable.hero_nox)
        };
        botBmps = new Bitmap[]{
                loadBitmap(R.drawable.bot_cinder),
                loadBitmap(R.drawable.bot_ion),
                loadBitmap(R.drawable.bot_mire)
        };
        pickupMed = loadBitmap(R.drawable.pickup_med);
        pickupCoin = loadBitmap(R.drawable.pickup_coin);
        pickupShield = loadBitmap(R.drawable.pickup_shield);
        pickupEnergy = loadBitmap(R.drawable.pickup_energy);
        pickupRapid = loadBitmap(R.drawable.pickup_rapid);
        pickupCore = loadBitmap(R.drawable.pickup_core);
    }

    /**
     * inScaled false keeps the image at its stored pixel size instead of density scaling, because
     * the draw code scales sprites itself.
     */
    private Bitmap loadBitmap(int resId) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeResource(getResources(), resId, opts);
    }

    /**
     * Up to four sounds play at once through a SoundPool built for game usage. Each load call
     * returns the id later passed to play.
     */
    private void setupSound() {
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attrs).build();
        sndShot = soundPool.load(context, R.raw.sfx_shot, 1);
        sndHit = soundPool.load(context, R.raw.sfx_hit, 1);
        sndPickup = soundPool.load(context, R.raw.sfx_pickup, 1);
        sndAbility = soundPool.load(context, R.raw.sfx_ability, 1);
        sndVictory = soundPool.load(context, R.raw.sfx_victory, 1);
        sndDefeat = soundPool.load(context, R.raw.sfx_defeat, 1);
    }

    /**
     * Plays a sound unless effects are off, the pool is missing or the id is 0. Shot, hit and
     * pickup sounds are rate-limited by nanosecond timestamps: a second shot sound 100 ms after
     * the first is dropped, because the shot limit is 120 ms.
     */
    private void play(int soundId, float volume) {
        if (!sfxOn || soundPool == null || soundId == 0) return;
        long now = System.nanoTime();
        // Throttle frequently repeated effects so they don't stack up
        if (soundId == sndShot) {
            if (now - lastShotSoundNs < 120_000_000L) return;
            lastShotSoundNs = now;
        } else if (soundId == sndHit) {
            if (now - lastHitSoundNs < 95_000_000L) return;
            lastHitSoundNs = now;
        } else if (soundId == sndPickup) {
            if (now - lastPickupSoundNs < 140_000_000L) return;
            lastPickupSoundNs = now;
        }
        soundPool.play(soundId, volume, volume, 1, 0, 1f);
    }

    /**
     * The first run writes the init flag, 140 starting coins and hero 0 unlocked. Later reads
     * clamp selectedHero and difficulty, and fall back to hero 0 if the saved hero is locked.
     */
    private void loadProgress() {
        if (!prefs.getBoolean("init", false)) {
            prefs.edit().putBoolean("init", true).putInt("coins", 140).putBoolean("hero0", true).putInt("selectedHero", 0).apply();
        }
        coins = prefs.getInt("coins", 0);
        xp = prefs.getInt("xp", 0);
        wins = prefs.getInt("wins", 0);
        matches = prefs.getInt("matches", 0);
        selectedHero = clampInt(prefs.getInt("selectedHero", 0), 0, heroNames.length - 1);
        sfxOn = prefs.getBoolean("sfxOn", true);
        for (int i = 0; i < unlocked.length; i++) unlocked[i] = prefs.getBoolean("hero" + i, i == 0);
        if (!unlocked[selectedHero]) selectedHero = 0;
        upLife = prefs.getInt("upLife", 0);
        upPower = prefs.getInt("upPower", 0);
        upMagnet = prefs.getInt("upMagnet", 0);
        upLuck = prefs.getInt("upLuck", 0);
        difficultyIndex = clampInt(prefs.getInt("difficultyIndex", 1), 0, 2);
    }

    /**
     * Writes all persisted fields with apply, which commits asynchronously. It runs after each
     * purchase, selection, difficulty change, match start and match finish.
     */
    private void saveProgress() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("coins", coins);
        editor.putInt("xp", xp);
        editor.putInt("wins", wins);
        editor.putInt("matches", matches);
        editor.putInt("selectedHero", selectedHero);
        editor.putBoolean("sfxOn", sfxOn);
        for (int i = 0; i < unlocked.length; i++) editor.putBoolean("hero" + i, unlocked[i]);
        editor.putInt("upLife", upLife);
        editor.putInt("upPower", upPower);
        editor.putInt("upMagnet", upMagnet);
        editor.putInt("upLuck", upLuck);
        editor.putInt("difficultyIndex", difficultyIndex);
        editor.apply();
    }

    /**
     * ui is the short side over 900, clamped to 0.75..1.35; a 1080 by 2340 screen gives 1080 / 900
     * = 1.2. Control centers are anchored to the bottom corners in ui units.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        sw = Math.max(1, w);
        sh = Math.max(1, h);
        ui = Math.max(0.75f, Math.min(1.35f, Math.min(sw, sh) / BASE_UI));
        updateUiMetrics();
        joyBaseX = 120 * ui;
        joyBaseY = sh - 120 * ui;
        joyKnobX = joyBaseX;
        joyKnobY = joyBaseY;
        fireBtnX = sw - 128 * ui;
        fireBtnY = sh - 128 * ui;
        abilityBtnX = sw - 292 * ui;
        abilityBtnY = sh - 126 * ui;
        weaponBtnX = sw - 292 * ui;
        weaponBtnY = sh - 268 * ui;
        layoutMenuButtons();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Each size is a fraction of the short side, clamped between ui-scaled bounds. With a short
     * side of 1080 and ui 1.2, the menu button height is clamp(92.9, 81.6, 105.6) = 92.9.
     */
    private void updateUiMetrics() {
        float shortSide = Math.max(1f, Math.min(sw, sh));
        float longSide = Math.max(sw, sh);
        // wideBoost is the long side / 2000, kept within 0.96..1.14; it enlarges only the info
        // panel title.
        float wideBoost = clamp(longSide / 2000f, 0.96f, 1.14f);
        menuButtonHeight = clamp(shortSide * 0.086f, 68f * ui, 88f * ui);
        menuButtonTextSize = clamp(shortSide * 0.027f, 22f * ui, 30f * ui);
        menuTitleSize = clamp(shortSide * 0.052f, 40f * ui, 58f * ui);
        menuSubtitleSize = clamp(shortSide * 0.022f, 18f * ui, 25f * ui);
        infoPanelTitleSize = clamp(shortSide * 0.046f * wideBoost, 36f * ui, 52f * ui);
        infoPanelBodySize = clamp(shortSide * 0.024f, 20f * ui, 27f * ui);
        infoPanelCaptionSize = clamp(shortSide * 0.020f, 17f * ui, 22f * ui);
        difficultyButtonHeight = clamp(shortSide * 0.064f, 52f * ui, 68f * ui);
        difficultyTextSize = clamp(shortSide * 0.018f, 15f * ui, 20f * ui);
        resultTitleSize = clamp(shortSide * 0.062f, 48f * ui, 68f * ui);
        resultBodySize = clamp(shortSide * 0.025f, 20f * ui, 29f * ui);
        resultButtonTextSize = clamp(shortSide * 0.026f, 21f * ui, 30f * ui);
        resultButtonWidth = clamp(longSide * 0.155f, 285f * ui, 380f * ui);
        resultButtonHeight = clamp(shortSide * 0.074f, 64f * ui, 84f * ui);
    }

    /**
     * Stacks four menu buttons with equal gaps and places the difficulty row below them, splitting
     * the button width minus two 12-unit gaps. It also places the back, result and pause buttons
     * that other screens hit-test.
     */
    private void layoutMenuButtons() {
        float bw = Math.min(535f * ui, sw * 0.41f), bh = menuButtonHeight, x = sw * 0.075f, y = Math.max(280f * ui, sh * 0.34f), gap = 17f * ui;
        btnPlay.set(x, y, x + bw, y + bh);
        btnHeroes.set(x, y + bh + gap, x + bw, y + bh + gap + bh);
        btnArmory.set(x, y + (bh + gap) * 2, x + bw, y + (bh + gap) * 2 + bh);
        btnTutorial.set(x, y + (bh + gap) * 3, x + bw, y + (bh + gap) * 3 + bh);
        btnBack.set(28 * ui, 24 * ui, 178 * ui, 82 * ui);
        float endBw = resultButtonWidth, endBh = resultButtonHeight, endTop = sh * 0.735f;
        btnReplay.set(sw * 0.5f - endBw - 18 * ui, endTop, sw * 0.5f - 18 * ui, endTop + endBh);
        btnEndMenu.set(sw * 0.5f + 18 * ui, endTop, sw * 0.5f + endBw + 18 * ui, endTop + endBh);
        btnResume.set(sw * 0.5f - resultButtonWidth * 0.55f, sh * 0.48f, sw * 0.5f + resultButtonWidth * 0.55f, sh * 0.48f + resultButtonHeight);
        btnPauseMenu.set(sw * 0.5f - resultButtonWidth * 0.55f, sh * 0.60f, sw * 0.5f + resultButtonWidth * 0.55f, sh * 0.60f + resultButtonHeight);
        float dw = (bw - 24 * ui) / 3f;
        float dy = y + (bh + gap) * 4f + 12 * ui;
        for (int i = 0; i < 3; i++) {
            float dx = x + i * (dw + 12 * ui);
            difficultyButtons[i].set(dx, dy, dx + dw, dy + difficultyButtonHeight);
        }
    }

    /**
     * Five equal cards across the screen with 18-unit gaps. With sw 2340 and ui 1.2, each card is
     * (2340 - 177.6 - 86.4) / 5 = 415.2 pixels wide.
     */
    private void layoutHeroCards() {
        heroCards.clear();
        float startX = 74 * ui, top = 145 * ui, gap = 18 * ui, cardW = (sw - startX * 2 - gap * 4) / 5f, cardH = Math.min(390 * ui, sh * 0.62f);
        for (int i = 0; i < 5; i++) heroCards.add(new RectF(startX + i * (cardW + gap), top, startX + i * (cardW + gap) + cardW, top + cardH));
    }

    /**
     * Four upgrade rows on the right side; tryUpgradeAt hit-tests these same rectangles.
     */
    private void layoutUpgradeButtons() {
        float x = sw * 0.56f, y = 155 * ui, w = Math.min(350 * ui, sw * 0.36f), h = 58 * ui, gap = 20 * ui;
        btnUpgradeLife.set(x, y, x + w, y + h);
        btnUpgradePower.set(x, y + h + gap, x + w, y + h * 2 + gap);
        btnUpgradeMagnet.set(x, y + (h + gap) * 2, x + w, y + h * 3 + gap * 2);
        btnUpgradeLuck.set(x, y + (h + gap) * 3, x + w, y + h * 4 + gap * 3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        pulse += 0.016f;
        drawBackground(canvas);
        // PAUSED and END draw the game first so the pause or end overlay sits on top of it.
        switch (screen) {
            case MENU: drawMenu(canvas); break;
            case HEROES: drawHeroes(canvas); break;
            case ARMORY: drawArmory(canvas); break;
            case TUTORIAL: drawTutorial(canvas); break;
            case PLAYING: drawGame(canvas); break;
            case PAUSED: drawGame(canvas); drawPause(canvas); break;
            case END: drawGame(canvas); drawEnd(canvas); break;
            default: break;
        }
    }

    /**
     * Gradient backdrop plus 34 faint drifting discs. x wraps over sw + 220 and is shifted by
     * -110, so the discs enter and leave off-screen.
     */
    private void drawBackground(Canvas c) {
        p.setShader(new LinearGradient(0, 0, sw, sh, Color.rgb(10, 13, 12), Color.rgb(38, 35, 27), Shader.TileMode.CLAMP));
        c.drawRect(0, 0, sw, sh, p);
        p.setShader(null);
        p.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 34; i++) {
            float x = ((i * 271 + pulse * (8 + i % 5)) % (sw + 220f)) - 110f;
            float y = ((i * 97) % (sh + 150f)) - 75f;
            p.setColor(Color.argb(16 + i % 3 * 8, 160, 144, 105));
            c.drawCircle(x, y, (34 + i % 7 * 10) * ui, p);
        }
        p.setColor(Color.argb(75, 0, 0, 0));
        c.drawRect(0, 0, sw, 72 * ui, p);
        c.drawRect(0, sh - 58 * ui, sw, sh, p);
    }

    /**
     * Lays out the buttons on every draw, so the hit-test rectangles match the current size before
     * touches arrive.
     */
    private void drawMenu(Canvas c) {
        layoutMenuButtons();
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(70, 0, 0, 0));
        c.drawRect(0, 0, sw, sh, p);

        // The left panel reaches from above the logo to 30 units below the difficulty row, but
        // stays at least 26 units above the screen bottom.
        tempRect.set(btnPlay.left - 34 * ui, 24 * ui, btnPlay.right + 34 * ui, Math.min(sh - 26 * ui, difficultyButtons[0].bottom + 30 * ui));
        drawGlassPanel(c, tempRect, 24 * ui, Color.argb(178, 13, 18, 17));
        drawAccentEdge(c, tempRect, ORANGE, true);

        if (logo != null) {
            // The logo keeps its aspect ratio. Its width is limited to 46 % of the screen or 760
            // ui-units, whichever is smaller.
            float lw = Math.min(sw * 0.46f, 760f * ui), lh = lw * logo.getHeight() / logo.getWidth();
            tempRect2.set(btnPlay.left - 16 * ui, 32 * ui, btnPlay.left - 16 * ui + lw, 32 * ui + lh);
            c.drawBitmap(logo, null, tempRect2, bitmapPaint);
        }

        drawSmall(c, "Shooter tactico original para Android", btnPlay.left + 6 * ui, btnPlay.top - 32 * ui, menuSubtitleSize, 0xFFCDD7C8);
        drawButton(c, btnPlay, "ENTRAR A LA ZONA", ORANGE, true);
        drawButton(c, btnHeroes, "OPERADORES", CYAN, false);
        drawButton(c, btnArmory, "ARSENAL / MEJORAS", GREEN, false);
        drawButton(c, btnTutorial, "ENTRENAMIENTO", VIOLET, false);

        drawSmall(c, "Dificultad de incursi\u00f3n", difficultyButtons[0].left, difficultyButtons[0].top - 14 * ui, infoPanelCaptionSize, 0xFFE8E2CC);
        drawDifficultySelector(c);

        float px = sw * 0.52f, py = sh * 0.105f;
        tempRect2.set(px, py, sw - 44 * ui, sh - 48 * ui);
        drawGlassPanel(c, tempRect2, 28 * ui, Color.argb(205, 15, 22, 21));
        drawAccentEdge(c, tempRect2, ORANGE, false);

        float pad = 38 * ui;
        float x = tempRect2.left + pad;
        float y = tempRect2.top + 58 * ui;
        drawSmall(c, "MODO ACTIVO", x, y, infoPanelCaptionSize, 0xFFAEC0B3);
        y += 44 * ui;
        drawTitle(c, "\u00daltima Extracci\u00f3n", x, y, infoPanelTitleSize, ORANGE);
        y += 42 * ui;
        // Body text stops 265 units before the panel edge, leaving room for the hero preview on
        // the right.
        float textRight = tempRect2.right - 265 * ui;
        y = drawWrappedText(c, "Recupera n\u00facleos de datos, abre la extracci\u00f3n y sobrevive a rivales t\u00e1cticos dentro de una zona que se cierra.", x, y, textRight - x, infoPanelBodySize, 0xFFF0F2E5, 1.32f);
        y += 26 * ui;
        drawMenuInfoChip(c, x, y, "OPERADOR", heroNames[selectedHero], CYAN);
        drawMenuInfoChip(c, x + 250 * ui, y, "ROL", heroRoles[selectedHero], ORANGE);
        y += 78 * ui;
        drawDivider(c, x, textRight, y, Color.argb(120, 222, 196, 132));
        y += 42 * ui;
        drawMenuInfoChip(c, x, y, "MONEDAS", String.valueOf(coins), GREEN);
        drawMenuInfoChip(c, x + 190 * ui, y, "EXTRACCIONES", String.valueOf(wins), ORANGE);
        drawMenuInfoChip(c, x + 410 * ui, y, "XP", String.valueOf(xp), CYAN);
        y += 86 * ui;
        drawSmall(c, "OBJETIVO", x, y, infoPanelCaptionSize, 0xFFAEC0B3);
        y += 34 * ui;
        drawObjectiveLine(c, x, y, "1", "Re\u00fane 3 N\u00facleos de Datos");
        y += 42 * ui;
        drawObjectiveLine(c, x, y, "2", "Derrota al Cazador Blindado");
        y += 42 * ui;
        drawObjectiveLine(c, x, y, "3", "Activa extracci\u00f3n y enfrenta al Custodio");

        drawHeroPreview(c, selectedHero, tempRect2.right - 145 * ui, tempRect2.top + tempRect2.height() * 0.55f, 122 * ui, playerTint(selectedHero));
        drawMenuCallout(c, tempRect2.right - 270 * ui, tempRect2.bottom - 105 * ui, 216 * ui, 62 * ui, "Dificultad", difficultyName(), ORANGE);
    }

    /**
     * The selected button gets a stronger fill alpha (210 vs 105) and a thicker outline. Base
     * colors run green, cyan, red by index.
     */
    private void drawDifficultySelector(Canvas canvas) {
        for (int i = 0; i < 3; i++) {
            RectF r = difficultyButtons[i];
            boolean selected = i == difficultyIndex;
            int base = i == 0 ? GREEN : (i == 1 ? CYAN : RED);
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.argb(selected ? 210 : 105, Color.red(base), Color.green(base), Color.blue(base)));
            canvas.drawRoundRect(r, 10f*ui, 10f*ui, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth((selected ? 3f : 1.5f)*ui); p.setColor(selected ? Color.argb(230,255,239,177) : Color.argb(130,255,255,255));
            canvas.drawRoundRect(r, 10f*ui, 10f*ui, p); p.setStyle(Paint.Style.FILL);
            drawCentered(canvas, DIFFICULTY_NAMES[i], r.centerX(), r.centerY()+difficultyTextSize*0.34f, difficultyTextSize, Color.WHITE);
        }
    }

    /**
     * Card hit rectangles are rebuilt here and again in handlePointerDown before touches are
     * tested.
     */
    private void drawHeroes(Canvas canvas) {
        layoutHeroCards(); drawButton(canvas, btnBack, "ATRÁS", Color.rgb(94,101,94), false);
        drawTitle(canvas, "Elige tu operador", 210*ui, 64*ui, 34*ui, ORANGE);
        drawSmall(canvas, "Cada operador tiene estadísticas, rol y habilidad propia. Toca una carta para equipar o desbloquear.", 210*ui, 100*ui, 17*ui, Color.rgb(222,224,211));
        drawSmall(canvas, "Monedas: "+coins, sw-230*ui, 64*ui, 22*ui, ORANGE);
        // Border color is orange for the equipped hero, cyan for other unlocked heroes and grey
        // for locked ones.
        for(int i=0;i<heroCards.size();i++){ RectF r=heroCards.get(i); int border=selectedHero==i?ORANGE:(unlocked[i]?CYAN:Color.rgb(92,99,90)); drawGlassPanel(canvas,r,20f*ui,Color.argb(178,18,24,23)); p.setStyle(Paint.Style.STROKE);p.setStrokeWidth((selectedHero==i?4:2)*ui);p.setColor(border);canvas.drawRoundRect(r,20f*ui,20f*ui,p);p.setStyle(Paint.Style.FILL);
            drawHeroPreview(canvas,i,r.centerX(),r.top+104*ui,74f*ui,playerTint(i));
            drawCentered(canvas,heroNames[i],r.centerX(),r.top+195*ui,20f*ui,Color.WHITE); drawCentered(canvas,heroRoles[i],r.centerX(),r.top+226*ui,14f*ui,Color.rgb(205,211,196));
            // Stat bars are normalised against the highest values in the roster
            drawStatBar(canvas,"Vida",r.left+18*ui,r.top+258*ui,r.width()-36*ui,heroHp[i]/140f,RED);
            // Speed is measured against 300: Lia Torres at 285 fills 95 % of the bar.
            drawStatBar(canvas,"Velocidad",r.left+18*ui,r.top+297*ui,r.width()-36*ui,heroSpeed[i]/300f,CYAN);
            drawStatBar(canvas,"Daño",r.left+18*ui,r.top+336*ui,r.width()-36*ui,heroDamage[i]/24f,ORANGE);
            // Locked heroes show their price, drawn in green once coins cover it.
            if(unlocked[i]) drawCentered(canvas,selectedHero==i?"EQUIPADO":"TOCAR PARA EQUIPAR",r.centerX(),r.bottom-25*ui,15f*ui,selectedHero==i?ORANGE:GREEN);
            else drawCentered(canvas,"DESBLOQUEAR: "+heroCosts[i],r.centerX(),r.bottom-25*ui,15f*ui,coins>=heroCosts[i]?GREEN:Color.rgb(170,174,160)); }
    }

    /**
     * Shows the current bonuses: 6 HP, 2 damage, 28 pickup range and 8 % crate loot chance per
     * level. The four upgrade rows take their prices from costUpgrade.
     */
    private void drawArmory(Canvas canvas) {
        layoutUpgradeButtons(); drawButton(canvas,btnBack,"ATRÁS",Color.rgb(94,101,94),false);
        drawTitle(canvas,"Arsenal de supervivencia",210*ui,64*ui,34*ui,ORANGE); drawSmall(canvas,"Invierte monedas en mejoras que se sienten dentro de la partida.",210*ui,100*ui,17*ui,Color.rgb(222,224,211)); drawSmall(canvas,"Monedas: "+coins,sw-230*ui,64*ui,22*ui,ORANGE);
        RectF info=new RectF(76*ui,150*ui,sw*0.48f,sh-70*ui);drawGlassPanel(canvas,info,24*ui,Color.argb(182,18,24,23));
        drawTitle(canvas,"Tu equipo actual",info.left+30*ui,info.top+60*ui,26*ui,ORANGE); drawSmall(canvas,"+ Vida inicial: "+upLife*6+" HP",info.left+30*ui,info.top+110*ui,19*ui,Color.WHITE); drawSmall(canvas,"+ Daño base: "+upPower*2+" puntos",info.left+30*ui,info.top+148*ui,19*ui,Color.WHITE); drawSmall(canvas,"+ Radio de recolección: "+upMagnet*28+" px",info.left+30*ui,info.top+186*ui,19*ui,Color.WHITE); drawSmall(canvas,"+ Probabilidad de botín raro: "+upLuck*8+"%",info.left+30*ui,info.top+224*ui,19*ui,Color.WHITE); drawSmall(canvas,"Dirección nueva: más tierra, metal, humo y equipo táctico;",info.left+30*ui,info.top+300*ui,17*ui,Color.rgb(206,211,195)); drawSmall(canvas,"menos neón, menos fantasía y más sensación de shooter móvil.",info.left+30*ui,info.top+330*ui,17*ui,Color.rgb(206,211,195));
        // The base costs 95, 110, 85 and 150 must match the ones in tryUpgradeAt, which is where
        // coins are actually charged.
        drawUpgrade(canvas,btnUpgradeLife,"Chaleco reforzado",upLife,5,costUpgrade(upLife,95),RED);drawUpgrade(canvas,btnUpgradePower,"Cañón calibrado",upPower,5,costUpgrade(upPower,110),ORANGE);drawUpgrade(canvas,btnUpgradeMagnet,"Bolsa táctica",upMagnet,5,costUpgrade(upMagnet,85),CYAN);drawUpgrade(canvas,btnUpgradeLuck,"Radar de suministros",upLuck,3,costUpgrade(upLuck,150),GREEN);
    }

    /**
     * The right label reads MAX at the cap, the price when affordable, or the missing amount: a
     * cost of 385 with 300 coins reads FALTAN 85.
     */
    private void drawUpgrade(Canvas c,RectF r,String name,int level,int max,int cost,int color){drawGlassPanel(c,r,18f*ui,Color.argb(178,19,25,23));p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(2f*ui);p.setColor(color);c.drawRoundRect(r,18f*ui,18f*ui,p);p.setStyle(Paint.Style.FILL);drawSmall(c,name+"  Nv. "+level+"/"+max,r.left+18*ui,r.centerY()+7*ui,18f*ui,Color.WHITE);String label=level>=max?"MAX":(coins>=cost?"COMPRAR "+cost:"FALTAN "+(cost-coins));drawSmall(c,label,r.right-145*ui,r.centerY()+7*ui,17f*ui,level>=max?GREEN:ORANGE);}
    /**
     * Static training text panel; only the back button reacts to touches on this screen.
     */
    private void drawTutorial(Canvas canvas){drawButton(canvas,btnBack,"ATRÁS",Color.rgb(94,101,94),false);RectF panel=new RectF(110*ui,105*ui,sw-110*ui,sh-80*ui);drawGlassPanel(canvas,panel,28f*ui,Color.argb(195,18,24,23));drawTitle(canvas,"Entrenamiento",panel.left+42*ui,panel.top+62*ui,34f*ui,ORANGE);float y=panel.top+125*ui;drawSmall(canvas,"1. Mueve con el joystick izquierdo. El operador apunta al enemigo más cercano con línea de visión.",panel.left+42*ui,y,20*ui,Color.WHITE);y+=44*ui;drawSmall(canvas,"2. Mantén FUEGO para presionar más rápido. Usa la habilidad cuando la pelea se cierre.",panel.left+42*ui,y,20*ui,Color.WHITE);y+=44*ui;drawSmall(canvas,"3. La zona de gas se encoge. Fuera del círculo perderás vida de forma constante.",panel.left+42*ui,y,20*ui,Color.WHITE);y+=44*ui;drawSmall(canvas,"4. Rompe suministros y recoge botiquines, placas, cargadores, adrenalina, monedas y datos.",panel.left+42*ui,y,20*ui,Color.WHITE);y+=44*ui;drawSmall(canvas,"5. Gana eliminando a todos los rivales antes de quedar atrapado en el cierre final.",panel.left+42*ui,y,20*ui,Color.WHITE);y+=70*ui;drawSmall(canvas,"Consejo: usa casas, contenedores y muros para cortar disparos y forzar duelos cortos.",panel.left+42*ui,y,20*ui,ORANGE);}

    /**
     * Draws the world layers after translating by the camera, from ground up to effects, then HUD,
     * controls and damage overlay in screen space. Call order is paint order, so the player covers
     * bots and particles cover the player.
     */
    private void drawGame(Canvas canvas){if(player==null)return;updateCamera();canvas.save();canvas.translate(-camX,-camY);drawWorld(canvas);drawZone(canvas);drawExtraction(canvas);for(DataCore core:dataCores)drawDataCore(canvas,core);for(AreaAttack attack:areaAttacks)drawAreaAttack(canvas,attack);for(Pickup pickup:pickups)drawPickup(canvas,pickup);for(Obstacle o:obstacles)drawObstacle(canvas,o);for(Bullet b:bullets)drawBullet(canvas,b);for(Bot bot:bots)drawBot(canvas,bot);drawBossEnemy(canvas,miniBoss);drawBossEnemy(canvas,finalBoss);drawPlayer(canvas);for(Particle part:particles)drawParticle(canvas,part);for(FloatingText f:floatingTexts)drawFloatingText(canvas,f);canvas.restore();drawHud(canvas);drawControls(canvas);drawDamageFeedback(canvas);}
    /**
     * Tiles the ground bitmap over the visible area, then draws the fixed roads, pads and decals
     * in world coordinates.
     */
    private void drawWorld(Canvas canvas){
        if (tileGround != null) {
            int tw = tileGround.getWidth(), th = tileGround.getHeight();
            // Starts one tile before the tile-aligned camera corner, so partial tiles cover the
            // left and top edges.
            int startX = (int)(camX / tw) * tw - tw, startY = (int)(camY / th) * th - th;
            int endX = (int)(camX + sw + tw), endY = (int)(camY + sh + th);
            for (int x = startX; x < endX; x += tw) for (int y = startY; y < endY; y += th) canvas.drawBitmap(tileGround, x, y, bitmapPaint);
        }
        // Two road strips, a horizontal one at y 650..820 and a vertical one at x 960..1130, each
        // with dash marks and a shadow edge.
        p.setStyle(Paint.Style.FILL); p.setColor(Color.rgb(38,39,36)); canvas.drawRect(0,650,MAP_W,820,p); canvas.drawRect(960,0,1130,MAP_H,p);
        p.setColor(Color.argb(95,188,164,93)); for(int x=20;x<MAP_W;x+=130) canvas.drawRect(x,731,x+58,740,p); for(int y=20;y<MAP_H;y+=130) canvas.drawRect(1042,y,1051,y+58,p);
        p.setColor(Color.argb(60,0,0,0)); canvas.drawRect(0,818,MAP_W,842,p); canvas.drawRect(1130,0,1153,MAP_H,p);
        p.setColor(Color.argb(95,82,86,78)); canvas.drawRoundRect(185,145,530,355,18,18,p); canvas.drawRoundRect(1710,170,2230,410,18,18,p); canvas.drawRoundRect(1560,1110,2180,1450,18,18,p);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3); p.setColor(Color.argb(90,24,26,24)); canvas.drawRoundRect(185,145,530,355,18,18,p); canvas.drawRoundRect(1710,170,2230,410,18,18,p); canvas.drawRoundRect(1560,1110,2180,1450,18,18,p); p.setStyle(Paint.Style.FILL);
        // Scattered ground details at fixed pseudo-random spots, skipped when well outside the view
        for(int i=0;i<76;i++){float x=(i*331+97)%MAP_W,y=(i*211+43)%MAP_H;if(x<=camX-120||x>=camX+sw+120||y<=camY-120||y>=camY+sh+120)continue;if(i%4==0){p.setColor(Color.argb(115,38,54,33));canvas.drawCircle(x,y,18+(i%5)*3,p);p.setColor(Color.argb(120,78,91,54));canvas.drawCircle(x+9,y-5,10,p);}else if(i%4==1){p.setColor(Color.argb(80,0,0,0));canvas.drawOval(x-28,y-11,x+28,y+11,p);}else if(i%4==2){p.setColor(Color.argb(135,76,62,45));canvas.drawRect(x-15,y-5,x+17,y+7,p);}else{p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(2);p.setColor(Color.argb(75,20,20,17));canvas.drawLine(x-21,y,x+19,y+8,p);p.setStyle(Paint.Style.FILL);}} 
        // Map border and a 240-unit grid drawn over everything else in the world layer.
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(8); p.setColor(Color.argb(155,82,88,76)); canvas.drawRect(0,0,MAP_W,MAP_H,p); p.setStrokeWidth(2); p.setColor(Color.argb(45,210,180,105)); for(int x=0;x<=MAP_W;x+=240)canvas.drawLine(x,0,x,MAP_H,p); for(int y=0;y<=MAP_H;y+=240)canvas.drawLine(0,y,MAP_W,y,p); p.setStyle(Paint.Style.FILL);
    }

    /**
     * The path holds a rectangle slightly larger than the map plus the zone circle. With EVEN_ODD
     * fill, only the area outside the circle is tinted as gas.
     */
    private void drawZone(Canvas c) {
        tempPath.reset();
        tempPath.addRect(-80, -80, 2480, 1680, Path.Direction.CW);
        tempPath.addCircle(zoneX, zoneY, zoneRadius, Path.Direction.CCW);
        tempPath.setFillType(Path.FillType.EVEN_ODD);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(84, 103, 116, 72));
        c.drawPath(tempPath, p);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(11);
        p.setColor(Color.argb(215, 220, 150, 60));
        c.drawCircle(zoneX, zoneY, zoneRadius, p);
        p.setStrokeWidth(3);
        p.setColor(Color.argb(170, 255, 224, 134));
        c.drawCircle(zoneX, zoneY, zoneRadius - 13, p);

        p.setStyle(Paint.Style.FILL);
        if (portalBmp != null) {
            // The portal marker at the zone center pulses between 68 and 80 half-size.
            float s = 74 + (float) Math.sin(pulse * 3.2f) * 6f;
            tempRect.set(zoneX - s, zoneY - s, zoneX + s, zoneY + s);
            c.drawBitmap(portalBmp, null, tempRect, bitmapPaint);
        }
    }

    /**
     * Draws a drop shadow, then a body styled by kind. Kind 0 alternates two colors by whether
     * left / 50 is even; kind 2 draws at least three sandbag ovals.
     */
    private void drawObstacle(Canvas c, Obstacle o) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(95, 0, 0, 0));
        c.drawRoundRect(o.rect.left + 10, o.rect.top + 12, o.rect.right + 12, o.rect.bottom + 16, 14, 14, p);
        if (o.kind == 0) {
            int base = ((int)o.rect.left / 50 % 2 == 0) ? Color.rgb(79, 88, 76) : Color.rgb(91, 64, 48);
            p.setColor(base);
            c.drawRoundRect(o.rect, 10, 10, p);
            p.setColor(Color.argb(150, 28, 30, 28));
            for (float x = o.rect.left + 12; x < o.rect.right; x += 24f) c.drawRect(x, o.rect.top + 4, x + 5, o.rect.bottom - 4, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3); p.setColor(Color.argb(190, 25, 27, 24)); c.drawRoundRect(o.rect, 10, 10, p);
        } else if (o.kind == 1) {
            p.setColor(Color.rgb(64, 66, 60));
            c.drawRoundRect(o.rect, 12, 12, p);
            p.setColor(Color.argb(95, 135, 123, 93));
            c.drawRoundRect(o.rect.left + 8, o.rect.top + 8, o.rect.right - 8, o.rect.bottom - 8, 8, 8, p);
            p.setColor(Color.argb(105, 0, 0, 0));
            c.drawRect(o.rect.left + 18, o.rect.top + 12, o.rect.right - 22, o.rect.top + 22, p);
            c.drawRect(o.rect.left + 16, o.rect.bottom - 24, o.rect.right - 16, o.rect.bottom - 14, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3); p.setColor(Color.argb(180, 25, 24, 22)); c.drawRoundRect(o.rect, 12, 12, p);
        } else {
            p.setColor(Color.rgb(103, 89, 63));
            c.drawRoundRect(o.rect, 20, 20, p);
            p.setColor(Color.argb(145, 58, 48, 34));
            int bags = Math.max(3, (int)(o.rect.width() / 38f));
            for (int i = 0; i < bags; i++) {
                float bx = o.rect.left + 8 + i * (o.rect.width() - 16) / bags;
                c.drawOval(bx, o.rect.top + 9, bx + 32, o.rect.bottom - 9, p);
            }
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2.5f); p.setColor(Color.argb(180, 35, 29, 22)); c.drawRoundRect(o.rect, 20, 20, p);
        }
        p.setStyle(Paint.Style.FILL);
    }

    /**
     * Non-crate pickups bob by up to 3.5 units, with a phase taken from x so neighbours move out
     * of step. Crates stay still and draw 22 % larger.
     */
    private void drawPickup(Canvas c, Pickup k) {
        Bitmap b = bitmapForPickup(k.type);
        float bob = k.type == PickupType.CRATE ? 0 : (float) Math.sin(pulse * 4.2f + k.x * 0.01f) * 3.5f;
        float scale = k.type == PickupType.CRATE ? 1.22f : 1f;
        float r = k.radius * scale;
        int color = colorForPickup(k.type);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(65, 0, 0, 0));
        c.drawOval(k.x - r * 0.75f, k.y + r * 0.48f, k.x + r * 0.75f, k.y + r * 0.83f, p);
        p.setColor(Color.argb(52, Color.red(color), Color.green(color), Color.blue(color)));
        c.drawCircle(k.x, k.y + bob, r * (k.type == PickupType.CRATE ? 1.14f : 1.05f), p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(k.type == PickupType.CRATE ? 5 : 3);
        p.setColor(Color.argb(185, Color.red(color), Color.green(color), Color.blue(color)));
        c.drawCircle(k.x, k.y + bob, r * (1.02f + (float) Math.sin(pulse * 5f) * 0.035f), p);
        p.setStyle(Paint.Style.FILL);
        if (b != null) {
            tempRect.set(k.x - r, k.y - r + bob, k.x + r, k.y + r + bob);
            c.drawBitmap(b, null, tempRect, bitmapPaint);
        } else {
            p.setColor(ORANGE);
            c.drawCircle(k.x, k.y + bob, r, p);
        }
    }

    /**
     * Collected cores are skipped. The name label floats 52 units above the core.
     */
    private void drawDataCore(Canvas c, DataCore d) {
        if (d.collected) return;
        float bob = (float) Math.sin(pulse * 3.4f + d.x * 0.01f) * 4f;
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(75, 0, 0, 0));
        c.drawOval(d.x - 34, d.y + 30, d.x + 34, d.y + 48, p);
        p.setColor(Color.argb(70, 244, 222, 156));
        c.drawCircle(d.x, d.y + bob, 48 + (float) Math.sin(pulse * 6f) * 3f, p);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(4); p.setColor(Color.argb(210, 244, 222, 156));
        c.drawCircle(d.x, d.y + bob, 42, p);
        p.setStyle(Paint.Style.FILL);
        if (iconDataCore != null) { tempRect.set(d.x - 34, d.y - 34 + bob, d.x + 34, d.y + 34 + bob); c.drawBitmap(iconDataCore, null, tempRect, bitmapPaint); }
        drawCentered(c, d.name, d.x, d.y - 52 + bob, 15, Color.WHITE);
    }

    /**
     * Drawn only once extraction is active: orange and BLOQUEADA until the final boss dies, green
     * afterwards.
     */
    private void drawExtraction(Canvas c) {
        if (!extractionActive) return;
        int color = extractionUnlocked ? GREEN : ORANGE;
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(45, Color.red(color), Color.green(color), Color.blue(color)));
        c.drawCircle(extractionX, extractionY, EXTRACTION_RADIUS, p);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(5); p.setColor(Color.argb(215, Color.red(color), Color.green(color), Color.blue(color)));
        c.drawCircle(extractionX, extractionY, EXTRACTION_RADIUS + (float) Math.sin(pulse * 4f) * 7f, p);
        p.setStyle(Paint.Style.FILL);
        if (iconExtraction != null) { tempRect.set(extractionX - 42, extractionY - 42, extractionX + 42, extractionY + 42); c.drawBitmap(iconExtraction, null, tempRect, bitmapPaint); }
        drawCentered(c, extractionUnlocked ? "EXTRACCION" : "BLOQUEADA", extractionX, extractionY - EXTRACTION_RADIUS - 16, 18, color);
    }

    /**
     * prog runs from 1 toward 0 as the warning counts down, so the fill fades and the ring shrinks
     * toward 88 % of the radius. After detonation timer restarts at 0.28, so a 1 s grenade shows
     * prog 0.28 while it lingers.
     */
    private void drawAreaAttack(Canvas c, AreaAttack a) {
        // The max keeps a zero warning from dividing by zero.
        float prog = clamp01(a.timer / Math.max(0.001f, a.warning));
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb((int)(65 + 55 * prog), 201, 57, 48));
        c.drawCircle(a.x, a.y, a.radius, p);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(4); p.setColor(Color.argb(220, 255, 205, 120));
        c.drawCircle(a.x, a.y, a.radius * (0.88f + 0.12f * prog), p);
        p.setStyle(Paint.Style.FILL);
    }

    /**
     * Absent or dead bosses are skipped. The final boss gets a red ring, a larger sprite (168 vs
     * 130) and a wider health bar.
     */
    private void drawBossEnemy(Canvas c, BossEnemy b) {
        if (b == null || b.hp <= 0) return;
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(95, 0, 0, 0));
        c.drawOval(b.x - b.radius * 1.35f, b.y + b.radius * 0.76f, b.x + b.radius * 1.35f, b.y + b.radius * 1.25f, p);
        int col = b.finalBoss ? RED : ORANGE;
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(b.finalBoss ? 5 : 4); p.setColor(Color.argb(185, Color.red(col), Color.green(col), Color.blue(col)));
        c.drawCircle(b.x, b.y, b.radius + 18 + (float) Math.sin(pulse * 5f) * 2f, p);
        p.setStyle(Paint.Style.FILL);
        Bitmap bb = b.finalBoss ? bossBmp : eliteBmp;
        drawEntityBitmap(c, bb, b.x, b.y, b.finalBoss ? 168 : 130, b.facingDeg, Color.WHITE);
        drawWorldBar(c, b.x, b.y - b.radius - 38, b.finalBoss ? 126 : 102, 10, b.hp / b.maxHp, b.finalBoss ? RED : ORANGE);
        drawCentered(c, b.name, b.x, b.y - b.radius - 48, b.finalBoss ? 17 : 15, Color.WHITE);
    }

    private int colorForPickup(PickupType t) {
        switch (t) {
            case MED: return GREEN; case COIN: return ORANGE; case SHIELD: return CYAN;
            case ENERGY: return VIOLET; case RAPID: return Color.rgb(228, 204, 86);
            case CORE: return Color.rgb(244, 222, 156); case CRATE: return Color.rgb(235, 145, 62);
            default: return ORANGE;
        }
    }

    private Bitmap bitmapForPickup(PickupType t) {
        switch (t) {
            case MED: return pickupMed; case COIN: return pickupCoin; case SHIELD: return pickupShield;
            case ENERGY: return pickupEnergy; case RAPID: return pickupRapid; case CORE: return pickupCore; case CRATE: return crateBmp;
            default: return pickupCore;
        }
    }

    /**
     * Draws shadow, rings, a low-health pulse, the sprite, a muzzle flash while recoiling, a
     * shield or invulnerability ring and two world bars. The low-health ring and red bar start at
     * 35 % health.
     */
    private void drawPlayer(Canvas c) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(85, 0, 0, 0));
        c.drawOval(player.x - 52, player.y + 38, player.x + 52, player.y + 66, p);

        float baseVisual = Math.max(PLAYER_VISUAL_MIN_SIZE, player.radius * PLAYER_VISUAL_SCALE);
        float recoilBoost = player.recoilTime > 0f ? 1.035f : 1f;
        float pSize = baseVisual * recoilBoost;
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(4); p.setColor(Color.argb(205, 246, 232, 188));
        c.drawCircle(player.x, player.y, player.radius + 15, p); p.setStyle(Paint.Style.FILL);
        // The shifts and masks take CYAN's red, green and blue bytes to build a translucent copy.
        p.setColor(Color.argb(55, CYAN >> 16 & 255, CYAN >> 8 & 255, CYAN & 255));
        c.drawCircle(player.x, player.y, player.radius + 18, p);

        float hpR = playerHealthRatio();
        if (hpR <= 0.35f) {
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(5); p.setColor(Color.argb(125 + (int)(Math.sin(pulse * 12f) * 40), 201, 57, 48));
            c.drawCircle(player.x, player.y, player.radius + 24, p); p.setStyle(Paint.Style.FILL);
        }
        drawEntityBitmap(c, heroBmps[selectedHero], player.x, player.y, pSize, player.facingDeg, Color.WHITE);

        if (player.recoilTime > 0f) {
            float a = (float) Math.toRadians(player.facingDeg);
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.argb(225, 255, 224, 118));
            c.drawCircle(player.x + (float) Math.cos(a) * 50, player.y + (float) Math.sin(a) * 50, 14, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeWidth(5);
            p.setColor(Color.argb(180, 255, 232, 142));
            c.drawLine(player.x + (float) Math.cos(a) * 28, player.y + (float) Math.sin(a) * 28,
                    player.x + (float) Math.cos(a) * 72, player.y + (float) Math.sin(a) * 72, p);
            p.setStrokeCap(Paint.Cap.BUTT);
            p.setStyle(Paint.Style.FILL);
        }

        // When invulnerable, the ring uses the invulnerability color even if shield is present.
        if (player.shield > 1 || player.invuln > 0) {
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(4); p.setColor(player.invuln > 0 ? Color.argb(220, 255, 184, 74) : Color.argb(170, CYAN >> 16 & 255, CYAN >> 8 & 255, CYAN & 255));
            c.drawCircle(player.x, player.y, player.radius + 13 + (float) Math.sin(pulse * 10f) * 2f, p); p.setStyle(Paint.Style.FILL);
        }

        int hpColor = hpR <= 0.35f ? RED : GREEN;
        drawWorldBar(c, player.x, player.y - player.radius - 33, 84, 9, hpR, hpColor);
        if (player.maxShield > 0 && (player.shield > 1 || displayShield > 1)) drawWorldBar(c, player.x, player.y - player.radius - 20, 72, 6, playerShieldRatio(), CYAN);
    }

    /**
     * Ring and bar colors follow kind: 0 red, 1 cyan, 2 green.
     */
    private void drawBot(Canvas c, Bot b) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(78, 0, 0, 0));
        c.drawOval(b.x - 45, b.y + 34, b.x + 45, b.y + 58, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2.5f);
        p.setColor(b.kind == 0 ? Color.argb(160, 201, 57, 48) : b.kind == 1 ? Color.argb(150, 132, 164, 154) : Color.argb(150, 119, 154, 93));
        c.drawCircle(b.x, b.y, b.radius + 12, p);
        p.setStyle(Paint.Style.FILL);
        // The modulo keeps any kind value inside the three bitmaps.
        Bitmap body = botBmps[b.kind % botBmps.length];
        float size = Math.max(BOT_VISUAL_MIN_SIZE, b.radius * BOT_VISUAL_SCALE);
        drawEntityBitmap(c, body, b.x, b.y, size, b.facingDeg, Color.WHITE);
        drawWorldBar(c, b.x, b.y - b.radius - 22, 62, 7, b.hp / b.maxHp, b.kind == 0 ? RED : b.kind == 1 ? CYAN : GREEN);
    }

    /**
     * Builds a matrix that centers the bitmap on the origin, scales its longer side to size,
     * rotates by 90 degrees plus the facing, then moves it to x,y. The post operations apply in
     * that order, so a facing of 0 (toward +x) yields a 90-degree rotation.
     */
    private void drawEntityBitmap(Canvas c, Bitmap b, float x, float y, float size, float deg, int tint) {
        if (b == null) return;
        tempMatrix.reset();
        float sx = size / Math.max(b.getWidth(), b.getHeight());
        tempMatrix.postTranslate(-b.getWidth() * 0.5f, -b.getHeight() * 0.5f);
        tempMatrix.postScale(sx, sx);
        tempMatrix.postRotate(90f + deg);
        tempMatrix.postTranslate(x, y);
        c.drawBitmap(b, tempMatrix, bitmapPaint);
    }

    /**
     * Draws two trails behind the bullet along its velocity, covering 55 ms and 25 ms of travel,
     * then a bright head. A 790-speed bullet trails about 43 units.
     */
    private void drawBullet(Canvas c, Bullet b) {
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(b.radius * 1.4f);
        p.setColor(Color.argb(95, Color.red(b.color), Color.green(b.color), Color.blue(b.color)));
        c.drawLine(b.x - b.vx * 0.055f, b.y - b.vy * 0.055f, b.x, b.y, p);
        p.setStrokeWidth(Math.max(3f, b.radius * 0.55f));
        p.setColor(b.color);
        c.drawLine(b.x - b.vx * 0.025f, b.y - b.vy * 0.025f, b.x, b.y, p);
        p.setStrokeCap(Paint.Cap.BUTT);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(220, 245, 221, 148));
        c.drawCircle(b.x, b.y, Math.max(2.4f, b.radius * 0.33f), p);
    }

    /**
     * Alpha and size both shrink linearly with remaining life.
     */
    private void drawParticle(Canvas c, Particle part) {
        float tt = Math.max(0f, part.life / part.maxLife);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb((int) (220 * tt), Color.red(part.color), Color.green(part.color), Color.blue(part.color)));
        c.drawCircle(part.x, part.y, part.size * tt, p);
    }

    private void drawFloatingText(Canvas c, FloatingText ft) {
        float tt = Math.max(0f, ft.life / ft.maxLife);
        drawCentered(c, ft.text, ft.x, ft.y, ft.size * ui, Color.argb((int) (255 * tt), Color.red(ft.color), Color.green(ft.color), Color.blue(ft.color)));
    }

    /**
     * Draws the status panel at top left, the zone timer at top center, the minimap, pause glyph,
     * combo, boss bar and objective prompt, plus a pulsing overlay while the player stands outside
     * the gas circle.
     */
    private void drawHud(Canvas c) {
        float pad = 18f * ui;
        tempRect.set(pad, pad, 462f * ui, 196f * ui);
        drawGlassPanel(c, tempRect, 14f * ui, Color.argb(178, 11, 14, 13));
        drawSmall(c, heroNames[selectedHero], pad + 18f * ui, pad + 30f * ui, 18f * ui, Color.WHITE);
        // "Vivos" counts live bots plus the player; bosses are not included.
        drawSmall(c, "Vivos: " + (bots.size() + 1) + "   Bajas: " + kills + "   Botín: " + matchCoins, pad + 18f * ui, pad + 60f * ui, 16f * ui, Color.rgb(214, 216, 203));
        drawStatusBar(c, "VIDA", player.hp, player.maxHp, displayHealth, pad + 18f * ui, pad + 76f * ui, 404f * ui, 15f * ui, playerHealthRatio() <= 0.35f ? RED : GREEN);
        drawStatusBar(c, "ESCUDO", player.shield, player.maxShield, displayShield, pad + 18f * ui, pad + 112f * ui, 404f * ui, 12f * ui, CYAN);
        drawSmall(c, "Arma: " + currentWeaponName(), pad + 18f * ui, pad + 150f * ui, 15f * ui, CYAN);
        drawSmall(c, "Nucleos: " + dataCoresCollected + "/3   " + difficultyName(), pad + 18f * ui, pad + 172f * ui, 14f * ui, Color.rgb(228, 224, 200));
        // The recent-damage line stays for 2.4 s of match time after a hit.
        if (matchTime - lastDamageTime < 2.4f && lastDamageAmount > 0f) {
            drawSmall(c, "Dano: " + lastDamageSource + " -" + (int) Math.ceil(lastDamageAmount), pad + 155f * ui, pad + 150f * ui, 15f * ui, lastDamageSource.equals("Gas") ? ORANGE : RED);
        }
        float zx = sw * 0.5f - 205f * ui;
        tempRect.set(zx, 18f * ui, zx + 410f * ui, 77f * ui);
        drawGlassPanel(c, tempRect, 14f * ui, Color.argb(170, 11, 14, 13));
        // The countdown runs to the end of the shrink, gas delay plus zoneDuration. With
        // zoneDuration 145 at matchTime 100 it shows 73 s, and the bar shows that remainder over
        // the full 173 s.
        float zoneRemaining = Math.max(0f, zoneDuration + GAS_DELAY_SECONDS - matchTime);
        String zoneState = matchTime < GAS_DELAY_SECONDS ? "Zona estable " + (int) (GAS_DELAY_SECONDS - matchTime) + "s" : "Gas cierra en " + (int) zoneRemaining + "s";
        drawCentered(c, zoneState, tempRect.centerX(), tempRect.top + 27f * ui, 17f * ui, ORANGE);
        drawBar(c, tempRect.left + 22f * ui, tempRect.top + 40f * ui, tempRect.width() - 44f * ui, 9f * ui, zoneRemaining / (zoneDuration + GAS_DELAY_SECONDS), GREEN);
        drawMiniMap(c);
        tempRect.set(sw - 75f * ui, 16f * ui, sw - 18f * ui, 70f * ui);
        drawGlassPanel(c, tempRect, 12f * ui, Color.argb(185, 13, 16, 15));
        // The pause glyph box lines up with the touch area in isPauseHit.
        drawCentered(c, "II", tempRect.centerX(), tempRect.centerY() + 8f * ui, 25f * ui, Color.WHITE);
        if (combo > 1 && comboTimer > 0f) {
            drawCentered(c, "RACHA x" + combo, sw * 0.5f, ui * 120f, 28f * ui, ORANGE);
        }
        drawBossHud(c);
        drawObjectivePrompt(c);
        if (distance(player.x, player.y, zoneX, zoneY) > zoneRadius) {
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.argb((int) (Math.sin(pulse * 14f) * 18) + 55, 103, 116, 72));
            c.drawRect(0, 0, sw, sh, p);
            drawCentered(c, "¡FUERA DEL GAS!", sw * 0.5f, sh * 0.18f, 25f * ui, Color.WHITE);
        }
    }

    /**
     * Only a living final boss gets the top health bar; the hunter shows just its world bar.
     */
    private void drawBossHud(Canvas c) {
        BossEnemy boss = finalBoss != null && finalBoss.hp > 0 ? finalBoss : null;
        if (boss == null) return;
        float w = Math.min(620f * ui, sw * 0.44f);
        float x = sw * 0.5f - w * 0.5f;
        float y = 86f * ui;
        tempRect.set(x, y, x + w, y + 54f * ui);
        drawGlassPanel(c, tempRect, 12f * ui, Color.argb(188, 12, 15, 14));
        drawCentered(c, boss.name, tempRect.centerX(), y + 23f * ui, 17f * ui, Color.WHITE);
        drawBar(c, x + 28f * ui, y + 34f * ui, w - 56f * ui, 10f * ui, boss.hp / boss.maxHp, RED);
    }

    /**
     * A timed center message takes priority over the extraction prompts.
     */
    private void drawObjectivePrompt(Canvas c) {
        if (centerMessageTime > 0f) {
            drawCentered(c, centerMessage, sw * 0.5f, sh * 0.19f, 27f * ui, centerMessageColor);
            return;
        }
        // EXTRACTION_RADIUS is in world units, measured from the player to the extraction point.
        if (extractionUnlocked && extractionActive && distance(player.x, player.y, extractionX, extractionY) < EXTRACTION_RADIUS) {
            // The ceiling of progress, clamped to 3, shows 1, 2, 3 as the seconds pass.
            drawCentered(c, "Extrayendo... " + Math.min(3, (int) Math.ceil(extractionProgress)) + "/3", sw * 0.5f, sh * 0.19f, 25f * ui, GREEN);
        } else if (extractionActive && !extractionUnlocked) {
            drawCentered(c, finalBossSpawned ? "Elimina al Custodio para extraer" : "Dirigete al punto seguro", sw * 0.5f, sh * 0.19f, 22f * ui, ORANGE);
        }
    }

    private void drawMiniMap(Canvas c) {
        float mapW = 138f * ui;
        float mapH = 138f * ui;
        float mx = sw - mapW - 92f * ui;
        float my = 17f * ui;
        tempRect2.set(mx, my, mx + mapW, my + mapH);
        drawGlassPanel(c, tempRect2, 12f * ui, Color.argb(160, 11, 14, 13));
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2f * ui);
        p.setColor(Color.argb(135, 205, 169, 93));
        c.drawRoundRect(tempRect2, 12f * ui, 12f * ui, p);
        // Scale the 2400 x 1600 world onto the map square
        float sx = mapW / MAP_W;
        // The two axes scale differently, 138 / 2400 = 0.0575 per x unit and 138 / 1600 = 0.08625
        // per y unit. The zone circle uses the x scale for its radius.
        float sy = mapH / MAP_H;
        p.setColor(Color.argb(85, 220, 150, 60));
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2f * ui);
        c.drawCircle(mx + zoneX * sx, my + zoneY * sy, zoneRadius * sx, p);
        p.setStyle(Paint.Style.FILL);
        p.setColor(GREEN);
        c.drawCircle(mx + player.x * sx, my + player.y * sy, 4.2f * ui, p);
        p.setColor(Color.rgb(244, 222, 156));
        for (DataCore core : dataCores) {
            if (!core.collected) c.drawCircle(mx + core.x * sx, my + core.y * sy, 4.2f * ui, p);
        }
        if (extractionActive) {
            p.setColor(extractionUnlocked ? GREEN : ORANGE);
            c.drawRect(mx + extractionX * sx - 4f * ui, my + extractionY * sy - 4f * ui, mx + extractionX * sx + 4f * ui, my + extractionY * sy + 4f * ui, p);
        }
        p.setColor(RED);
        for (Bot b : bots) c.drawCircle(mx + b.x * sx, my + b.y * sy, 2.5f * ui, p);
        if (miniBoss != null && miniBoss.hp > 0) c.drawCircle(mx + miniBoss.x * sx, my + miniBoss.y * sy, 4.5f * ui, p);
        if (finalBoss != null && finalBoss.hp > 0) c.drawCircle(mx + finalBoss.x * sx, my + finalBoss.y * sy, 6f * ui, p);
    }

    /**
     * Knob and base come from the joystick fields. While on cooldown the ability button greys out
     * and shows the remaining seconds.
     */
    private void drawControls(Canvas c) {
        float joyR = JOYSTICK_RADIUS * ui;
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(joystickActive ? 62 : 38, 255, 255, 255));
        c.drawCircle(joyBaseX, joyBaseY, joyR, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(4f * ui);
        p.setColor(Color.argb(joystickActive ? 190 : 135, 205, 169, 93));
        c.drawCircle(joyBaseX, joyBaseY, joyR, p);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(joystickActive ? 210 : 150, 205, 169, 93));
        c.drawCircle(joyKnobX, joyKnobY, 38f * ui, p);

        drawCircleButton(c, fireBtnX, fireBtnY, 72f * ui, fireHeld ? ORANGE : Color.rgb(109, 121, 102), "FUEGO", 14f * ui);

        int abilityColor = player.abilityCd <= 0 ? ORANGE : Color.rgb(72, 76, 70);
        drawCircleButton(c, abilityBtnX, abilityBtnY, 58f * ui, abilityColor, "HAB.", 13f * ui);

        if (player.abilityCd > 0) {
            // %.0f rounds, so 0.4 s left shows "0".
            drawCentered(c, String.format(Locale.US, "%.0f", player.abilityCd), abilityBtnX, abilityBtnY + 4f * ui, 23f * ui, Color.WHITE);
        }
        drawCircleButton(c, weaponBtnX, weaponBtnY, 45f * ui, weaponColor(), "ARMA", 11f * ui);
        drawCentered(c, currentWeaponName(), weaponBtnX, weaponBtnY - 57f * ui, 13f * ui, Color.WHITE);
    }

    private void drawCircleButton(Canvas c, float x, float y, float r, int color, String label, float textSize) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(55, Color.red(color), Color.green(color), Color.blue(color)));
        c.drawCircle(x, y, r + 11f * ui, p);
        p.setColor(Color.argb(170, Color.red(color), Color.green(color), Color.blue(color)));
        c.drawCircle(x, y, r, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(4f * ui);
        p.setColor(Color.argb(210, 255, 255, 255));
        c.drawCircle(x, y, r, p);
        p.setStyle(Paint.Style.FILL);
        drawCentered(c, label, x, y + 6f * ui, textSize, Color.WHITE);
    }

    /**
     * A dark overlay covers the frozen game, with resume and menu buttons at the rectangles set in
     * layoutMenuButtons.
     */
    private void drawPause(Canvas c) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(175, 0, 0, 0));
        c.drawRect(0, 0, sw, sh, p);
        drawCentered(c, "PAUSA", sw * 0.5f, sh * 0.38f, 42f * ui, Color.WHITE);
        drawButton(c, btnResume, "CONTINUAR", ORANGE, true);
        drawButton(c, btnPauseMenu, "SALIR AL MENÚ", ORANGE, false);
    }

    /**
     * The result panel takes 78 % of the screen, up to 1040 by 680 ui-units. The stats grid starts
     * below the wrapped subtitle and at least 218 units from the panel top.
     */
    private void drawEnd(Canvas c) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(endVictory ? 160 : 190, 0, 0, 0));
        c.drawRect(0, 0, sw, sh, p);
        int accent = endVictory ? GREEN : RED;
        p.setColor(Color.argb(endVictory ? 34 : 46, Color.red(accent), Color.green(accent), Color.blue(accent)));
        c.drawCircle(sw * 0.5f, sh * 0.42f, Math.min(sw, sh) * 0.42f, p);
        float panelW = Math.min(sw * 0.78f, 1040f * ui);
        float panelH = Math.min(sh * 0.78f, 680f * ui);
        tempRect2.set(sw * 0.5f - panelW * 0.5f, sh * 0.5f - panelH * 0.5f, sw * 0.5f + panelW * 0.5f, sh * 0.5f + panelH * 0.5f);
        drawGlassPanel(c, tempRect2, 32f * ui, Color.argb(226, 14, 20, 18));
        drawAccentEdge(c, tempRect2, accent, false);
        drawSmall(c, endVictory ? "OPERACIÓN COMPLETADA" : "OPERACIÓN FALLIDA", tempRect2.left + 44f * ui, tempRect2.top + 44f * ui, resultBodySize * 0.78f, Color.rgb(190, 202, 188));
        drawTitle(c, endTitle, tempRect2.left + 44f * ui, tempRect2.top + 104f * ui, resultTitleSize, endVictory ? GREEN : RED);
        float subtitleBottom = drawWrappedText(c, endVictory ? "Extracción registrada. Recursos asegurados y progreso actualizado." : endSubtitle,
                tempRect2.left + 46f * ui, tempRect2.top + 146f * ui, tempRect2.width() - 92f * ui, resultBodySize, Color.WHITE, 1.24f);
        float statsTop = Math.max(tempRect2.top + 218f * ui, subtitleBottom + 24f * ui);
        float statLeft = tempRect2.left + 44f * ui;
        float gap = 16f * ui;
        float statW = (tempRect2.width() - 88f * ui - gap) * 0.5f;
        float statH = 58f * ui;
        drawResultStat(c, statLeft, statsTop, statW, statH, "Dificultad", difficultyName(), ORANGE);
        drawResultStat(c, statLeft + statW + gap, statsTop, statW, statH, "Núcleos", dataCoresCollected + "/3", CYAN);
        statsTop += statH + gap;
        drawResultStat(c, statLeft, statsTop, statW, statH, "Supervivencia", formatTime((int) matchTime), Color.rgb(232, 226, 204));
        drawResultStat(c, statLeft + statW + gap, statsTop, statW, statH, "Bajas / racha", kills + " / x" + bestCombo, CYAN);
        statsTop += statH + gap;
        drawResultStat(c, statLeft, statsTop, statW, statH, "Recompensa", "+" + (int) endRewardCoins + " monedas", GREEN);
        drawResultStat(c, statLeft + statW + gap, statsTop, statW, statH, "Custodio", finalBossDefeated ? "Eliminado" : "Pendiente", finalBossDefeated ? GREEN : RED);
        // The summary line sits 26 units above the buttons or 138 above the panel bottom,
        // whichever is higher.
        float summaryY = Math.min(btnReplay.top - 26f * ui, tempRect2.bottom - 138f * ui);
        drawCentered(c, "Total: " + coins + " monedas  •  Extracciones: " + wins + "  •  +" + (int) endRewardXp + " XP", tempRect2.centerX(), summaryY, resultBodySize * 0.88f, Color.rgb(220, 225, 208));
        drawButton(c, btnReplay, "OTRA RONDA", CYAN, true);
        drawButton(c, btnEndMenu, "MENÚ", ORANGE, false);
    }

    /**
     * Outside PLAYING only effects age, so pause and menus freeze the match. During play the
     * subsystems run in a fixed order: the director spawns before movement, bullets move after
     * actors, and objectives, bosses and extraction see the updated positions in the same frame.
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

        // Once the player has used a control and 20 s have passed, any longer aggro delay is cut
        // to 1.5 s.
        if (playerEngaged && matchTime > 20f && botAggroDelay > 1.5f) {
            botAggroDelay = 1.5f;
        }

        if (botAggroDelay > 0f) botAggroDelay -= dt;

        zoneRadius = currentZoneRadius();

        // The combo resets when its timer runs out; each kill sets the timer back to 4.2 s.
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

        // crateTimer starts at 8 in startMatch, so the first timed crate drops 10 s in, then every
        // 18 s.
        if (crateTimer > 18f) {
            crateTimer = 0f;
            spawnPickup(PickupType.CRATE, randomRange(180f, 2220f), randomRange(180f, 1420f));
            addText("SUMINISTROS", player.x, player.y - 85f, ORANGE, 20f, 1.1f);
        }

        // Outside the safe zone the gas hurts once the shrinking has started.
        if (matchTime > GAS_DELAY_SECONDS && distance(player.x, player.y, zoneX, zoneY) > zoneRadius) {
            applyDamageToPlayer(zoneDamagePerSecond() * dt, "Gas");
        }
    }

    /**
     * Spawn director. It first helps a struggling early player, then releases one bot once the
     * planned total, the help pause, the active cap and local crowding all allow it and the spawn
     * timer has run out.
     */
    private void updateDifficultyDirector(float dt) {
        if (matchFinished || player == null) return;

        if (playerNeedsEarlyHelp()) {
            // While help is needed, spawning pauses for at least 8 s, and a support pickup appears
            // at most once every 18 s.
            assistSpawnPauseTimer = Math.max(assistSpawnPauseTimer, 8.0f);
            if (emergencyLootTimer <= 0f) {
                emergencyLootTimer = 18.0f;
                spawnSupportPickupNearPlayer();
            }
        }

        if (botsSpawned >= targetBotsThisMatch) return;
        if (assistSpawnPauseTimer > 0f) return;
        if (bots.size() >= maxActiveBotsForPhase()) return;

        // With two bots already within 560 units in the first minute, the timer is held at 3.5 s
        // or more instead of counting down.
        int nearby = botsNearPlayer(560f);
        int localCap = matchTime < 60f ? 2 : 3;
        if (nearby >= localCap) {
            botSpawnTimer = Math.max(botSpawnTimer, 3.5f);
            return;
        }

        botSpawnTimer -= dt;
        if (botSpawnTimer > 0f) return;

        // A failed placement retries after 2 s instead of the usual interval.
        if (spawnBot(botsSpawned)) {
            botsSpawned++;
            botSpawnTimer = nextSpawnInterval();
        } else {
            botSpawnTimer = 2.0f;
        }
    }

    /**
     * Four phases by match time: under 20 s, under 60 s, under 120 s, and later. Most tuning
     * methods below switch on this index.
     */
    private int difficultyPhase() {
        if (matchTime < 20f) return 0;
        if (matchTime < 60f) return 1;
        if (matchTime < 120f) return 2;
        return 3;
    }

    /**
     * While the final boss lives, the cap drops to 2 (3 on red zone). Otherwise it is the phase
     * base plus the difficulty delta, clamped to 1..8; red zone in the late phase gives 7 + 1 = 8.
     */
    private int maxActiveBotsForPhase() {
        if (finalBoss != null && finalBoss.hp > 0f) return difficultyIndex == 2 ? 3 : 2;
        int base;
        switch (difficultyPhase()) {
            case 0: base = MAX_BOTS_EARLY; break;
            case 1: base = MAX_BOTS_MID; break;
            case 2: base = MAX_BOTS_COMBAT; break;
            default: base = MAX_BOTS_LATE; break;
        }
        return clampInt(base + DIFF_MAX_BOT_DELTA[difficultyIndex], 1, 8);
    }

    /**
     * Random interval for the phase, cut 18 % when the player is doing well and raised 35 % when
     * help or relief applies, then scaled by difficulty. Example: phase 2 rolls 7.5, doing well
     * gives 6.15, and the recruit factor 1.32 gives 8.12 s.
     */
    private float nextSpawnInterval() {
        float base;
        switch (difficultyPhase()) {
            case 0: base = randomRange(BOT_SPAWN_START_MIN, BOT_SPAWN_START_MAX); break;
            case 1: base = randomRange(BOT_SPAWN_MID_MIN, BOT_SPAWN_MID_MAX); break;
            case 2: base = randomRange(BOT_SPAWN_COMBAT_MIN, BOT_SPAWN_COMBAT_MAX); break;
            default: base = randomRange(BOT_SPAWN_LATE_MIN, BOT_SPAWN_LATE_MAX); break;
        }

        if (playerDoingWell()) base *= 0.82f;
        if (playerNeedsEarlyHelp() || noKillPressureRelief()) base *= 1.35f;
        return base * DIFF_SPAWN_INTERVAL[difficultyIndex];
    }

    /**
     * The shrink fraction is time since the gas delay over zoneDuration, plus 0.0012 per second
     * past 120 s. With start 1080, end 265 and duration 145, at matchTime 150 the fraction is 122
     * / 145 + 0.036 ≈ 0.877, giving a radius of about 365.
     */
    private float currentZoneRadius() {
        float t = Math.max(0f, matchTime - GAS_DELAY_SECONDS);
        // This local p shadows the Paint field p inside this method only.
        float p = clamp01(t / zoneDuration);
        if (matchTime > 120f) {
            p = clamp01(p + (matchTime - 120f) * 0.0012f);
        }
        return lerp(zoneStartRadius, zoneEndRadius, p);
    }

    /**
     * Gas damage per second steps through 3.2 and 6.2, then grows from 9.2 by 0.045 per second
     * past 120 s up to 16, times the difficulty factor. At 150 s on red zone this is 10.55 × 1.2 ≈
     * 12.7 per second.
     */
    private float zoneDamagePerSecond() {
        float base;
        if (matchTime < 60f) {
            base = 3.2f;
        } else if (matchTime < 120f) {
            base = 6.2f;
        } else {
            base = Math.min(16f, 9.2f + (matchTime - 120f) * 0.045f);
        }
        return base * DIFF_GAS_DAMAGE[difficultyIndex];
    }

    /**
     * True only in the first 60 s while health is below 35 % of max.
     */
    private boolean playerNeedsEarlyHelp() {
        if (player == null || matchTime >= EARLY_HELP_WINDOW) return false;
        return player.hp / player.maxHp < EARLY_HELP_HEALTH;
    }

    /**
     * Relief window between 45 and 95 s when the player has gone 45 s without a kill. lastKillTime
     * starts at 0, so the window can open just after 45 s in a match with no kills.
     */
    private boolean noKillPressureRelief() {
        return matchTime > 45f && matchTime - lastKillTime > 45f && matchTime < 95f;
    }

    /**
     * Operator precedence makes this (4 or more kills before 90 s) or combo ≥ 3 or bestCombo ≥ 4.
     * Once bestCombo reaches 4, it stays true for the rest of the match.
     */
    private boolean playerDoingWell() {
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

    /**
     * Movement multiplier for bots: a phase base scaled by the help, relief and doing-well
     * factors, clamped to 0.58..1.22.
     */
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

    /**
     * Bullet damage multiplier, also scaled by difficulty and clamped to 0.34..1.38. Phase 0 on
     * operator gives 0.52 × 0.88 ≈ 0.46; with early help 0.52 × 0.72 × 0.88 ≈ 0.33 rises to the
     * 0.34 floor.
     */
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

    /**
     * Multiplies each bot's fireDelay, so higher means slower fire; clamped to 0.82..1.90.
     */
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

    /**
     * Aim spread in world units, the half-width of the random box around the player. Phase 1 with
     * a bot offset of 10 on recruit gives (10 + 92) × 1.36 ≈ 139, and the result is never under
     * 18.
     */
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
        return Math.max(18f, (bot.aimError + base) * DIFF_AIM_ERROR[difficultyIndex]);
    }

    /**
     * Enemy bullet speed grows by phase, from 535 to 660.
     */
    private float enemyBulletSpeed() {
        switch (difficultyPhase()) {
            case 0: return 535f;
            case 1: return 575f;
            case 2: return 620f;
            default: return 660f;
        }
    }

    /**
     * Counts down the player's timers, moves by the joystick and auto-fires at the nearest visible
     * hostile within 820 units.
     */
    private void updatePlayer(float dt) {
        if (player.abilityCd > 0f) player.abilityCd -= dt;
        if (player.rapidTime > 0f) player.rapidTime -= dt;
        if (player.invuln > 0f) player.invuln -= dt;
        if (player.recoilTime > 0f) player.recoilTime -= dt;

        // rapidTime also adds 18 % move speed.
        float speed = player.speed * (player.rapidTime > 0f ? 1.18f : 1f);
        float nx = joyDx;
        float ny = joyDy;
        if (nx != 0f || ny != 0f) {
            float len = (float) Math.sqrt(nx * nx + ny * ny);
            // Joystick input already has a length of at most 1; the normalisation only catches
            // larger values.
            if (len > 1f) {
                nx /= len;
                ny /= len;
            }
            player.facingDeg = (float) Math.toDegrees(Math.atan2(ny, nx));
        }

        moveCircle(player, nx * speed * dt, ny * speed * dt);

        player.fireTimer -= dt;
        CircleEntity target = nearestHostile(player.x, player.y, 820f);
        // During the grace period the player fires only while holding FUEGO.
        boolean shouldFire = target != null && (botAggroDelay <= 0f || fireHeld);
        if (shouldFire && player.fireTimer <= 0f) {
            // The delay factors stack: hero 0 with the rifle at 0.36, holding fire ×0.72 and rapid
            // ×0.58 gives 0.36 × 0.72 × 0.58 ≈ 0.15 s.
            float rate = player.fireDelay * WEAPON_DELAY[player.weapon.ordinal()];
            if (fireHeld) rate *= 0.72f;
            if (player.rapidTime > 0f) rate *= 0.58f;
            player.fireTimer = rate;
            firePlayerWeapon(target);
            // Facing turns toward the target only on frames that fire; on other frames it follows
            // the joystick.
            player.facingDeg = (float) Math.toDegrees(Math.atan2(target.y - player.y, target.x - player.x));
        }
    }

    /**
     * Spawns each pellet just outside the player's radius, aimed at a point at weapon range, then
     * starts the recoil flash.
     */
    private void firePlayerWeapon(CircleEntity target) {
        if (target == null || player == null) return;
        int wi = player.weapon.ordinal();
        int pellets = WEAPON_PELLETS[wi];
        float baseAngle = (float) Math.atan2(target.y - player.y, target.x - player.x);
        float spread = WEAPON_SPREAD[wi];
        float range = WEAPON_RANGE[wi];
        float sx = player.x + (float) Math.cos(baseAngle) * (player.radius + 12f);
        float sy = player.y + (float) Math.sin(baseAngle) * (player.radius + 12f);
        int color = weaponColor();

        for (int i = 0; i < pellets; i++) {
            // Multi-pellet weapons fan out evenly around the aim angle.
            float offset = pellets == 1 ? randomRange(-spread, spread) : (i - (pellets - 1) * 0.5f) * spread + randomRange(-0.025f, 0.025f);
            // Shotgun example: offsets (i - 2) × 0.19 for i 0..4 give -0.38..0.38 radians, each
            // with ±0.025 jitter.
            float a = baseAngle + offset;
            float tx = sx + (float) Math.cos(a) * range;
            float ty = sy + (float) Math.sin(a) * range;
            // Rifle and SMG bullets home on a bot target, at 2.7 and 1.4 respectively. Shotgun
            // pellets, and any shots aimed at bosses, fly straight.
            Bot bulletTarget = (player.weapon != WeaponType.SHOTGUN && target instanceof Bot) ? (Bot) target : null;
            shootAt(tx, ty, true, sx, sy, WEAPON_SPEED[wi], player.damage * WEAPON_DAMAGE[wi], color, bulletTarget, player.weapon == WeaponType.RIFLE ? 2.7f : 1.4f);
        }

        player.recoilTime = 0.09f;
        burst(sx, sy, color, player.weapon == WeaponType.SHOTGUN ? 7 : 3, player.weapon == WeaponType.SMG ? 34f : 48f);
    }

    /**
     * Walks a copy of bots. Each bot re-rolls its strafe side every 1 to 2.2 s, blends approach or
     * retreat with sideways strafing, and fires when all its gates pass.
     */
    private void updateBots(float dt) {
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
            // The 0.001 avoids division by zero when a bot sits exactly on the player.
            float dist = (float) Math.sqrt(dx * dx + dy * dy) + 0.001f;
            float ux = dx / dist;
            float uy = dy / dist;
            bot.facingDeg = (float) Math.toDegrees(Math.atan2(uy, ux));

            float aggression = enemyAggressionMultiplier();
            // A bot approaches at full weight beyond preferredRange and backs off at 0.45 inside
            // it.
            float desire = dist > bot.preferredRange ? 1f : -0.45f;
            desire *= aggression;
            // Strafe weight rises from 0.32 in phase 0 to 0.50 in phase 3.
            float strafeWeight = 0.32f + difficultyPhase() * 0.06f;
            float mx = ux * desire + (-uy * bot.strafe) * strafeWeight;
            float my = uy * desire + (bot.strafe * ux) * strafeWeight;
            float ml = (float) Math.sqrt(mx * mx + my * my);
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

            // Firing needs the global aggro delay over, the bot's first-shot delay elapsed, the
            // shared stagger timer clear, range under 710, its own reload done, and a clear line
            // to the player.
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
                // The shared stagger timer keeps any two bots from firing within 0.18 to 0.42 s of
                // each other.
                enemyShotStaggerTimer = randomRange(0.18f, 0.42f);
                shootAt(tx, ty, false, bot.x, bot.y, enemyBulletSpeed(), bot.damage * enemyDamageMultiplier(), bot.kind == 0 ? RED : bot.kind == 1 ? ORANGE : CYAN, null, 0f);
            }
        }
    }

    /**
     * Steers homing bullets, moves all bullets, and removes expired or blocked ones with a spark.
     * Player bullets are then checked against bots first and bosses second; enemy bullets are
     * checked against the player. Removal goes through the iterator, so the list can shrink
     * mid-loop.
     */
    private void updateBullets(float dt) {
        Iterator<Bullet> it = bullets.iterator();
        while (it.hasNext()) {
            Bullet b = it.next();
            b.ttl -= dt;

            if (b.target != null && b.target.hp > 0f) {
                float dx = b.target.x - b.x;
                float dy = b.target.y - b.y;
                float d = (float) Math.sqrt(dx * dx + dy * dy) + 0.001f;
                float desiredVx = (dx / d) * b.speed;
                float desiredVy = (dy / d) * b.speed;
                // The blend factor is homing × dt: a rifle bullet at 2.7 turns 4.3 % of the way
                // toward its target in a 16 ms frame.
                b.vx = lerp(b.vx, desiredVx, Math.min(1f, b.homing * dt));
                b.vy = lerp(b.vy, desiredVy, Math.min(1f, b.homing * dt));
            }

            b.x += b.vx * dt;
            b.y += b.vy * dt;

            // A bullet dies after 1.65 s, on leaving the map plus an 80-unit margin, or on
            // touching an obstacle. A rifle bullet at 790 therefore travels at most about 1300
            // units.
            if (b.ttl <= 0f || b.x < -80 || b.y < -80 || b.x > 2480f || b.y > 1680f || collidesObstacle(b.x, b.y, b.radius)) {
                burst(b.x, b.y, b.color, 4, 22f);
                it.remove();
                continue;
            }

            if (b.fromPlayer) {
                Bot hit = null;
                // A player bullet damages only the first bot it overlaps. The loop walks a copy
                // because killBot removes from bots.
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

    /**
     * Collecting a core counts it, the second core spawns the hunter and the third opens
     * extraction. The hunter also spawns after 70 s; spawnMiniBoss ignores later calls.
     */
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
                if (dataCoresCollected >= DATA_CORE_TARGET) activateExtraction();
            }
        }

        if (matchTime > 70f) spawnMiniBoss();
    }

    private void updateBosses(float dt) {
        updateBossEnemy(miniBoss, dt);
        updateBossEnemy(finalBoss, dt);
    }

    /**
     * A boss approaches beyond preferredRange and backs off at quarter speed inside it. Below 60 %
     * and 30 % health it moves faster and shortens its fire and grenade delays.
     */
    private void updateBossEnemy(BossEnemy boss, float dt) {
        if (boss == null || boss.hp <= 0 || matchFinished) return;

        boss.fireTimer -= dt;
        boss.specialTimer -= dt;
        boss.grenadeTimer -= dt;

        float dx = player.x - boss.x;
        float dy = player.y - boss.y;
        float dist = (float) Math.sqrt(dx * dx + dy * dy) + 0.001f;
        float ux = dx / dist;
        float uy = dy / dist;
        boss.facingDeg = (float) Math.toDegrees(Math.atan2(uy, ux));

        // Lower remaining health makes the boss faster and more aggressive.
        float phase = boss.hp / boss.maxHp;
        // Example: a boss at 25 % health moves at 1.25 × speed and reloads in 0.72 × fireDelay.
        float aggression = phase < 0.30f ? 1.25f : phase < 0.60f ? 1.08f : 0.92f;
        float desiredMove = dist > boss.preferredRange ? 1f : -0.25f;
        moveCircle(boss, ux * boss.speed * desiredMove * aggression * dt, uy * boss.speed * desiredMove * aggression * dt);

        if (dist < 820f && boss.fireTimer <= 0 && hasLineOfSight(boss.x, boss.y, player.x, player.y)) {
            fireBossBurst(boss, phase);
            boss.fireTimer = boss.fireDelay * (phase < 0.30f ? 0.72f : phase < 0.60f ? 0.86f : 1f);
        }

        // Grenades need finalBoss, so the hunter's grenade fields are not used here.
        if (boss.finalBoss && boss.grenadeTimer <= 0 && dist < 900f) {
            launchBossGrenade(boss);
            boss.grenadeTimer = boss.grenadeDelay * (phase < 0.30f ? 0.75f : phase < 0.60f ? 0.88f : 1f);
        }

        // The shock pulse triggers only at close range: 260 for the final boss, 225 for the
        // hunter.
        if (boss.specialTimer <= 0 && dist < (boss.finalBoss ? 260f : 225f)) {
            bossShockPulse(boss);
            boss.specialTimer = boss.specialDelay;
        }
    }

    /**
     * Fans 4 to 6 shots for the final boss, depending on health, and 3 for the hunter. Six shots
     * at 0.18 spread cover -0.45..0.45 rad around the aim.
     */
    private void fireBossBurst(BossEnemy boss, float phase) {
        int shots = boss.finalBoss ? (phase < 0.30f ? 6 : phase < 0.60f ? 5 : 4) : 3;
        float base = (float) Math.atan2(player.y - boss.y, player.x - boss.x);
        float spread = boss.finalBoss ? 0.18f : 0.13f;
        for (int i = 0; i < shots; i++) {
            float a = base + (i - (shots - 1) * 0.5f) * spread + randomRange(-0.035f, 0.035f);
            float sx = boss.x + (float) Math.cos(a) * (boss.radius + 10f);
            float sy = boss.y + (float) Math.sin(a) * (boss.radius + 10f);
            float tx = sx + (float) Math.cos(a) * 860f;
            float ty = sy + (float) Math.sin(a) * 860f;
            // Boss bullets use boss.damage directly, without the phase damage multiplier that bot
            // bullets get.
            shootAt(tx, ty, false, sx, sy, boss.finalBoss ? 650f : 590f, boss.damage, boss.finalBoss ? RED : ORANGE, null, 0f);
        }
    }

    /**
     * The target lands within 70 units of the player. The AreaAttack warns for 1 s before dealing
     * 1.28 × boss damage.
     */
    private void launchBossGrenade(BossEnemy boss) {
        float tx = player.x + randomRange(-70f, 70f);
        float ty = player.y + randomRange(-70f, 70f);
        areaAttacks.add(new AreaAttack(tx, ty, 112f, 1.0f, boss.damage * 1.28f, "Granada del Custodio"));
        showCenterMessage("Granada del Custodio", ORANGE, 1.0f);
    }

    /**
     * If the player is within 230 (final boss) or 190 (hunter), deals damage and shoves the player
     * 42 units away; moveCircle keeps the shove out of walls.
     */
    private void bossShockPulse(BossEnemy boss) {
        float radius = boss.finalBoss ? 230f : 190f;
        burst(boss.x, boss.y, boss.finalBoss ? RED : ORANGE, 30, 180f);
        if (distance(player.x, player.y, boss.x, boss.y) < radius) {
            applyDamageToPlayer(boss.damage * (boss.finalBoss ? 0.92f : 0.68f), boss.finalBoss ? "Pulso del Custodio" : "Pulso del Cazador");
            float dx = player.x - boss.x;
            float dy = player.y - boss.y;
            float len = (float) Math.sqrt(dx * dx + dy * dy) + 0.001f;
            moveCircle(player, dx / len * 42f, dy / len * 42f);
        }
    }

    /**
     * Each attack has two stages: a warning countdown with a single damage check at detonation,
     * then a 0.28 s linger before removal. The hit test adds 40 % of the player radius, 112 + 12 =
     * 124 units for a grenade.
     */
    private void updateAreaAttacks(float dt) {
        Iterator<AreaAttack> it = areaAttacks.iterator();
        while (it.hasNext()) {
            AreaAttack a = it.next();
            a.timer -= dt;
            if (!a.triggered && a.timer <= 0f) {
                a.triggered = true;
                a.timer = 0.28f;
                burst(a.x, a.y, RED, 26, 155f);
                if (distance(player.x, player.y, a.x, a.y) < a.radius + player.radius * 0.4f) {
                    applyDamageToPlayer(a.damage, a.source);
                }
            } else if (a.triggered && a.timer <= 0f) {
                it.remove();
            }
        }
    }

    /**
     * Summons the final boss when the player comes within 285 after the third core. Progress
     * resets while extraction is locked; once unlocked it grows only while the player is inside
     * the radius and ends the match at 3 s.
     */
    private void updateExtraction(float dt) {
        if (!extractionActive || matchFinished) return;
        float d = distance(player.x, player.y, extractionX, extractionY);

        if (!finalBossSpawned && !finalBossDefeated && dataCoresCollected >= DATA_CORE_TARGET && d < BOSS_TRIGGER_RADIUS) {
            spawnFinalBoss();
        }

        if (!extractionUnlocked) {
            extractionProgress = 0f;
            return;
        }

        // Leaving the circle keeps the progress gained so far.
        if (d < EXTRACTION_RADIUS) {
            extractionProgress += dt;
            if (extractionProgress >= EXTRACTION_HOLD_SECONDS) finishMatch(true);
        }
    }

    /**
     * The hunter is tested first, so a bullet overlapping both bosses hits the hunter.
     */
    private BossEnemy hitBossAt(float x, float y, float radius) {
        if (miniBoss != null && miniBoss.hp > 0 && distance(x, y, miniBoss.x, miniBoss.y) < miniBoss.radius + radius) return miniBoss;
        if (finalBoss != null && finalBoss.hp > 0 && distance(x, y, finalBoss.x, finalBoss.y) < finalBoss.radius + radius) return finalBoss;
        return null;
    }

    /**
     * Health floors at 0, and killBoss runs once because hitBossAt skips dead bosses.
     */
    private void damageBoss(BossEnemy boss, float damage, int color) {
        boss.hp = Math.max(0, boss.hp - damage);
        addText("-" + (int) damage, boss.x, boss.y - boss.radius - 54f, boss.finalBoss ? RED : ORANGE, 20f, 0.7f);
        burst(boss.x, boss.y, color, 9, 55f);
        play(sndHit, 0.18f);
        if (boss.hp <= 0) killBoss(boss);
    }

    /**
     * The final boss's death is the only place that sets extractionUnlocked.
     */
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

    /**
     * Each boss drops shield, med and rapid pickups; the final boss adds a core pickup and larger
     * coin and XP rewards.
     */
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

    /**
     * Pickups within player radius plus magnet range (78 + 28 per level) slide toward the player
     * at 320 units per second, and those within touching distance are consumed. Crates do not
     * slide.
     */
    private void updatePickups(float dt) {
        float magnetRange = 78f + upMagnet * 28f;
        Iterator<Pickup> it = pickups.iterator();
        // While this flag is set, addPickup sends new pickups, such as crate loot, to
        // pendingPickups, so the list under iteration is not modified.
        pickupsIterating = true;
        try {
            while (it.hasNext()) {
            Pickup p = it.next();
            float d = distance(player.x, player.y, p.x, p.y);
            if (p.type != PickupType.CRATE && d < player.radius + magnetRange) {
                float dx = player.x - p.x;
                float dy = player.y - p.y;
                float len = (float) Math.sqrt(dx * dx + dy * dy) + 0.001f;
                p.x += dx / len * 320f * dt;
                p.y += dy / len * 320f * dt;
            }
            // d was measured before this frame's slide, so consumption uses the pre-move distance.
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
            // Deferred items beyond MAX_PICKUPS are dropped.
            int room = Math.max(0, MAX_PICKUPS - pickups.size());
            for (int i = 0; i < pendingPickups.size() && i < room; i++) {
                pickups.add(pendingPickups.get(i));
            }
            pendingPickups.clear();
        }
    }

    /**
     * Moves particles with 3 % velocity decay per frame and lifts floating texts; both lists drop
     * entries whose life has run out.
     */
    private void updateParticles(float dt) {
        Iterator<Particle> it = particles.iterator();
        while (it.hasNext()) {
            Particle p = it.next();
            p.life -= dt;
            p.x += p.vx * dt;
            p.y += p.vy * dt;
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

    /**
     * Applies one pickup's effect and label. CRATE spawns 3 loot items, plus a fourth when a roll
     * falls under upLuck × 8 percent.
     */
    private void consumePickup(Pickup p) {
        play(sndPickup, 0.28f);
        switch (p.type) {
            case MED:
                // Healing scales with the life upgrade: level 3 gives 36 + 6 = 42.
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
                player.rapidTime = Math.max(player.rapidTime, 5.5f);
                addText("SUBFUSIL", player.x, player.y - 72f, CYAN, 18f, 0.8f);
                break;
            case CORE:
                // Swaps to a random rifle or shotgun and resets the fire timer so the new weapon
                // can fire at once; it also extends the combo.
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
                int count = 3 + (random.nextInt(100) < upLuck * 8 ? 1 : 0);
                for (int i = 0; i < count; i++) {
                    PickupType type = randomLootType();
                    spawnPickup(type, p.x + randomRange(-62f, 62f), p.y + randomRange(-62f, 62f));
                }
                addText("LOOT!", p.x, p.y - 60f, ORANGE, 20f, 0.9f);
                break;
        }
    }

    /**
     * The roll is 0..99 plus 4 per luck level and 6 on red zone, so a high roll lands on CORE: 85
     * + 12 + 6 = 103. Recruits not doing well first get a separate 24 % med and 22 % shield
     * chance.
     */
    private PickupType randomLootType() {
        int roll = random.nextInt(100) + upLuck * 4;
        if (difficultyIndex == 2) roll += 6;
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

    /**
     * Removes the bot and pays rewards that scale with combo: at combo 3, 8 + 3 = 11 XP and 4 + 1
     * = 5 coins. It drops one pickup, biased toward healing when early help applies.
     */
    private void killBot(Bot bot) {
        bots.remove(bot);
        lastKillTime = matchTime;
        kills++;
        combo++;
        bestCombo = Math.max(bestCombo, combo);
        comboTimer = 4.2f;
        matchXp += 8 + combo;
        matchCoins += 4 + combo / 2;
        burst(bot.x, bot.y, ORANGE, 22, 140f);
        addText("KO x" + combo, bot.x, bot.y - 62f, ORANGE, 22f, 0.9f);

        int roll = random.nextInt(100);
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

    /**
     * Gates in order: no player, a finished match or a non-positive amount; then invulnerability;
     * then the non-gas hit cooldown. Damage drains the shield first and the rest hits health.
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
            // Example: 50 damage at 20 s is cut to 18; with 30 shield, the shield drops to 12 and
            // health is untouched.
            incoming = Math.min(incoming, EARLY_MAX_DAMAGE_PER_HIT);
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

        lastShieldDamage = Math.max(0f, previousShield - player.shield);
        lastHealthDamage = Math.max(0f, previousHp - player.hp);
        float totalRealDamage = lastShieldDamage + lastHealthDamage;
        // Only damage that changed a value counts; a hit that changed nothing leaves all feedback
        // untouched.
        if (totalRealDamage <= 0.01f) {
            return;
        }

        if (!gasDamage) {
            playerDamageCooldown = PLAYER_DAMAGE_COOLDOWN;
        }
        damageFlash = DAMAGE_FLASH_TIME;
        lastDamageAmount = totalRealDamage;
        lastDamageSource = cleanSource;
        lastDamageTime = matchTime;
        // recentDamageDps sums hits up to 80 and decays in updatePlayerStatusFeedback.
        recentDamageDps = Math.min(80f, recentDamageDps + totalRealDamage);
        defeatReason = deathMessageForSource(lastDamageSource);

        // Gas ticks every frame, so its text shows at most every 0.65 s, but it always shows on
        // the killing tick.
        boolean showText = !gasDamage || matchTime - lastDamageTextTime > 0.65f || player.hp <= 0f;
        if (showText) {
            lastDamageTextTime = matchTime;
            String text = gasDamage
                    ? "Gas: -" + (int) Math.ceil(totalRealDamage)
                    : "-" + (int) Math.ceil(totalRealDamage);
            addText(text, player.x, player.y - 92f, gasDamage ? ORANGE : RED, 21f, 0.78f);
        }
        play(sndHit, gasDamage ? 0.08f : 0.16f);
        // Death ends the match here; matchFinished then blocks later calls in the same frame.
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

    /**
     * Ticks the flash and cooldown timers, clamps hp and shield, and eases the displayed bars
     * toward the real values at a rate of 11 per second (13 when the shield is empty).
     */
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
        recentDamageDps = lerp(recentDamageDps, 0f, Math.min(1f, dt * 0.85f));

        player.hp = clamp(player.hp, 0f, player.maxHp);
        player.shield = clamp(player.shield, 0f, player.maxShield);

        float targetHp = player.hp;
        float targetShield = player.shield;
        if (targetHp <= 0f) {
            displayHealth = 0f;
        } else {
            // Snap large drops closer before easing toward the target
            if (displayHealth - targetHp > player.maxHp * 0.22f) {
                // Example: with max 100, a display of 90 and a real value of 60, the gap of 30
                // exceeds 22, so display jumps to 68 and then eases down from there.
                displayHealth = targetHp + player.maxHp * 0.08f;
            }
            displayHealth += (targetHp - displayHealth) * Math.min(1f, dt * 11f);
        }

        if (targetShield <= 0f) {
            displayShield += (targetShield - displayShield) * Math.min(1f, dt * 13f);
        } else {
            if (displayShield - targetShield > player.maxShield * 0.28f) {
                displayShield = targetShield + player.maxShield * 0.08f;
            }
            displayShield += (targetShield - displayShield) * Math.min(1f, dt * 11f);
        }
        displayHealth = clamp(displayHealth, 0f, player.maxHp);
        displayShield = clamp(displayShield, 0f, player.maxShield);
    }

    /**
     * Maps any source containing "gas" to Gas and any containing "bala" to Bala, ignoring case.
     * Other names, such as boss attacks, pass through unchanged.
     */
    private String normalizeDamageSource(String source) {
        if (source == null || source.length() == 0) {
            return "Dano";
        }
        if (source.toLowerCase(Locale.US).contains("gas")) {
            return "Gas";
        }
        if (source.toLowerCase(Locale.US).contains("bala")) {
            return "Bala";
        }
        return source;
    }

    private String deathMessageForSource(String source) {
        if ("Gas".equals(source)) {
            return "El gas te elimino. Vida 0/" + (int) player.maxHp + ".";
        }
        if ("Bala".equals(source)) {
            return "Fuiste derribado por disparos. Vida 0/" + (int) player.maxHp + ".";
        }
        return "Fuiste derribado por " + source + ". Vida 0/" + (int) player.maxHp + ".";
    }

    /**
     * Resets every per-match field, builds the player from hero stats and upgrades, lays out
     * obstacles, cores and extraction, then spawns the first bot and the starting loot. The match
     * counter is saved before play, so a match that is quit still counts.
     */
    private void startMatch() {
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
        // Example: operator with 7 wins gives 0 + 12 + 2 + (0..2) = 14..16 bots, clamped to 8..21.
        targetBotsThisMatch = clampInt(DIFF_TOTAL_BOT_DELTA[difficultyIndex] + TOTAL_BOTS_BASE + Math.min(4, wins / 3) + random.nextInt(3), 8, 21);
        lastKillTime = 0f;
        botAggroDelay = START_GRACE_SECONDS;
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
        // Operator with 20 wins: max(110, 145 - 11) = 134 s of shrinking.
        zoneDuration = Math.max(110f, DIFF_GAS_DURATION[difficultyIndex] * 145f - wins * 0.55f);
        zoneRadius = zoneStartRadius;
        // The zone center is jittered up to 130 and 90 units around the map center.
        zoneX = 1200f + randomRange(-130f, 130f);
        zoneY = 800f + randomRange(-90f, 90f);

        player = new Player(1200f, 800f);
        player.maxHp = heroHp[selectedHero] + upLife * 6f;
        player.hp = player.maxHp;
        player.maxShield = BASE_MAX_SHIELD + (selectedHero == 1 ? SHIELD_HERO_BONUS : 0f);
        player.shield = Math.min(player.maxShield, DIFF_PLAYER_SHIELD[difficultyIndex]);
        player.speed = heroSpeed[selectedHero] * 1.08f;
        player.damage = heroDamage[selectedHero] + upPower * 2f;
        player.fireDelay = heroFireDelay[selectedHero];
        player.abilityCdMax = heroAbilityCooldown[selectedHero];
        player.abilityCd = 1.0f;
        player.invuln = START_GRACE_SECONDS;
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

        // Order matters: obstacles first, then clearing the spawn, then objective points tested
        // against those obstacles, then bots and loot placed around them.
        spawnObstacles();
        ensurePlayerClearAtSpawn();
        spawnDataCores();
        chooseExtractionPoint();
        for (int i = 0; i < INITIAL_BOTS; i++) {
            if (spawnBot(botsSpawned)) {
                botsSpawned++;
            }
        }
        // The first spawn interval is drawn from the phase 0 range.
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
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        addText("ZONA CERO", player.x, player.y - 100f, CYAN, 28f, 1.2f);
        showCenterMessage("Recupera 3 Nucleos de Datos", CYAN, 2.3f);
    }

    /**
     * Places fixed starter items at offsets around the spawn.
     */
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

    /**
     * Tries the exact offset first, then nine points that rotate by 0.7 rad and move outward (54
     * units at step 1 to 182 at step 9). It keeps the first point that is clear and more than 90
     * from the player; otherwise it hands off to spawnPickup's random search.
     */
    private void spawnStarterPickup(PickupType type, float dx, float dy) {
        float radius = type == PickupType.CRATE ? 46f : 30f;
        float targetX = player.x + dx;
        float targetY = player.y + dy;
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

    /**
     * Spawns a shield when the shield is below 18, otherwise a med kit, 150 to 230 units from the
     * player in a random direction.
     */
    private void spawnSupportPickupNearPlayer() {
        if (player == null) {
            return;
        }
        PickupType type = player.shield < 18f ? PickupType.SHIELD : PickupType.MED;
        float angle = randomRange(0f, (float) (Math.PI * 2.0));
        float radius = randomRange(150f, 230f);
        spawnStarterPickup(type, (float) Math.cos(angle) * radius, (float) Math.sin(angle) * radius);
    }

    /**
     * Cores aim left of, right of and below the spawn. If obstacles push one within 300 of the
     * player, a random point is used instead.
     */
    private void spawnDataCores() {
        dataCores.clear();
        float[][] offsets = new float[][]{
                {-390f, -70f},
                {430f, -70f},
                {0f, 430f}
        };
        for (int i = 0; i < DATA_CORE_TARGET; i++) {
            float tx = player.x + offsets[i][0];
            float ty = player.y + offsets[i][1];
            float[] p = safePointNear(tx, ty, 58f);
            if (distance(p[0], p[1], player.x, player.y) < 300f) {
                p = findObjectivePoint(360f, 240f);
            }
            dataCores.add(new DataCore(DATA_CORE_NAMES[i], p[0], p[1]));
        }
    }

    /**
     * Tries up to 180 random clear points that are at least minFromPlayer from the player and
     * minFromCores from placed cores. The fallback is a random point near the player with no
     * checks.
     */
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
        float fx = clamp(player.x + randomRange(-620f, 620f), 150f, 2250f);
        float fy = clamp(player.y + randomRange(-430f, 430f), 150f, 1450f);
        return new float[]{fx, fy};
    }

    /**
     * The default target 1880,1220 is about 800 units from the spawn center; it is replaced only
     * if the spiral search moves it within 560.
     */
    private void chooseExtractionPoint() {
        float tx = 1880f;
        float ty = 1220f;
        float[] p = safePointNear(tx, ty, 70f);
        if (distance(p[0], p[1], player.x, player.y) < 560f) {
            p = findObjectivePoint(560f, 220f);
        }
        extractionX = p[0];
        extractionY = p[1];
    }

    /**
     * Tries the clamped point, then 36 spiral samples whose angle steps 10 degrees (0.1745 rad)
     * and whose radius grows by 42 every six samples, from 45 up to 255. Returns the clamped point
     * unchanged when none is clear.
     */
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
        return new float[]{sx, sy};
    }

    /**
     * Recentres the gas on the extraction point and stretches the shrink, so the circle can grow.
     * At 80 s with duration 145, the duration becomes 175 and the end radius 360, and the radius
     * goes from about 787 to about 866.
     */
    private void activateExtraction() {
        if (extractionActive) {
            return;
        }
        extractionActive = true;
        extractionUnlocked = false;
        extractionProgress = 0f;
        zoneX = extractionX;
        zoneY = extractionY;
        zoneDuration = Math.max(zoneDuration, matchTime + 95f);
        zoneEndRadius = Math.max(zoneEndRadius, 360f);
        showCenterMessage("Extraccion activada. Dirigete al punto seguro.", GREEN, 2.8f);
        addText("EXTRACCION", extractionX, extractionY - 95f, GREEN, 24f, 1.4f);
    }

    /**
     * Runs at most once per match, because miniBoss stays set after death; stats scale with
     * difficulty.
     */
    private void spawnMiniBoss() {
        if (miniBoss != null || matchFinished) {
            return;
        }
        float[] p = findBossSpawnPoint(false);
        miniBoss = new BossEnemy("Cazador Blindado", p[0], p[1], false);
        float healthMul = difficultyIndex == 0 ? 0.82f : difficultyIndex == 2 ? 1.15f : 1.0f;
        float speedMul = difficultyIndex == 2 ? 1.08f : 1.0f;
        float damageMul = DIFF_ENEMY_DAMAGE[difficultyIndex];
        miniBoss.maxHp = 250f * healthMul;
        miniBoss.hp = miniBoss.maxHp;
        miniBoss.radius = 44f;
        miniBoss.speed = 118f * speedMul;
        miniBoss.damage = 10.5f * damageMul;
        miniBoss.fireDelay = difficultyIndex == 0 ? 2.65f : difficultyIndex == 2 ? 2.05f : 2.35f;
        miniBoss.specialDelay = 7.2f;
        miniBoss.grenadeDelay = 99f;
        miniBoss.preferredRange = 360f;
        miniBoss.fireTimer = 1.6f;
        miniBoss.specialTimer = 5.8f;
        miniBoss.grenadeTimer = 99f;
        showCenterMessage("Cazador Blindado en la zona", ORANGE, 2.4f);
        addText("CAZADOR", miniBoss.x, miniBoss.y - 90f, ORANGE, 24f, 1.2f);
    }

    /**
     * Sets finalBossSpawned so the boss appears once per match, relocks extraction and raises the
     * player's health and shield to a floor.
     */
    private void spawnFinalBoss() {
        if (finalBossSpawned || finalBossDefeated || matchFinished) return;
        finalBossSpawned = true;
        extractionUnlocked = false;
        extractionProgress = 0f;
        float bx, by;
        // Primer intento: junto a la zona de extraccion, girado respecto al jugador.
        float ang = (float)Math.atan2(player.y - extractionY, player.x - extractionX) + 0.8f;
        bx = clamp(extractionX + (float)Math.cos(ang) * 185f, 100, 2300);
        by = clamp(extractionY + (float)Math.sin(ang) * 185f, 100, 1500);
        // If the rotated point 185 units from extraction is blocked, a random ring point is used
        // instead.
        if (!canSpawnAt(bx, by, 62f)) {
            float[] p = findBossSpawnPoint(true);
            bx = p[0]; by = p[1];
        }
        finalBoss = new BossEnemy("Custodio de la Zona", bx, by, true);
        finalBoss.maxHp = 620f * DIFF_BOSS_HP[difficultyIndex];
        finalBoss.hp = finalBoss.maxHp;
        finalBoss.radius = 58f;
        finalBoss.speed = (difficultyIndex == 2 ? 96f * 1.1f : 96f);
        finalBoss.damage = 14.5f * DIFF_BOSS_DAMAGE[difficultyIndex];
        finalBoss.fireDelay = difficultyIndex == 0 ? 2.25f : (difficultyIndex == 2 ? 1.62f : 1.9f);
        finalBoss.specialDelay = difficultyIndex == 0 ? 8.8f : (difficultyIndex == 2 ? 6.2f : 7.4f);
        finalBoss.grenadeDelay = difficultyIndex == 0 ? 6.8f : (difficultyIndex == 2 ? 4.6f : 5.5f);
        finalBoss.preferredRange = 430f;
        finalBoss.fireTimer = 1.10f;
        finalBoss.specialTimer = 5.5f;
        finalBoss.grenadeTimer = 3.4f;
        // Bot spawning pauses 10 s and bot fire waits 2.5 s as the boss appears.
        assistSpawnPauseTimer = Math.max(assistSpawnPauseTimer, 10f);
        botAggroDelay = Math.max(botAggroDelay, 2.5f);
        // Al llegar el jefe, el jugador recibe un minimo de vida y escudo segun la dificultad.
        player.hp = Math.max(player.hp, player.maxHp * (difficultyIndex == 2 ? 0.58f : 0.72f));
        player.shield = Math.max(player.shield, Math.min(player.maxShield, difficultyIndex == 2 ? 28f : 48f));
        showCenterMessage("EL CUSTODIO HA LLEGADO", RED, 3.0f);
        play(sndAbility, 0.42f);
        burst(finalBoss.x, finalBoss.y, RED, 52, 260f);
    }

    /**
     * Ring search of 100 random samples: 120..260 around extraction for the final boss, 560..820
     * around the player for the hunter. A fixed offset of 220,120 is the fallback.
     */
    private float[] findBossSpawnPoint(boolean nearExtraction) {
        float baseX = nearExtraction && extractionActive ? extractionX : player.x;
        float baseY = nearExtraction && extractionActive ? extractionY : player.y;
        float minR = nearExtraction ? 120f : 560f;
        float maxR = nearExtraction ? 260f : 820f;
        for (int i = 0; i < 100; i++) {
            float a = randomRange(0, (float)(Math.PI * 2));
            float d = randomRange(minR, maxR);
            float x = clamp(baseX + (float)Math.cos(a) * d, 120, 2280);
            float y = clamp(baseY + (float)Math.sin(a) * d, 120, 1480);
            if (canSpawnAt(x, y, nearExtraction ? 62f : 48f)) return new float[]{x, y};
        }
        return new float[]{clamp(baseX + 220f, 120, 2280), clamp(baseY + 120f, 120, 1480)};
    }

    private void showCenterMessage(String msg, int color, float time) {
        centerMessage = msg; centerMessageColor = color; centerMessageTime = time;
    }

    /**
     * Computes rewards, adds them to the saved totals and builds the result text. The flag makes
     * repeat calls do nothing.
     */
    private void finishMatch(boolean victory) {
        if (matchFinished) return;
        matchFinished = true;
        endVictory = victory;
        screen = Screen.END;
        resetControls();

        // Example: 50 loot, 10 kills, best combo 4, 180 s, 3 cores, boss dead and victory give 50
        // + 80 + 12 + 30 + 54 + 90 + 80 = 396 coins; red zone's 1.35 makes it 534.
        int baseCoins = matchCoins + kills * 8 + bestCombo * 3 + (int)(matchTime / 6f) + dataCoresCollected * 18 + (finalBossDefeated ? 90 : 0) + (victory ? 80 : 18);
        int baseXp = matchXp + kills * 11 + bestCombo * 4 + (int)(matchTime / 3f) + dataCoresCollected * 14 + (finalBossDefeated ? 120 : 0) + (victory ? 95 : 22);
        int rewardCoins = (int)(baseCoins * DIFF_REWARD[difficultyIndex]);
        int rewardXp = (int)(baseXp * DIFF_REWARD[difficultyIndex]);

        endRewardCoins = rewardCoins;
        endRewardXp = rewardXp;
        coins += rewardCoins;
        xp += rewardXp;
        if (victory) wins++;
        saveProgress();

        endTitle = victory ? "\u00a1EXTRACCI\u00d3N COMPLETA!" : "HAS CA\u00cdDO EN LA ZONA";
        endSubtitle = victory
                ? "Nucleos " + dataCoresCollected + "/3  Jefe eliminado: " + (finalBossDefeated ? "Si" : "No") + "  Dificultad: " + difficultyName()
                : defeatReason;
        play(victory ? sndVictory : sndDefeat, 0.38f);
        burst(player.x, player.y, victory ? ORANGE : RED, 40, 220f);
    }

    /**
     * Each fixed row is left, top, width, height, kind. The twelve fixed and 22 random rectangles
     * are kept unless they come within 360 of the spawn center.
     */
    private void spawnObstacles() {
        float[][] fixed = {
            {190,170,185,90,1}, {360,260,180,70,0}, {690,205,135,120,2},
            {1260,165,210,70,0}, {1760,220,280,115,1}, {2050,350,130,72,2},
            {260,970,230,105,1}, {620,1110,160,66,0}, {820,910,100,180,2},
            {1230,940,185,80,0}, {1600,1190,250,120,1}, {1990,1260,140,78,2}
        };
        for (float[] f : fixed) {
            RectF r = new RectF(f[0], f[1], f[0]+f[2], f[1]+f[3]);
            if (!rectTooCloseToSpawn(r)) obstacles.add(new Obstacle(r, (int)f[4]));
        }
        for (int i=0;i<22;i++) {
            float w=randomRange(84,220), h=randomRange(54,145);
            float x=randomRange(120,2280-w), y=randomRange(120,1480-h);
            RectF r=new RectF(x,y,x+w,y+h);
            if (!rectTooCloseToSpawn(r)) obstacles.add(new Obstacle(r,i%3));
        }
    }

    /**
     * Rejects when over the hard active cap or the planned total, then tries up to 160 random
     * points that are clear, far enough from the player and away from other bots. Stats scale with
     * phase and with wins.
     */
    private boolean spawnBot(int index) {
        if (player == null || bots.size() >= MAX_BOTS_LATE + Math.max(0, DIFF_MAX_BOT_DELTA[difficultyIndex])) return false;
        if (targetBotsThisMatch > 0 && botsSpawned >= targetBotsThisMatch) return false;
        float x,y; int tries=0;
        float minSpawnDistance = minBotSpawnDistance();
        do {
            x=randomRange(150,2250); y=randomRange(150,1450); tries++;
        } while ((!canSpawnAt(x,y,36f) || distance(x,y,player.x,player.y) < minSpawnDistance || tooCloseToOtherBotSpawn(x,y)) && tries<160);
        if (!canSpawnAt(x,y,36f) || distance(x,y,player.x,player.y) < minSpawnDistance || tooCloseToOtherBotSpawn(x,y)) return false;
        Bot b=new Bot(x,y); b.kind=index%3;
        int phase = difficultyPhase();
        float phaseHpScale = phase == 0 ? 0.72f : phase == 1 ? 0.84f : phase == 2 ? 0.98f : 1.08f;
        float phaseSpeedScale = phase == 0 ? 0.80f : phase == 1 ? 0.90f : phase == 2 ? 1.00f : 1.08f;
        float progress = 1f+Math.min(0.35f,wins*0.018f);
        // Example: kind 1 in phase 2 with 10 wins has progress 1.18 and health 82 × 0.98 × 1.18 ≈
        // 94.8.
        b.maxHp=(b.kind==0?70:b.kind==1?82:92)*phaseHpScale*progress; b.hp=b.maxHp;
        b.speed=(b.kind==0?212:b.kind==1?190:175)*phaseSpeedScale*(1f+Math.min(0.15f,wins*0.006f)); b.damage=(b.kind==0?12:b.kind==1?10:15)*progress; b.fireDelay=(b.kind==1?0.92f:1.18f)*(phase==0?1.18f:phase==1?1.08f:phase==2?1.0f:0.92f); b.preferredRange=b.kind==2?420:310;
        b.radius = 29f; b.spawnAge=0f; b.firstShotDelay=firstShotDelayForPhase(); // Primer disparo retrasado segun la fase
        // The first shot waits the phase delay plus a further 0.4..1.4 s.
        b.aimError=randomRange(-18f,18f); b.fireTimer=b.firstShotDelay+randomRange(0.4f,1.4f); bots.add(b);
        return true;
    }

    private float minBotSpawnDistance() {
        switch (difficultyPhase()) {
            case 0: return MIN_BOT_SPAWN_DISTANCE_EARLY;
            case 1: return MIN_BOT_SPAWN_DISTANCE_MID;
            default: return MIN_BOT_SPAWN_DISTANCE_LATE;
        }
    }

    /**
     * Later phases let new bots fire sooner: 5.2..7.2 s at the start, 1.2..2.4 s late.
     */
    private float firstShotDelayForPhase() {
        switch (difficultyPhase()) {
            case 0: return randomRange(5.2f, 7.2f);
            case 1: return randomRange(3.4f, 5.2f);
            case 2: return randomRange(2.0f, 3.4f);
            default: return randomRange(1.2f, 2.4f);
        }
    }

    private boolean tooCloseToOtherBotSpawn(float x, float y) {
        for (Bot other : bots) if (distance(x, y, other.x, other.y) < BOT_SPAWN_CLUSTER_DISTANCE) return true;
        return false;
    }

    /**
     * The cap counts pending pickups too. A blocked position is retried at up to 17 random map
     * points, after which the pickup is dropped.
     */
    private void spawnPickup(PickupType type, float x,float y) {
        if (pickups.size()+pendingPickups.size() >= MAX_PICKUPS) return;
        float r = type==PickupType.CRATE ? 46f : 30f;
        float px=clamp(x,70,2330), py=clamp(y,70,1530);
        for(int i=0;i<18;i++){
            if(canSpawnAt(px,py,r)){ addPickup(new Pickup(type,px,py)); return; }
            px=randomRange(100,2300); py=randomRange(100,1500);
        }
        // Si no hay hueco libre, se descarta.
    }

    private void addPickup(Pickup pickup) {
        if (pickupsIterating) pendingPickups.add(pickup);
        else pickups.add(pickup);
    }

    /**
     * The target point only sets direction; speed and ttl decide reach. Player bullets are larger
     * (8.5 vs 7), and only player bullets keep their homing value.
     */
    private void shootAt(float tx, float ty, boolean fromPlayer, float sx, float sy, float speed, float damage, int color, Bot target, float homing) {
        if (bullets.size() >= MAX_BULLETS) return;
        float dx=tx-sx, dy=ty-sy, len=(float)Math.sqrt(dx*dx+dy*dy)+0.001f;
        Bullet b=new Bullet(); b.x=sx; b.y=sy; b.speed=speed; b.vx=dx/len*speed; b.vy=dy/len*speed; b.damage=damage; b.color=color;
        b.radius=fromPlayer?8.5f:7.0f; b.ttl=1.65f; b.fromPlayer=fromPlayer; b.target=target; b.homing=fromPlayer?homing:0f; bullets.add(b);
        play(sndShot, fromPlayer?0.10f:0.07f);
    }



    /**
     * Runs the selected hero's ability when it is off cooldown during play; the switch index must
     * match the heroAbilities order.
     */
    private void useAbility() {
        if (player==null || player.abilityCd>0 || screen!=Screen.PLAYING) return;
        player.abilityCd=player.abilityCdMax; play(sndAbility,.35f);
        switch(selectedHero){
            case 0:{ // Evasion tactica: dash con estela que dana a los bots atravesados
                // Dash direction comes from the joystick, else the nearest visible bot within 900,
                // else +x.
                float dx=joyDx, dy=joyDy; Bot t=nearestBot(player.x,player.y,900); if((dx==0&&dy==0)&&t!=null){dx=t.x-player.x; dy=t.y-player.y;}
                float len=(float)Math.sqrt(dx*dx+dy*dy); if(len<0.01f){dx=1;dy=0;len=1;}
                dx/=len; dy/=len; float oldX=player.x, oldY=player.y;
                // Nine 28-unit moves go through moveCircle, so walls stop the dash; full travel is
                // 252 units.
                for(int i=0;i<9;i++) moveCircle(player,dx*28f,dy*28f);
                player.invuln=.75f;
                // Dana a los bots cercanos a la trayectoria del dash.
                for(Bot bo:new ArrayList<>(bots)) if(lineDistance(bo.x,bo.y,oldX,oldY,player.x,player.y)<80f){bo.hp-=55f+upPower*3f;burst(bo.x,bo.y,CYAN,14,95f);if(bo.hp<=0)killBot(bo);} 
                for(int i=0;i<24;i++)particles.add(new Particle(oldX+i*dx*10,oldY+i*dy*10,randomRange(-50,50),randomRange(-50,50),CYAN,.55f,10));
                break; }
            case 1:{ // Placas de choque: restaura escudo y empuja y dana a los bots cercanos
                // Shield plates: bots within 260 take 38 + 2 damage per power level and are pushed
                // 70 units straight away from the player.
                restorePlayerShield(72f); player.invuln=.35f; for(Bot bo:new ArrayList<>(bots)){float d=distance(player.x,player.y,bo.x,bo.y); if(d<260f){bo.hp-=38f+upPower*2f;float ux=(bo.x-player.x)/(d+.001f), uy=(bo.y-player.y)/(d+.001f);bo.x+=ux*70f;bo.y+=uy*70f;burst(bo.x,bo.y,ORANGE,10,90f); if(bo.hp<=0)killBot(bo);}} burst(player.x,player.y,GREEN,36,210f); break; }
            case 2:{ // Adrenalina: disparo rapido temporal
                player.rapidTime=7.2f; player.invuln=.28f; burst(player.x,player.y,VIOLET,30,170f); addText("ADRENALINA",player.x,player.y-85,VIOLET,20,1f); break; }
            case 3:{ // Dron aguijon: rafaga de 12 proyectiles teledirigidos en circulo
                // Twelve bullets 30 degrees apart, each homing on the nearest visible bot to a
                // point 300 units out along its own direction.
                for(int i=0;i<12;i++){double a=i*Math.PI*2/12;Bullet b=new Bullet();b.x=player.x;b.y=player.y;b.speed=620;b.vx=(float)Math.cos(a)*b.speed;b.vy=(float)Math.sin(a)*b.speed;b.damage=26+upPower*2f;b.color=VIOLET;b.radius=8.5f;b.ttl=1.45f;b.fromPlayer=true;b.target=nearestBot(player.x+(float)Math.cos(a)*300,player.y+(float)Math.sin(a)*300,800);b.homing=7.8f;bullets.add(b);} burst(player.x,player.y,VIOLET,24,180f); break; }
            case 4:{ // Sangre fria: recuperas vida segun el dano que infliges en corto alcance
                // Drain heals 34 % of the damage dealt: three bots in range at power 0 give 3 × 44
                // × 0.34 ≈ 44.9 health, clamped by healPlayer.
                float healed=0; for(Bot bo:new ArrayList<>(bots)){float d=distance(player.x,player.y,bo.x,bo.y); if(d<390f){float dmg=44f+upPower*3f;bo.hp-=dmg;healed+=dmg*.34f;burst(bo.x,bo.y,RED,12,105f); if(bo.hp<=0)killBot(bo);} }
                healPlayer(healed);player.invuln=.30f;burst(player.x,player.y,RED,30,190f);addText("RECUPERA +"+(int)healed,player.x,player.y-85,RED,20,1f);break; }
        }
    }

    /**
     * Centers the camera on the player within map bounds. It jumps straight there at match start
     * or when the target is more than 55 % of a screen away; otherwise it closes 18 % of the gap
     * each frame.
     */
    private void updateCamera(){
        if(player==null)return;
        float targetX=clamp(player.x-sw*.5f,0,Math.max(0,MAP_W-sw));
        float targetY=clamp(player.y-sh*.5f,0,Math.max(0,MAP_H-sh));
        if(matchTime<0.1f||Math.abs(targetX-camX)>sw*.55f||Math.abs(targetY-camY)>sh*.55f){camX=targetX;camY=targetY;}
        else{camX=lerp(camX,targetX,.18f);camY=lerp(camY,targetY,.18f);}
    }

    /**
     * Moves on x and y separately, so a blocked axis does not cancel the other, and pushes out of
     * overlaps before and after. When a diagonal move was partly blocked, it adds a 35 % slide
     * step.
     */
    private void moveCircle(CircleEntity e, float dx, float dy) {
        if (collidesObstacle(e.x, e.y, e.radius)) resolveOverlap(e);
        float nx = clamp(e.x + dx, e.radius, MAP_W - e.radius);
        if (!collidesObstacle(nx, e.y, e.radius)) e.x = nx;
        float ny = clamp(e.y + dy, e.radius, MAP_H - e.radius);
        if (!collidesObstacle(e.x, ny, e.radius)) e.y = ny;
        if (collidesObstacle(e.x, e.y, e.radius)) resolveOverlap(e);
        // Extra partial step when an obstacle blocks a diagonal move, so entities slide along walls
        if ((dx != 0 || dy != 0) && Math.abs(dx) > .01f && Math.abs(dy) > .01f && (e.x != nx || e.y != ny)) {
            float slideX = clamp(e.x + dx * .35f, e.radius, MAP_W - e.radius);
            float slideY = clamp(e.y + dy * .35f, e.radius, MAP_H - e.radius);
            if (!collidesObstacle(slideX, e.y, e.radius)) e.x = slideX;
            if (!collidesObstacle(e.x, slideY, e.radius)) e.y = slideY;
        }
    }

    /**
     * Up to three passes, each pushing the entity out of the deepest overlapping obstacle by its
     * penetration plus 1.5. When the center is inside a rectangle, the push goes through the
     * nearest edge: 10 units from the left edge with radius 30 pushes 41.5 to the left.
     */
    private void resolveOverlap(CircleEntity e) {
        for (int pass = 0; pass < 3; pass++) {
            Obstacle nearest = null;
            float bestPen = 0f;
            float pushX = 0f;
            float pushY = 0f;
            for (Obstacle o : obstacles) {
                float closestX = clamp(e.x, o.rect.left, o.rect.right);
                float closestY = clamp(e.y, o.rect.top, o.rect.bottom);
                float dx = e.x - closestX;
                float dy = e.y - closestY;
                float dist2 = dx * dx + dy * dy;
                if (dist2 < e.radius * e.radius) {
                    float dist = (float) Math.sqrt(dist2);
                    float pen = e.radius - dist;
                    if (dist < .001f) {
                        float left = Math.abs(e.x - o.rect.left);
                        float right = Math.abs(o.rect.right - e.x);
                        float top = Math.abs(e.y - o.rect.top);
                        float bottom = Math.abs(o.rect.bottom - e.y);
                        float min = Math.min(Math.min(left, right), Math.min(top, bottom));
                        if (min == left) {
                            dx = -1f;
                            dy = 0f;
                            pen = e.radius + left;
                        } else if (min == right) {
                            dx = 1f;
                            dy = 0f;
                            pen = e.radius + right;
                        } else if (min == top) {
                            dx = 0f;
                            dy = -1f;
                            pen = e.radius + top;
                        } else {
                            dx = 0f;
                            dy = 1f;
                            pen = e.radius + bottom;
                        }
                        dist = 1f;
                    }
                    if (pen > bestPen) {
                        nearest = o;
                        bestPen = pen;
                        pushX = dx / dist;
                        pushY = dy / dist;
                    }
                }
            }
            if (nearest == null) return;
            e.x = clamp(e.x + pushX * (bestPen + 1.5f), e.radius, MAP_W - e.radius);
            e.y = clamp(e.y + pushY * (bestPen + 1.5f), e.radius, MAP_H - e.radius);
        }
    }

    /**
     * Circle-rectangle test using the closest point of each rectangle to the center.
     */
    private boolean collidesObstacle(float x, float y, float r) {
        for (Obstacle o : obstacles) {
            float closestX = clamp(x, o.rect.left, o.rect.right);
            float closestY = clamp(y, o.rect.top, o.rect.bottom);
            float dx = x - closestX;
            float dy = y - closestY;
            if (dx * dx + dy * dy < r * r) return true;
        }
        return false;
    }

    private boolean isCircleClear(float x, float y, float radius) {
        return !collidesObstacle(x, y, radius);
    }

    /**
     * True when the rectangle reaches within 360 units of 1200,800.
     */
    private boolean rectTooCloseToSpawn(RectF r) {
        float sx = 1200f;
        float sy = 800f;
        float closestX = clamp(sx, r.left, r.right);
        float closestY = clamp(sy, r.top, r.bottom);
        return distance(sx, sy, closestX, closestY) < SPAWN_SAFE_RADIUS;
    }

    /**
     * Requires the whole circle to be inside the map and clear of obstacles.
     */
    private boolean canSpawnAt(float x, float y, float radius) {
        return x >= radius && y >= radius && x <= MAP_W - radius && y <= MAP_H - radius && isCircleClear(x, y, radius);
    }

    /**
     * Removes any obstacle near the spawn center again, then recenters the player and pushes it
     * out if still blocked.
     */
    private void ensurePlayerClearAtSpawn() {
        if (player == null) return;
        Iterator<Obstacle> it = obstacles.iterator();
        while (it.hasNext()) {
            if (rectTooCloseToSpawn(it.next().rect)) it.remove();
        }
        if (!canSpawnAt(player.x, player.y, player.radius)) {
            player.x = 1200f;
            player.y = 800f;
            resolveOverlap(player);
        }
    }

    /**
     * Blocked when any obstacle contains one of the sample points on the segment.
     */
    private boolean hasLineOfSight(float x1, float y1, float x2, float y2) {
        for (Obstacle o : obstacles) {
            if (lineIntersectsRect(x1, y1, x2, y2, o.rect)) return false;
        }
        return true;
    }

    // Approximate test: samples points along the segment
    private boolean lineIntersectsRect(float x1, float y1, float x2, float y2, RectF r) {
        // 19 samples: a 710-unit segment is checked every 39.4 units.
        int steps = 18;
        for (int i = 0; i <= steps; i++) {
            float t = i / (float) steps;
            float x = lerp(x1, x2, t);
            float y = lerp(y1, y2, t);
            if (r.contains(x, y)) return true;
        }
        return false;
    }

    /**
     * Nearest bot closer than maxDist that is visible from x,y.
     */
    private Bot nearestBot(float x, float y, float maxDist) {
        Bot best = null;
        float bestD = maxDist;
        for (Bot b : bots) {
            float d = distance(x, y, b.x, b.y);
            if (d < bestD && hasLineOfSight(x, y, b.x, b.y)) {
                best = b;
                bestD = d;
            }
        }
        return best;
    }

    /**
     * A boss replaces the nearest bot when it is closer and visible.
     */
    private CircleEntity nearestHostile(float x, float y, float maxDist) {
        CircleEntity best = nearestBot(x, y, maxDist);
        float bestD = best == null ? maxDist : distance(x, y, best.x, best.y);
        if (miniBoss != null && miniBoss.hp > 0) {
            float d = distance(x, y, miniBoss.x, miniBoss.y);
            if (d < bestD && hasLineOfSight(x, y, miniBoss.x, miniBoss.y)) {
                best = miniBoss;
                bestD = d;
            }
        }
        if (finalBoss != null && finalBoss.hp > 0) {
            float d = distance(x, y, finalBoss.x, finalBoss.y);
            if (d < bestD && hasLineOfSight(x, y, finalBoss.x, finalBoss.y)) {
                best = finalBoss;
            }
        }
        return best;
    }

    /**
     * Trims the oldest particles first, so the list plus the new count stays within 220: at 210
     * particles, a 22-particle burst removes 12.
     */
    private void burst(float x, float y, int color, int count, float force) {
        while (particles.size() > MAX_PARTICLES - count && !particles.isEmpty()) particles.remove(0);
        for (int i = 0; i < count; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            float sp = randomRange(.25f * force, force);
            particles.add(new Particle(x, y, (float) Math.cos(a) * sp, (float) Math.sin(a) * sp,
                    color, randomRange(.35f, .85f), randomRange(4f, 14f)));
        }
    }

    /**
     * Drops the oldest text when the list is at 45.
     */
    private void addText(String text, float x, float y, int color, float size, float life) {
        while (floatingTexts.size() >= MAX_FLOATING_TEXTS && !floatingTexts.isEmpty()) floatingTexts.remove(0);
        floatingTexts.add(new FloatingText(text, x, y, color, size, life));
    }

    /**
     * Pointer downs go through handlePointerDown, moves only update the joystick finger, ups
     * release the matching control, and cancel releases all. Returns true so the view keeps
     * receiving the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int idx = event.getActionIndex();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            // Stops parent views from intercepting the touch stream.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            handlePointerDown(event.getPointerId(idx), event.getX(idx), event.getY(idx));
        } else if (action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < event.getPointerCount(); i++) {
                int id = event.getPointerId(i);
                if (id == movePointer) updateJoystick(event.getX(i), event.getY(i));
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) {
            if (action == MotionEvent.ACTION_CANCEL) resetControls();
            else handlePointerUp(event.getPointerId(idx));
            // performClick on the final up keeps accessibility click handling in step.
            if (action == MotionEvent.ACTION_UP) performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Handles a new finger per screen. During play the checks run pause, weapon, ability, fire,
     * then joystick, and the first match wins. The ability and fire centers are 164 ui-units apart
     * while their hit radii sum to 170, so a touch in the overlap goes to the ability.
     */
    private void handlePointerDown(int id, float x, float y) {
        if (screen == Screen.MENU) {
            if (btnPlay.contains(x, y)) startMatch();
            else if (btnHeroes.contains(x, y)) screen = Screen.HEROES;
            else if (btnArmory.contains(x, y)) screen = Screen.ARMORY;
            else if (btnTutorial.contains(x, y)) screen = Screen.TUTORIAL;
            else {
                for (int i = 0; i < difficultyButtons.length; i++) {
                    if (difficultyButtons[i].contains(x, y)) {
                        difficultyIndex = i;
                        saveProgress();
                        play(sndPickup, .18f);
                        return;
                    }
                }
            }
        } else if (screen == Screen.HEROES) {
            if (btnBack.contains(x, y)) {
                screen = Screen.MENU;
                return;
            }
            // Rebuilds the cards in case a touch arrives before the first draw of this screen.
            layoutHeroCards();
            for (int i = 0; i < heroCards.size(); i++) {
                if (heroCards.get(i).contains(x, y)) {
                    if (unlocked[i]) {
                        selectedHero = i;
                        saveProgress();
                        play(sndPickup, .2f);
                    } else if (coins >= heroCosts[i]) {
                        coins -= heroCosts[i];
                        unlocked[i] = true;
                        selectedHero = i;
                        saveProgress();
                        play(sndVictory, .22f);
                    } else play(sndHit, .18f);
                    return;
                }
            }
        } else if (screen == Screen.ARMORY) {
            if (btnBack.contains(x, y)) {
                screen = Screen.MENU;
                return;
            }
            if (tryUpgradeAt(btnUpgradeLife, 0, x, y)) return;
            if (tryUpgradeAt(btnUpgradePower, 1, x, y)) return;
            if (tryUpgradeAt(btnUpgradeMagnet, 2, x, y)) return;
            tryUpgradeAt(btnUpgradeLuck, 3, x, y);
        } else if (screen == Screen.TUTORIAL) {
            if (btnBack.contains(x, y)) screen = Screen.MENU;
        } else if (screen == Screen.END) {
            if (btnReplay.contains(x, y)) { resetControls(); startMatch(); }
            else if (btnEndMenu.contains(x, y)) { resetControls(); screen = Screen.MENU; }
        } else if (screen == Screen.PAUSED) {
            if (btnResume.contains(x, y)) { resetControls(); screen = Screen.PLAYING; }
            else if (btnPauseMenu.contains(x, y)) { resetControls(); screen = Screen.MENU; }
        } else if (screen == Screen.PLAYING) {
            if (isPauseHit(x, y)) { resetControls(); screen = Screen.PAUSED; return; }
            if (distance(x, y, weaponBtnX, weaponBtnY) < ui * 58f) {
                playerEngaged = true;
                cycleWeapon();
            } else if (distance(x, y, abilityBtnX, abilityBtnY) < ui * 74f) {
                playerEngaged = true;
                abilityPointer = id;
                useAbility();
            } else if (distance(x, y, fireBtnX, fireBtnY) < ui * 96f && firePointer == -1) {
                playerEngaged = true;
                firePointer = id;
                fireHeld = true;
            } else if (movePointer == -1 && x < sw * .52f && !isRightControlHit(x, y)) {
                playerEngaged = true;
                beginJoystick(id, x, y);
            }
        }
    }

    /**
     * Returns true whenever the touch is inside the row, even when maxed or unaffordable, so later
     * rows are not tested. For example, life level 2 costs 95 + 190 + 100 = 385.
     */
    private boolean tryUpgradeAt(RectF rect, int index, float x, float y) {
        if (!rect.contains(x, y)) return false;
        int level = index == 0 ? upLife : index == 1 ? upPower : index == 2 ? upMagnet : upLuck;
        int max = index == 3 ? 3 : 5;
        if (level >= max) { play(sndHit, .12f); return true; }
        int cost = costUpgrade(level, index == 3 ? 150 : index == 1 ? 110 : index == 0 ? 95 : 85);
        if (coins >= cost) {
            coins -= cost;
            if (index == 0) upLife++;
            else if (index == 1) upPower++;
            else if (index == 2) upMagnet++;
            else upLuck++;
            saveProgress();
            play(sndPickup, .25f);
        } else play(sndHit, .15f);
        return true;
    }

    /**
     * Releasing the move finger feeds the base point back in, which recenters the knob and zeroes
     * movement.
     */
    private void handlePointerUp(int id) {
        if (id == movePointer) {
            movePointer = -1;
            joystickActive = false;
            updateJoystick(joyBaseX, joyBaseY);
        }
        if (id == firePointer) {
            firePointer = -1;
            fireHeld = false;
        }
        if (id == abilityPointer) {
            abilityPointer = -1;
        }
    }

    /**
     * The base moves under the finger but is kept a joystick radius from the left, bottom and
     * middle edges.
     */
    private void beginJoystick(int id, float x, float y) {
        movePointer = id;
        joystickActive = true;
        float pad = ui * JOYSTICK_RADIUS;
        joyBaseX = clamp(x, pad, Math.min(sw * .52f - pad, sw - pad));
        joyBaseY = clamp(y, ui * 92f, sh - pad);
        joyKnobX = joyBaseX;
        joyKnobY = joyBaseY;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        updateJoystick(x, y);
    }

    /**
     * Clamps the knob to the radius, then maps the magnitude past the 12 % dead zone onto 0..1: a
     * knob at 56 % gives (0.56 - 0.12) / 0.88 = 0.5.
     */
    private void updateJoystick(float x, float y) {
        float max = ui * JOYSTICK_RADIUS;
        float dx = x - joyBaseX;
        float dy = y - joyBaseY;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len > max) {
            dx = dx / len * max;
            dy = dy / len * max;
        }
        joyKnobX = joyBaseX + dx;
        joyKnobY = joyBaseY + dy;
        float nx = dx / max;
        float ny = dy / max;
        float mag = (float) Math.sqrt(nx * nx + ny * ny);
        // Dead zone, then rescale the rest to 0..1
        if (mag < JOYSTICK_DEAD_ZONE) {
            joyDx = 0f;
            joyDy = 0f;
        } else {
            float scaled = (mag - JOYSTICK_DEAD_ZONE) / (1f - JOYSTICK_DEAD_ZONE);
            joyDx = (nx / mag) * scaled;
            joyDy = (ny / mag) * scaled;
        }
    }

    /**
     * Matches the pause glyph box in drawHud, padded by a few units.
     */
    private boolean isPauseHit(float x, float y) {
        return x >= sw - ui * 82f && x <= sw - ui * 12f && y >= ui * 10f && y <= ui * 78f;
    }

    /**
     * Each radius is 10 units larger than the tap radius, leaving a margin where the joystick does
     * not start.
     */
    private boolean isRightControlHit(float x, float y) {
        return isPauseHit(x, y) || distance(x, y, fireBtnX, fireBtnY) < ui * 106f
                || distance(x, y, abilityBtnX, abilityBtnY) < ui * 84f
                || distance(x, y, weaponBtnX, weaponBtnY) < ui * 68f;
    }

    /**
     * Primary buttons get a gradient fill and dark text; secondary ones get a dark fill and a
     * colored outline. Tall buttons use the menu text size, and buttons about as tall as result
     * buttons use the result size.
     */
    private void drawButton(Canvas c, RectF r, String label, int color, boolean primary) {
        float radius = Math.min(18f * ui, r.height() * .28f);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(105, 0, 0, 0));
        c.drawRoundRect(r.left + 5f * ui, r.top + 8f * ui, r.right + 5f * ui, r.bottom + 8f * ui, radius, radius, p);

        p.setColor(Color.argb(primary ? 230 : 150, primary ? Color.red(color) : 18, primary ? Color.green(color) : 25, primary ? Color.blue(color) : 23));
        c.drawRoundRect(r, radius, radius, p);
        if (primary) {
            p.setShader(new LinearGradient(r.left, r.top, r.right, r.bottom,
                    Color.argb(238, Color.red(color), Color.green(color), Color.blue(color)),
                    Color.argb(205, 92, 62, 34), Shader.TileMode.CLAMP));
            tempRect2.set(r.left + 3f * ui, r.top + 3f * ui, r.right - 3f * ui, r.bottom - 3f * ui);
            c.drawRoundRect(tempRect2, Math.max(4f * ui, radius - 4f * ui), Math.max(4f * ui, radius - 4f * ui), p);
            p.setShader(null);
        } else {
            p.setColor(Color.argb(34, Color.red(color), Color.green(color), Color.blue(color)));
            tempRect2.set(r.left + 2f * ui, r.top + 2f * ui, r.right - 2f * ui, r.bottom - 2f * ui);
            c.drawRoundRect(tempRect2, Math.max(4f * ui, radius - 3f * ui), Math.max(4f * ui, radius - 3f * ui), p);
        }
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth((primary ? 3.2f : 2.1f) * ui);
        p.setColor(primary ? Color.argb(230, 255, 231, 160) : Color.argb(165, Color.red(color), Color.green(color), Color.blue(color)));
        c.drawRoundRect(r, radius, radius, p);
        p.setStrokeWidth(1f * ui);
        p.setColor(Color.argb(primary ? 70 : 45, 255, 255, 255));
        c.drawLine(r.left + 18f * ui, r.top + 8f * ui, r.right - 18f * ui, r.top + 8f * ui, p);
        p.setStyle(Paint.Style.FILL);
        float textSize = r.height() >= 60f * ui ? menuButtonTextSize * (primary ? 1f : .92f) : Math.min(18f * ui, r.height() * .36f);
        if (Math.abs(r.height() - resultButtonHeight) < 8f * ui) {
            textSize = resultButtonTextSize;
        }
        drawCentered(c, label, r.centerX(), r.centerY() + textSize * .34f, textSize, primary ? Color.rgb(18, 14, 10) : Color.WHITE);
    }

    private static float clamp(float v, float min, float max) { return Math.max(min, Math.min(max, v)); }
    private static int clampInt(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }
    private static float clamp01(float v) { return clamp(v, 0f, 1f); }
    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
    /**
     * Uniform float in [a, b).
     */
    private float randomRange(float a, float b) { return a + random.nextFloat() * (b - a); }
    private static float distance(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1, dy = y2 - y1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
    private String difficultyName() { return DIFFICULTY_NAMES[clampInt(difficultyIndex, 0, DIFFICULTY_NAMES.length - 1)]; }
    /**
     * Example: 184 gives "3:04".
     */
    private String formatTime(int seconds) {
        int m = Math.max(0, seconds) / 60;
        int s = Math.max(0, seconds) % 60;
        return m + ":" + (s < 10 ? "0" : "") + s;
    }
    /**
     * Distance from a point to segment 1-2, found by projecting onto the segment and clamping to
     * its ends. A zero-length segment falls back to plain point distance.
     */
    private static float lineDistance(float px, float py, float x1, float y1, float x2, float y2) {
        float dx = x2 - x1, dy = y2 - y1;
        float len2 = dx * dx + dy * dy;
        if (len2 == 0f) return distance(px, py, x1, y1);
        float t = clamp(((px - x1) * dx + (py - y1) * dy) / len2, 0f, 1f);
        return distance(px, py, x1 + dx * t, y1 + dy * t);
    }

    private void drawAccentEdge(Canvas c, RectF r, int color, boolean left) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(205, Color.red(color), Color.green(color), Color.blue(color)));
        if (left) c.drawRoundRect(r.left, r.top + 20f * ui, r.left + 5f * ui, r.bottom - 20f * ui, 4f * ui, 4f * ui, p);
        else c.drawRoundRect(r.left + 22f * ui, r.top, r.right - 22f * ui, r.top + 5f * ui, 4f * ui, 4f * ui, p);
    }
    private void drawDivider(Canvas c, float left, float right, float y, int color) {
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.2f * ui);
        p.setColor(color);
        c.drawLine(left, y, right, y, p);
        p.setStyle(Paint.Style.FILL);
    }
    /**
     * Chip width grows with the value text, never below 156 ui-units.
     */
    private void drawMenuInfoChip(Canvas c, float x, float y, String label, String value, int color) {
        float w = Math.max(156f * ui, textWidth(value, infoPanelBodySize) + 44f * ui);
        float h = 54f * ui;
        tempRect.set(x, y, x + w, y + h);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(82, Color.red(color), Color.green(color), Color.blue(color)));
        c.drawRoundRect(tempRect, 12f * ui, 12f * ui, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.4f * ui);
        p.setColor(Color.argb(135, Color.red(color), Color.green(color), Color.blue(color)));
        c.drawRoundRect(tempRect, 12f * ui, 12f * ui, p);
        p.setStyle(Paint.Style.FILL);
        drawSmall(c, label, x + 16f * ui, y + 19f * ui, infoPanelCaptionSize * 0.76f, Color.rgb(180, 191, 178));
        drawSmall(c, value, x + 16f * ui, y + 42f * ui, infoPanelCaptionSize, Color.WHITE);
    }
    private void drawObjectiveLine(Canvas c, float x, float y, String step, String text) {
        float r = 14f * ui;
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(210, 224, 143, 63));
        c.drawCircle(x + r, y - 6f * ui, r, p);
        drawCentered(c, step, x + r, y - 1f * ui, 14f * ui, Color.rgb(18, 14, 10));
        drawSmall(c, text, x + 42f * ui, y, infoPanelCaptionSize, Color.rgb(232, 235, 220));
    }
    private void drawMenuCallout(Canvas c, float x, float y, float w, float h, String label, String value, int color) {
        tempRect.set(x, y, x + w, y + h);
        drawGlassPanel(c, tempRect, 16f * ui, Color.argb(190, 12, 18, 17));
        drawSmall(c, label, x + 18f * ui, y + 23f * ui, 0.78f * infoPanelCaptionSize, Color.rgb(178, 192, 178));
        drawSmall(c, value, x + 18f * ui, y + 48f * ui, infoPanelBodySize * 0.92f, color);
    }
    private void drawResultStat(Canvas c, float x, float y, float w, float h, String label, String value, int color) {
        tempRect.set(x, y, x + w, y + h);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(74, Color.red(color), Color.green(color), Color.blue(color)));
        c.drawRoundRect(tempRect, 13f * ui, 13f * ui, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.3f * ui);
        p.setColor(Color.argb(135, Color.red(color), Color.green(color), Color.blue(color)));
        c.drawRoundRect(tempRect, 13f * ui, 13f * ui, p);
        p.setStyle(Paint.Style.FILL);
        drawSmall(c, label.toUpperCase(Locale.US), x + 16f * ui, y + 21f * ui, resultBodySize * 0.62f, Color.rgb(178, 192, 178));
        drawSmall(c, value, x + 16f * ui, y + h - 16f * ui, resultBodySize * 0.92f, Color.WHITE);
    }

    /**
     * Shadow offset by 6,8, then the fill, then a thin gold outline.
     */
    private void drawGlassPanel(Canvas c, RectF r, float rad, int fill) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(90, 0, 0, 0));
        c.drawRoundRect(r.left + 6f * ui, r.top + 8f * ui, r.right + 6f * ui, r.bottom + 8f * ui, rad, rad, p);
        p.setColor(fill);
        c.drawRoundRect(r, rad, rad, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.5f * ui);
        p.setColor(Color.argb(92, 222, 196, 132));
        c.drawRoundRect(r, rad, rad, p);
        p.setStyle(Paint.Style.FILL);
    }
    /**
     * Shadow, tinted halo, then the bitmap scaled into a 2r square.
     */
    private void drawHeroPreview(Canvas c, int index, float cx, float cy, float r, int color) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(80, 0, 0, 0));
        c.drawOval(cx - 0.95f * r, cy + 0.54f * r, cx + 0.95f * r, cy + 0.82f * r, p);
        p.setColor(Color.argb(34, Color.red(color), Color.green(color), Color.blue(color)));
        c.drawCircle(cx, cy, 1.05f * r, p);
        if (heroBmps != null && heroBmps[index] != null) {
            tempRect.set(cx - r, cy - r, cx + r, cy + r);
            c.drawBitmap(heroBmps[index], null, tempRect, bitmapPaint);
        }
    }
    private void drawWorldBar(Canvas c, float cx, float y, float w, float h, float v, int color) {
        drawBar(c, cx - w * 0.5f, y, w, h, v, color);
    }
    /**
     * max is raised to at least 1 before dividing. The current/max text is right-aligned at the
     * bar's end.
     */
    private void drawStatusBar(Canvas c, String label, float current, float max, float displayValue, float x, float y, float w, float h, int color) {
        float safeMax = Math.max(1f, max);
        float realRatio = clamp01(current / safeMax);
        float displayRatio = clamp01(displayValue / safeMax);
        float labelW = 82f * ui;
        float barX = x + labelW;
        float barW = Math.max(80f * ui, w - labelW);
        drawSmall(c, label, x, y + h + 1f * ui, 12f * ui, Color.rgb(214, 218, 205));
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(12f * ui);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        c.drawText((int)Math.ceil(current) + "/" + (int)Math.ceil(safeMax), x + w, y + h + 1f * ui, textPaint);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(165, 0, 0, 0));
        c.drawRoundRect(barX, y, barX + barW, y + h, h * 0.5f, h * 0.5f, p);
        // faded trail shows the part of the displayed value not yet caught up with the real one
        if (displayRatio > realRatio) {
            p.setColor(Color.argb(105, Color.red(color), Color.green(color), Color.blue(color)));
            c.drawRoundRect(barX, y, barX + barW * displayRatio, y + h, h * 0.5f, h * 0.5f, p);
        }
        p.setColor(color);
        c.drawRoundRect(barX, y, barX + barW * realRatio, y + h, h * 0.5f, h * 0.5f, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.5f * ui);
        p.setColor(Color.argb(150, 255, 255, 255));
        c.drawRoundRect(barX, y, barX + barW, y + h, h * 0.5f, h * 0.5f, p);
        p.setStyle(Paint.Style.FILL);
    }
    /**
     * Fill width is v clamped to 0..1 of the full width.
     */
    private void drawBar(Canvas c, float x, float y, float w, float h, float v, int color) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(150, 0, 0, 0));
        c.drawRoundRect(x, y, x + w, y + h, h * 0.5f, h * 0.5f, p);
        p.setColor(color);
        c.drawRoundRect(x, y, x + clamp01(v) * w, y + h, h * 0.5f, h * 0.5f, p);
    }

    private float playerHealthRatio() { return player == null ? 0f : clamp01(player.hp / Math.max(1f, player.maxHp)); }
    private float playerShieldRatio() { return player == null ? 0f : clamp01(player.shield / Math.max(1f, player.maxShield)); }
    /**
     * The red flash fades over 0.32 s; during play a pulsing red border shows at 35 % health or
     * less.
     */
    private void drawDamageFeedback(Canvas c) {
        if (player == null) return;
        if (damageFlash > 0f) {
            float t = clamp01(damageFlash / DAMAGE_FLASH_TIME);
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.argb((int)(62f * t), 201, 57, 48));
            c.drawRect(0, 0, sw, sh, p);
        }
        if (playerHealthRatio() <= 0.35f && screen == Screen.PLAYING) {
            int alpha = 70 + (int)(24 * Math.sin(pulse * 11f));
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(9f * ui);
            p.setColor(Color.argb(alpha, 201, 57, 48));
            tempRect.set(5f * ui, 5f * ui, sw - 5f * ui, sh - 5f * ui);
            c.drawRoundRect(tempRect, 18f * ui, 18f * ui, p);
            p.setStyle(Paint.Style.FILL);
        }
    }
    private void drawDamageDebug(Canvas c) {
        if (player == null) return;
        tempRect.set(20f * ui, 188f * ui, 360f * ui, 310f * ui);
        drawGlassPanel(c, tempRect, 12f * ui, Color.argb(205, 9, 12, 11));
        float y = tempRect.top + 25f * ui;
        drawSmall(c, "DEBUG DAMAGE", tempRect.left + 14f * ui, y, 13f * ui, ORANGE);
        y += 20f * ui;
        drawSmall(c, "hp real: " + (int) player.hp + " display: " + (int) displayHealth, tempRect.left + 14f * ui, y, 12f * ui, Color.WHITE);
        y += 18f * ui;
        drawSmall(c, "shield real: " + (int) player.shield + " display: " + (int) displayShield, tempRect.left + 14f * ui, y, 12f * ui, Color.WHITE);
        y += 18f * ui;
        drawSmall(c, "ultimo: " + lastDamageSource + " -" + (int) lastDamageAmount, tempRect.left + 14f * ui, y, 12f * ui, Color.WHITE);
        y += 18f * ui;
        drawSmall(c, "bots cerca: " + botsNearPlayer(560f) + " dps aprox: " + (int) recentDamageDps, tempRect.left + 14f * ui, y, 12f * ui, Color.WHITE);
    }
    private void drawStatBar(Canvas c, String label, float x, float y, float w, float value, int color) {
        drawSmall(c, label, x, y + 12f * ui, 12f * ui, Color.rgb(202, 224, 232));
        drawBar(c, x + 72f * ui, y + 2f * ui, w - 72f * ui, 10f * ui, value, color);
    }

    private void drawTitle(Canvas c, String text, float x, float y, float size, int color) {
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(size);
        textPaint.setColor(color);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        c.drawText(text, x, y, textPaint);
    }
    private void drawSmall(Canvas c, String text, float x, float y, float size, int color) {
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(size);
        textPaint.setColor(color);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        c.drawText(text, x, y, textPaint);
    }
    /**
     * Greedy word wrap on single spaces; a word wider than the limit stays on its own line.
     * Returns the y below the last drawn line.
     */
    private float drawWrappedText(Canvas c, String text, float x, float y, float maxWidth, float size, int color, float lineHeight) {
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(size);
        textPaint.setColor(color);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        float lineY = y;
        for (String word : words) {
            String next = line.length() == 0 ? word : line + " " + word;
            if (textPaint.measureText(next) > maxWidth && line.length() > 0) {
                c.drawText(line.toString(), x, lineY, textPaint);
                lineY += size * lineHeight;
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(next);
            }
        }
        if (line.length() > 0) {
            c.drawText(line.toString(), x, lineY, textPaint);
            lineY += size * lineHeight;
        }
        return lineY;
    }
    private float textWidth(String text, float size) {
        textPaint.setTextSize(size);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        return textPaint.measureText(text);
    }
    private void drawCentered(Canvas c, String text, float x, float y, float size, int color) {
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(size);
        textPaint.setColor(color);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        c.drawText(text, x, y, textPaint);
    }

    /**
     * Halo tint per hero index; index 4 and above share the default.
     */
    private int playerTint(int i) {
        switch (i) {
            case 0: return Color.rgb(183, 128, 72);
            case 1: return Color.rgb(117, 133, 101);
            case 2: return Color.rgb(103, 119, 132);
            case 3: return Color.rgb(161, 139, 83);
            default: return Color.rgb(76, 84, 82);
        }
    }
    private String currentWeaponName() { return player == null ? WEAPON_NAMES[0] : WEAPON_NAMES[player.weapon.ordinal()]; }
    private int weaponColor() {
        if (player == null) return CYAN;
        switch (player.weapon) {
            case SHOTGUN: return ORANGE;
            case SMG: return CYAN;
            default: return GREEN;
        }
    }
    /**
     * Cycles RIFLE, SHOTGUN, SMG and back; the fire timer resets so the new weapon can fire at
     * once.
     */
    private void cycleWeapon() {
        if (player == null) return;
        int next = (player.weapon.ordinal() + 1) % WeaponType.values().length;
        player.weapon = WeaponType.values()[next];
        player.fireTimer = 0f;
        play(sndPickup, 0.16f);
        addText(currentWeaponName(), player.x, player.y - 86f, weaponColor(), 19f, 0.9f);
    }
    /**
     * Cost grows with level as base + level × base + 25 × level². Level 0 costs the base, and life
     * at level 2 costs 385.
     */
    private int costUpgrade(int level, int base) { return base + level * base + level * level * 25; }
}

package com.prirevik.zonacero;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import java.util.Locale;
import java.util.Random;

public class GameView extends View {
    private enum Screen { MENU, HEROES, ARMORY, TUTORIAL, PLAYING, PAUSED, END }

    private static final int CYAN = Color.rgb(132, 164, 154);
    private static final int ORANGE = Color.rgb(224, 143, 63);
    private static final int GREEN = Color.rgb(119, 154, 93);

    private enum PickupType { MED, COIN, SHIELD, ENERGY, RAPID, CORE, CRATE }
    private enum Difficulty { RECRUIT, OPERATOR, RED_ZONE }
    /**
     * Indexed by difficultyIndex, so entries must follow the Difficulty enum order. The default
     * index 1 maps to "Operador".
     */
    private static final String[] DIFFICULTY_NAMES = {"Recluta", "Operador", "Zona Roja"};
    private static final String[] WEAPON_NAMES = {"RIFLE", "ESCOPETA", "SUBFUSIL"};

    private final Random random = new Random();
    /**
     * The shared paint and tempRect are overwritten by every drawing helper. A value set before
     * calling another helper cannot be relied on afterwards.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF tempRect = new RectF();

    private Screen screen = Screen.MENU;
    private float ui = 1f;
    private float infoPanelBodySize = 20f;
    private float infoPanelCaptionSize = 17f;
    private float resultBodySize = 21f;
    private int sw = 1, sh = 1;
    private float pulse;
    private float displayHealth;
    private float displayShield;
    private float damageFlash;
    private float lastDamageAmount;
    private float recentDamageDps;
    private String lastDamageSource = "ninguno";
    private int difficultyIndex = 1;

    private Player player;
    private BossEnemy finalBoss;

    private int sndPickup;

    private Bitmap[] heroBmps;

    private static class CircleEntity {
        float x, y; float radius;
        CircleEntity(float x, float y) { this.x = x; this.y = y; }
    }
    private static class Player extends CircleEntity {
        WeaponType weapon = WeaponType.RIFLE;
        float hp, maxHp, shield, maxShield, speed, facingDeg;
        float rapidTime, invuln, damage, fireDelay, fireTimer;
        float recoilTime, abilityCd, abilityCdMax;
        Player(float x, float y) { super(x,y); }
    }
    private enum WeaponType { RIFLE, SHOTGUN, SMG }

    private static class Pickup {
        PickupType type;
        float x, y;
        float radius;
        Pickup(PickupType type, float x, float y) {
            this.type = type;
            this.x = x;
            this.y = y;
            // Crates use a larger radius than the other pickups.
            radius = type == PickupType.CRATE ? 42f : 28f;
        }
    }
    private static class Particle {
        float x, y, vx, vy;
        int color;
        float life, maxLife, size;
        Particle(float x, float y, float vx, float vy, int color, float life, float size) {
            this.x = x;
            this.y = y;
            this.vx = vx;
            this.vy = vy;
            this.color = color;
            this.life = life;
            maxLife = life;
            this.size = size;
        }
    }
    private static class Obstacle {
        RectF rect;
        int kind;
        Obstacle(RectF rect) { this(rect, 0); }
        Obstacle(RectF rect, int kind) { this.rect = rect; this.kind = kind; }
    }
    private static class FloatingText {
        String text;
        float x, y;
        int color;
        float size, life, maxLife;
        FloatingText(String text, float x, float y, int color, float size, float life) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.color = color;
            this.size = size;
            this.life = life;
            maxLife = life;
        }
    }
    private static class DataCore {
        boolean collected;
        float radius = 52f;
        String name;
        float x, y;
        DataCore(String name, float x, float y) { this.name = name; this.x = x; this.y = y; }
    }
    private static class Bullet {
        int color;
        float damage;
        boolean fromPlayer;
        float homing, radius, speed;
        Bot target;
        float ttl, vx, vy, x, y;
    }
    private static class Bot extends CircleEntity {
        float aimError, damage, facingDeg, fireDelay, fireTimer, firstShotDelay;
        float hp;
        int kind;
        float maxHp, preferredRange, spawnAge, speed;
        float strafe = 1f;
        float brainTimer = 1f;
        Bot(float x, float y) { super(x, y); }
    }
    private static class BossEnemy extends CircleEntity {
        float damage, facingDeg, fireDelay, fireTimer, grenadeDelay, grenadeTimer;
        float hp, maxHp, preferredRange, specialDelay, specialTimer, speed;
        String name;
        boolean finalBoss;
        BossEnemy(String name, float x, float y, boolean finalBoss) {
            super(x, y);
            this.name = name;
            this.finalBoss = finalBoss;
        }
    }
    private static class AreaAttack {
        boolean triggered;
        float x, y, radius, warning, timer, damage;
        String source;
        AreaAttack(float x, float y, float radius, float warning, float damage, String source) {
            this.x = x;
            this.y = y;
            this.radius = radius;
            this.warning = warning;
            // The countdown starts at the full warning time.
            timer = warning;
            this.damage = damage;
            this.source = source;
        }
    }

    /**
     * If min exceeds max, min wins.
     */
    private static float clamp(float v, float min, float max) { return Math.max(min, Math.min(max, v)); }
    private static int clampInt(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }
    private static float clamp01(float v) { return clamp(v, 0f, 1f); }
    /**
     * t is not clamped, so values outside 0..1 extrapolate.
     */
    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
    /**
     * Returns a value from a up to but excluding b, since nextFloat is in [0, 1).
     */
    private float randomRange(float a, float b) { return a + random.nextFloat() * (b - a); }
    private static float distance(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1, dy = y2 - y1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
    /**
     * The index is clamped so an out-of-range difficultyIndex still returns a valid name.
     */
    private String difficultyName() { return DIFFICULTY_NAMES[clampInt(difficultyIndex, 0, DIFFICULTY_NAMES.length - 1)]; }
    /**
     * Negative seconds are shown as 0:00. 125 seconds gives "2:05", with the seconds always two
     * digits.
     */
    private String formatTime(int seconds) {
        int m = Math.max(0, seconds) / 60;
        int s = Math.max(0, seconds) % 60;
        return m + ":" + (s < 10 ? "0" : "") + s;
    }
    /**
     * Distance from a point to a segment, not to the infinite line. The projection t is clamped to
     * the ends. Example: segment (0,0)-(10,0) and point (15,3) give t = 1.5, clamped to 1, so the
     * distance is to (10,0), which is about 5.83.
     */
    private static float lineDistance(float px, float py, float x1, float y1, float x2, float y2) {
        float dx = x2 - x1, dy = y2 - y1;
        float len2 = dx * dx + dy * dy;
        // A zero-length segment has no direction, so this falls back to point distance and avoids
        // dividing by zero.
        if (len2 == 0f) return distance(px, py, x1, y1);
        float t = clamp(((px - x1) * dx + (py - y1) * dy) / len2, 0f, 1f);
        return distance(px, py, x1 + dx * t, y1 + dy * t);
    }

    private void drawAccentEdge(Canvas c, RectF r, int color, boolean left) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(205, Color.red(color), Color.green(color), Color.blue(color)));
        // With left set, this draws a vertical strip on the left edge, inset 20*ui from top and
        // bottom. Otherwise it draws a horizontal strip along the top, inset 22*ui from each side.
        if (left) c.drawRoundRect(r.left, r.top + 20f * ui, r.left + 5f * ui, r.bottom - 20f * ui, 4f * ui, 4f * ui, p);
        else c.drawRoundRect(r.left + 22f * ui, r.top, r.right - 22f * ui, r.top + 5f * ui, 4f * ui, 4f * ui, p);
    }
    private void drawDivider(Canvas c, float left, float right, float y, int color) {
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.2f * ui);
        p.setColor(color);
        c.drawLine(left, y, right, y, p);
        // The shared paint is left in FILL style, as the other helpers leave it.
        p.setStyle(Paint.Style.FILL);
    }
    private void drawMenuInfoChip(Canvas c, float x, float y, String label, String value, int color) {
        // The chip is at least 156*ui wide and widens for longer values, with 44*ui for the side
        // padding.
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
        // tempRect is set first because drawGlassPanel reads it as the panel bounds.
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
     * The shadow is drawn first, offset 6*ui right and 8*ui down, so the fill and border paint
     * over it.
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
    private void drawHeroPreview(Canvas c, int index, float cx, float cy, float r, int color) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(80, 0, 0, 0));
        c.drawOval(cx - 0.95f * r, cy + 0.54f * r, cx + 0.95f * r, cy + 0.82f * r, p);
        p.setColor(Color.argb(34, Color.red(color), Color.green(color), Color.blue(color)));
        c.drawCircle(cx, cy, 1.05f * r, p);
        // Bitmaps may not be loaded yet, so the tinted circle is drawn anyway. The index is not
        // bounds-checked against heroBmps.
        if (heroBmps != null && heroBmps[index] != null) {
            tempRect.set(cx - r, cy - r, cx + r, cy + r);
            c.drawBitmap(heroBmps[index], null, tempRect, bitmapPaint);
        }
    }
    private void drawWorldBar(Canvas c, float cx, float y, float w, float h, float v, int color) {
        drawBar(c, cx - w * 0.5f, y, w, h, v, color);
    }
    /**
     * Max is floored at 1 so a zero or negative max cannot divide by zero. Both ratios are clamped
     * to 0..1.
     */
    private void drawStatusBar(Canvas c, String label, float current, float max, float displayValue, float x, float y, float w, float h, int color) {
        float safeMax = Math.max(1f, max);
        float realRatio = clamp01(current / safeMax);
        float displayRatio = clamp01(displayValue / safeMax);
        float labelW = 82f * ui;
        float barX = x + labelW;
        // The bar keeps at least 80*ui width, so with w below 162*ui it extends past x + w.
        float barW = Math.max(80f * ui, w - labelW);
        drawSmall(c, label, x, y + h + 1f * ui, 12f * ui, Color.rgb(214, 218, 205));
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(12f * ui);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        // Values are rounded up, so 0.2 hp reads as 1 rather than 0.
        c.drawText((int)Math.ceil(current) + "/" + (int)Math.ceil(safeMax), x + w, y + h + 1f * ui, textPaint);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(165, 0, 0, 0));
        c.drawRoundRect(barX, y, barX + barW, y + h, h * 0.5f, h * 0.5f, p);
        // faded trail shows the part of the displayed value not yet caught up with the real one
        if (displayRatio > realRatio) {
            p.setColor(Color.argb(105, Color.red(color), Color.green(color), Color.blue(color)));
            c.drawRoundRect(barX, y, barX + barW * displayRatio, y + h, h * 0.5f, h * 0.5f, p);
        }
        // The real fill is drawn after the trail so it covers the trail's overlapping part.
        p.setColor(color);
        c.drawRoundRect(barX, y, barX + barW * realRatio, y + h, h * 0.5f, h * 0.5f, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.5f * ui);
        p.setColor(Color.argb(150, 255, 255, 255));
        c.drawRoundRect(barX, y, barX + barW, y + h, h * 0.5f, h * 0.5f, p);
        p.setStyle(Paint.Style.FILL);
    }
    private void drawBar(Canvas c, float x, float y, float w, float h, float v, int color) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(150, 0, 0, 0));
        c.drawRoundRect(x, y, x + w, y + h, h * 0.5f, h * 0.5f, p);
        p.setColor(color);
        // The fill fraction is clamped, so values outside 0..1 draw an empty or full bar.
        c.drawRoundRect(x, y, x + clamp01(v) * w, y + h, h * 0.5f, h * 0.5f, p);
    }

    /**
     * These return 0 with no player and floor max at 1, so a zero max never divides by zero.
     */
    private float playerHealthRatio() { return player == null ? 0f : clamp01(player.hp / Math.max(1f, player.maxHp)); }
    private float playerShieldRatio() { return player == null ? 0f : clamp01(player.shield / Math.max(1f, player.maxShield)); }
    private void drawDamageFeedback(Canvas c) {
        if (player == null) return;
        if (damageFlash > 0f) {
            // The flash alpha scales with damageFlash up to 0.32 and is capped there. A
            // damageFlash of 0.16 gives alpha 31 out of the full 62.
            float t = clamp01(damageFlash / 0.32f);
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.argb((int)(62f * t), 201, 57, 48));
            c.drawRect(0, 0, sw, sh, p);
        }
        // The low-health border only shows while playing at or below 35% health. Its alpha
        // oscillates between 46 and 94.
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
     * Greedy word wrap that returns the baseline just below the last drawn line, so callers can
     * stack blocks. Empty text draws nothing and returns y unchanged. Repeated spaces yield empty
     * tokens that are kept as extra spaces.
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
            // A single word wider than maxWidth still goes on a line of its own and overflows it.
            // The line.length() check stops an empty line from being emitted before that word.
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

    private int playerTint(int i) {
        switch (i) {
            case 0: return Color.rgb(183, 128, 72);
            case 1: return Color.rgb(117, 133, 101);
            case 2: return Color.rgb(103, 119, 132);
            case 3: return Color.rgb(161, 139, 83);
            default: return Color.rgb(76, 84, 82);
        }
    }
    /**
     * WEAPON_NAMES is indexed by WeaponType ordinal, so both must keep the same order and length.
     */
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
     * Cycles RIFLE, SHOTGUN, SMG, then wraps back to RIFLE.
     */
    private void cycleWeapon() {
        if (player == null) return;
        int next = (player.weapon.ordinal() + 1) % WeaponType.values().length;
        player.weapon = WeaponType.values()[next];
        // The fire timer is reset on every switch.
        player.fireTimer = 0f;
        play(sndPickup, 0.16f);
        addText(currentWeaponName(), player.x, player.y - 86f, weaponColor(), 19f, 0.9f);
    }
    /**
     * Cost grows quadratically with level: base + level*base + 25*level². With base 100 that gives
     * 100 at level 0, 225 at level 1 and 400 at level 2. Large levels can overflow int.
     */
    private int costUpgrade(int level, int base) { return base + level * base + level * level * 25; }

}

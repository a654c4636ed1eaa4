package com.prirevik.zonacero;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public class GameView extends View {
    private static final int CYAN = Color.rgb(132, 164, 154);
    private static final int ORANGE = Color.rgb(224, 143, 63);
    private static final int RED = Color.rgb(201, 57, 48);
    private static final int GREEN = Color.rgb(119, 154, 93);
    private static final int VIOLET = Color.rgb(163, 129, 86);

    private Bitmap[] heroBmps;
    private Bitmap[] botBmps;
    private Bitmap pickupMed;
    private Bitmap pickupCoin;
    private Bitmap pickupShield;
    private Bitmap pickupEnergy;
    private Bitmap pickupRapid;
    private Bitmap pickupCore;
    private Bitmap crateBmp;
    private Bitmap portalBmp;
    private Bitmap bossBmp;
    private Bitmap eliteBmp;
    private Bitmap iconDataCore;
    private Bitmap iconExtraction;

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    /**
     * Reused on every draw call instead of allocating a new one per frame.
     */
    private final RectF tempRect = new RectF();
    private final Path tempPath = new Path();
    private final Matrix tempMatrix = new Matrix();

    private float pulse = 0f;
    private float displayShield = 0f;

    private int selectedHero = 0;

    private Player player;

    private float zoneX = 1200f;
    private float zoneY = 800f;
    private float zoneRadius = 980f;

    private float extractionX = 0f;
    private float extractionY = 0f;
    private boolean extractionActive = false;
    private boolean extractionUnlocked = false;

    private enum PickupType { MED, COIN, SHIELD, ENERGY, RAPID, CORE, CRATE }

    private static class Pickup {
        PickupType type;
        float x, y, radius;
        Pickup(PickupType t, float px, float py) {
            // Crates get a larger radius than the other pickups.
            type = t; x = px; y = py; radius = t == PickupType.CRATE ? 42f : 28f;
        }
    }

    private static class Obstacle {
        RectF rect;
        int kind;
        Obstacle(RectF r) { rect = r; kind = 0; }
        Obstacle(RectF r, int kind) { rect = r; this.kind = kind; }
    }

    private static class DataCore {
        String name;
        float x, y, radius = 52f;
        boolean collected;
        DataCore(String n, float px, float py) { name = n; x = px; y = py; }
    }

    private static class Bullet {
        float x, y, vx, vy, radius, ttl, damage;
        boolean fromPlayer;
        int color;
        float speed;
        float homing;
        Bot target;
    }

    private static class Bot extends CircleEntity {
        float hp, maxHp, speed, fireTimer, fireDelay, damage;
        float firstShotDelay, spawnAge;
        float aimError, brainTimer;
        int kind;
        float facingDeg, preferredRange, strafe = 1f;
        /**
         * brainTimer starts at 1 rather than 0.
         */
        Bot(float x, float y) { super(x, y); brainTimer = 1f; }
    }

    private static class BossEnemy extends CircleEntity {
        String name; // nombre mostrado arriba del jefe
        float hp, maxHp, speed, fireTimer, fireDelay, damage;
        float specialTimer, specialDelay;
        float grenadeTimer, grenadeDelay;
        boolean finalBoss;
        float facingDeg;          // orientación dibujada
        float preferredRange;
        BossEnemy(String n,float x,float y,boolean f){ super(x,y); name=n; finalBoss=f; }
    }

    // Ataque de área con aviso
    private static class AreaAttack {
        float x, y, radius;
        float timer, warning;     // warning = duración del aviso
        float damage;
        boolean triggered;
        String source;
        AreaAttack(float x,float y,float r,float warning,float dmg,String src){
            // timer starts at the full warning time, so drawAreaAttack first shows prog = 1.
            this.x=x; this.y=y; this.radius=r; this.warning=warning; this.timer=warning; this.damage=dmg; this.source=src;
        }
    }

    private void drawZone(Canvas c) {
        tempPath.reset();
        // The even-odd fill with a clockwise rectangle and a counter-clockwise circle shades only
        // the area outside the zone circle. The rectangle reaches 80 units past the 0..2400 by
        // 0..1600 span, so the shading also covers that margin.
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
            float s = 74 + (float) Math.sin(pulse * 3.2f) * 6f;
            tempRect.set(zoneX - s, zoneY - s, zoneX + s, zoneY + s);
            c.drawBitmap(portalBmp, null, tempRect, bitmapPaint);
        }
    }

    private void drawObstacle(Canvas c, Obstacle o) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(95, 0, 0, 0));
        // The shadow is drawn first, offset down and right, so the body covers most of it.
        c.drawRoundRect(o.rect.left + 10, o.rect.top + 12, o.rect.right + 12, o.rect.bottom + 16, 14, 14, p);
        if (o.kind == 0) {
            // The cast applies to left before the division. left = 120 gives 2, which is even, so
            // the first color. left = 160 gives 3, the second color. A negative odd quotient gives
            // -1, which also picks the second color.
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
            // At least three bags. A width of 76 gives 2, raised to 3. A width of 190 gives 5.
            // Each bag is 32 wide, so narrow walls overlap them.
            int bags = Math.max(3, (int)(o.rect.width() / 38f));
            for (int i = 0; i < bags; i++) {
                float bx = o.rect.left + 8 + i * (o.rect.width() - 16) / bags;
                c.drawOval(bx, o.rect.top + 9, bx + 32, o.rect.bottom - 9, p);
            }
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2.5f); p.setColor(Color.argb(180, 35, 29, 22)); c.drawRoundRect(o.rect, 20, 20, p);
        }
        // Every draw method here shares p, so it leaves p in FILL style. Cap changes are reset to
        // BUTT for the same reason.
        p.setStyle(Paint.Style.FILL);
    }

    private void drawPickup(Canvas c, Pickup k) {
        Bitmap b = bitmapForPickup(k.type);
        // The phase is offset by x so nearby pickups don't bob in step. Crates never bob.
        float bob = k.type == PickupType.CRATE ? 0 : (float) Math.sin(pulse * 4.2f + k.x * 0.01f) * 3.5f;
        float scale = k.type == PickupType.CRATE ? 1.22f : 1f;
        // Crates draw at 1.22 times their radius: 42 × 1.22 is about 51.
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

    private void drawDataCore(Canvas c, DataCore d) {
        // Collected cores are no longer drawn.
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

    private void drawExtraction(Canvas c) {
        // Nothing is drawn until extraction is active. The color and label switch when it unlocks.
        if (!extractionActive) return;
        int color = extractionUnlocked ? GREEN : ORANGE;
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(45, Color.red(color), Color.green(color), Color.blue(color)));
        c.drawCircle(extractionX, extractionY, 118, p);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(5); p.setColor(Color.argb(215, Color.red(color), Color.green(color), Color.blue(color)));
        c.drawCircle(extractionX, extractionY, 118 + (float) Math.sin(pulse * 4f) * 7f, p);
        p.setStyle(Paint.Style.FILL);
        if (iconExtraction != null) { tempRect.set(extractionX - 42, extractionY - 42, extractionX + 42, extractionY + 42); c.drawBitmap(iconExtraction, null, tempRect, bitmapPaint); }
        // The label sits 16 units above the 118-unit ring.
        drawCentered(c, extractionUnlocked ? "EXTRACCION" : "BLOQUEADA", extractionX, extractionY - 118 - 16, 18, color);
    }

    private void drawAreaAttack(Canvas c, AreaAttack a) {
        // prog is 1 while timer equals warning. The max guard keeps a zero warning from dividing
        // by zero. The fill alpha runs from 120 at prog 1 down to 65 at prog 0, and the ring
        // shrinks to 0.88 of the radius.
        float prog = clamp01(a.timer / Math.max(0.001f, a.warning));
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb((int)(65 + 55 * prog), 201, 57, 48));
        c.drawCircle(a.x, a.y, a.radius, p);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(4); p.setColor(Color.argb(220, 255, 205, 120));
        c.drawCircle(a.x, a.y, a.radius * (0.88f + 0.12f * prog), p);
        p.setStyle(Paint.Style.FILL);
    }

    private void drawBossEnemy(Canvas c, BossEnemy b) {
        // Skips a missing or dead boss. The final boss draws larger, with a wider bar and red
        // accents.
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

    private void drawPlayer(Canvas c) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(85, 0, 0, 0));
        c.drawOval(player.x - 52, player.y + 38, player.x + 52, player.y + 66, p);

        // The sprite never goes below 114. A radius of 30 gives 115.5.
        float baseVisual = Math.max(114f, player.radius * 3.85f);
        // While recoil is active, the sprite grows 3.5 percent and the muzzle flash is drawn.
        float recoilBoost = player.recoilTime > 0f ? 1.035f : 1f;
        float pSize = baseVisual * recoilBoost;
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(4); p.setColor(Color.argb(205, 246, 232, 188));
        c.drawCircle(player.x, player.y, player.radius + 15, p); p.setStyle(Paint.Style.FILL);
        // Shifting before masking pulls the red, green and blue channels out of CYAN.
        p.setColor(Color.argb(55, CYAN >> 16 & 255, CYAN >> 8 & 255, CYAN & 255));
        c.drawCircle(player.x, player.y, player.radius + 18, p);

        float hpR = playerHealthRatio();
        // The same 0.35 threshold also turns the health bar red.
        if (hpR <= 0.35f) {
            // The alpha swings 125 ± 40, staying between 85 and 165.
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(5); p.setColor(Color.argb(125 + (int)(Math.sin(pulse * 12f) * 40), 201, 57, 48));
            c.drawCircle(player.x, player.y, player.radius + 24, p); p.setStyle(Paint.Style.FILL);
        }
        // selectedHero must be a valid index into heroBmps.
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
            // The streak runs from 28 to 72 units along the facing. The flash sits at 50.
            c.drawLine(player.x + (float) Math.cos(a) * 28, player.y + (float) Math.sin(a) * 28,
                    player.x + (float) Math.cos(a) * 72, player.y + (float) Math.sin(a) * 72, p);
            p.setStrokeCap(Paint.Cap.BUTT);
            p.setStyle(Paint.Style.FILL);
        }

        if (player.shield > 1 || player.invuln > 0) {
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(4); p.setColor(player.invuln > 0 ? Color.argb(220, 255, 184, 74) : Color.argb(170, CYAN >> 16 & 255, CYAN >> 8 & 255, CYAN & 255));
            c.drawCircle(player.x, player.y, player.radius + 13 + (float) Math.sin(pulse * 10f) * 2f, p); p.setStyle(Paint.Style.FILL);
        }

        int hpColor = hpR <= 0.35f ? RED : GREEN;
        drawWorldBar(c, player.x, player.y - player.radius - 33, 84, 9, hpR, hpColor);
        // The shield bar needs a positive maxShield. It stays up while either the real or the
        // displayed shield is above 1.
        if (player.maxShield > 0 && (player.shield > 1 || displayShield > 1)) drawWorldBar(c, player.x, player.y - player.radius - 20, 72, 6, playerShieldRatio(), CYAN);
    }

    private void drawBot(Canvas c, Bot b) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(78, 0, 0, 0));
        c.drawOval(b.x - 45, b.y + 34, b.x + 45, b.y + 58, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2.5f);
        // The ring colors cover kinds 0 and 1. Every other kind gets green.
        p.setColor(b.kind == 0 ? Color.argb(160, 201, 57, 48) : b.kind == 1 ? Color.argb(150, 132, 164, 154) : Color.argb(150, 119, 154, 93));
        c.drawCircle(b.x, b.y, b.radius + 12, p);
        p.setStyle(Paint.Style.FILL);
        // The modulo wraps any non-negative kind onto the loaded bitmaps. A negative kind throws.
        Bitmap body = botBmps[b.kind % botBmps.length];
        float size = Math.max(100f, b.radius * 3.45f);
        drawEntityBitmap(c, body, b.x, b.y, size, b.facingDeg, Color.WHITE);
        drawWorldBar(c, b.x, b.y - b.radius - 22, 62, 7, b.hp / b.maxHp, b.kind == 0 ? RED : b.kind == 1 ? CYAN : GREEN);
    }

    /**
     * A null bitmap draws nothing. The caller still draws its rings and bars.
     */
    private void drawEntityBitmap(Canvas c, Bitmap b, float x, float y, float size, float deg, int tint) {
        if (b == null) return;
        tempMatrix.reset();
        // Scales evenly so the longer side equals size. A 256x128 bitmap with size 130 gets sx =
        // 130 / 256, about 0.51.
        float sx = size / Math.max(b.getWidth(), b.getHeight());
        // The matrix steps apply in order: center the bitmap on the origin, scale it, rotate it
        // about its center, then move it to (x, y). If the order changes, the scale and rotation
        // pivot around the bitmap's corner instead of its center.
        tempMatrix.postTranslate(-b.getWidth() * 0.5f, -b.getHeight() * 0.5f);
        tempMatrix.postScale(sx, sx);
        // The extra 90 degrees turns the bitmap's top edge toward +x when deg is 0. drawPlayer
        // uses the same angle with cos and sin for the muzzle flash.
        tempMatrix.postRotate(90f + deg);
        tempMatrix.postTranslate(x, y);
        c.drawBitmap(b, tempMatrix, bitmapPaint);
    }

    private void drawBullet(Canvas c, Bullet b) {
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(b.radius * 1.4f);
        p.setColor(Color.argb(95, Color.red(b.color), Color.green(b.color), Color.blue(b.color)));
        // The trail is the distance covered in 0.055 of a time unit at the current velocity. vx =
        // 600 gives a 33-unit tail. The bright core uses 0.025.
        c.drawLine(b.x - b.vx * 0.055f, b.y - b.vy * 0.055f, b.x, b.y, p);
        p.setStrokeWidth(Math.max(3f, b.radius * 0.55f));
        p.setColor(b.color);
        c.drawLine(b.x - b.vx * 0.025f, b.y - b.vy * 0.025f, b.x, b.y, p);
        p.setStrokeCap(Paint.Cap.BUTT);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(220, 245, 221, 148));
        c.drawCircle(b.x, b.y, Math.max(2.4f, b.radius * 0.33f), p);
    }

}

package com.prirevik.zonacero;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GameView extends View {
    private static final int CYAN = Color.rgb(132, 164, 154);
    private static final int ORANGE = Color.rgb(224, 143, 63);
    private static final int RED = Color.rgb(201, 57, 48);

    private static final int GREEN = Color.rgb(119, 154, 93);
    /**
     * One Paint is shared by every draw call, so each call sets style, color and stroke width
     * before drawing.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch rects are reused each frame instead of allocating new ones. The minimap and the end
     * panel use tempRect2.
     */
    private final RectF tempRect = new RectF();
    private final RectF tempRect2 = new RectF();

    private boolean endVictory = false;
    private float ui = 1.0f;
    private float resultTitleSize = 48f;
    private float resultBodySize = 21f;
    private int sw = 1;
    private int sh = 1;
    private float pulse = 0f;
    private float displayHealth = 0f;
    private float displayShield = 0f;
    private float lastDamageAmount = 0f;
    /**
     * The very negative start time keeps the damage readout hidden until the first hit.
     */
    private float lastDamageTime = -999f;
    private String lastDamageSource = "ninguno";
    /**
     * selectedHero indexes this array, so it must stay between 0 and 4.
     */
    private final String[] heroNames = {"Mara Vega", "Dante Rook", "Lia Torres", "Iker Vale", "Nox Reyes"};
    private int selectedHero = 0;
    private int coins = 0;
    private int wins = 0;
    private final RectF btnReplay = new RectF();
    private final RectF btnEndMenu = new RectF();
    private final RectF btnResume = new RectF();
    private final RectF btnPauseMenu = new RectF();
    private float fireBtnX;
    private float fireBtnY;

    private float abilityBtnX;

    private float abilityBtnY;

    private float weaponBtnX;

    private float weaponBtnY;

    private float joyBaseX;
    private float joyBaseY;
    private float joyKnobX;
    private float joyKnobY;

    private final List<Bot> bots = new ArrayList<>();
    private final List<DataCore> dataCores = new ArrayList<>();
    private Player player;
    private BossEnemy miniBoss;
    private BossEnemy finalBoss;

    private float zoneX = 1200f;

    private float zoneY = 800f;

    private float zoneRadius = 980f;
    private float zoneDuration = 105f;


    private float matchTime = 0f;
    private int kills = 0;
    private int matchCoins = 0;
    private int bestCombo = 0;

    private int combo = 0;
    private float comboTimer = 0f;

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
    private int centerMessageColor = ORANGE;
    private float endRewardCoins = 0f;
    private float endRewardXp = 0f;
    private String endTitle = "";
    private String endSubtitle = "";


    private boolean fireHeld = false;
    private boolean joystickActive = false;


    /**
     * maxLife keeps the starting life so the fade ratio can be computed as life runs down.
     */
    private static class Particle {
        float x;
        float y;
        float vx;
        float vy;
        float life;
        float maxLife;
        float size;

        int color;

        Particle(float x, float y, float vx, float vy, int color, float life, float size) {
            this.x = x; this.y = y; this.vx = vx; this.vy = vy; this.color = color; this.life = life; this.maxLife = life; this.size = size;
        }
    }

    private static class FloatingText {
        String text;
        float x;
        float y;
        int color;
        float size;
        float life;
        float maxLife;

        FloatingText(String text, float x, float y, int color, float size, float life) {
            this.text = text; this.x = x; this.y = y; this.color = color; this.size = size; this.life = life; this.maxLife = life;
        }
    }

    private static class BossEnemy extends CircleEntity {
        float damage;
        float facingDeg;
        float fireDelay;
        float fireTimer;
        float grenadeDelay;
        float grenadeTimer;
        float hp;
        float maxHp;
        float preferredRange;
        float specialDelay;
        float specialTimer;
        float speed;
        String name;
        boolean finalBoss;

        BossEnemy(String name, float x, float y, boolean finalBoss) {
            super(x, y);
            this.name = name;
            this.finalBoss = finalBoss;
        }
    }

    private void drawParticle(Canvas c, Particle part) {
        // Fade ratio is the remaining share of the starting life, floored at 0 so an expired
        // particle never gets a negative alpha. For example, life 0.5 of maxLife 1.0 gives alpha
        // 110 and half the radius.
        float tt = Math.max(0f, part.life / part.maxLife);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb((int) (220 * tt), Color.red(part.color), Color.green(part.color), Color.blue(part.color)));
        c.drawCircle(part.x, part.y, part.size * tt, p);
    }

    private void drawFloatingText(Canvas c, FloatingText ft) {
        // Same fade as particles, but only the alpha changes; the text size stays fixed while it
        // fades from 255 to 0.
        float tt = Math.max(0f, ft.life / ft.maxLife);
        drawCentered(c, ft.text, ft.x, ft.y, ft.size * ui, Color.argb((int) (255 * tt), Color.red(ft.color), Color.green(ft.color), Color.blue(ft.color)));
    }

    private void drawHud(Canvas c) {
        float pad = 18f * ui;
        tempRect.set(pad, pad, 462f * ui, 196f * ui);
        drawGlassPanel(c, tempRect, 14f * ui, Color.argb(178, 11, 14, 13));
        drawSmall(c, heroNames[selectedHero], pad + 18f * ui, pad + 30f * ui, 18f * ui, Color.WHITE);
        // The alive count adds 1 for the player alongside the remaining bots.
        drawSmall(c, "Vivos: " + (bots.size() + 1) + "   Bajas: " + kills + "   Botín: " + matchCoins, pad + 18f * ui, pad + 60f * ui, 16f * ui, Color.rgb(214, 216, 203));
        // The health bar switches to red at 35% health or below.
        drawStatusBar(c, "VIDA", player.hp, player.maxHp, displayHealth, pad + 18f * ui, pad + 76f * ui, 404f * ui, 15f * ui, playerHealthRatio() <= 0.35f ? RED : GREEN);
        drawStatusBar(c, "ESCUDO", player.shield, player.maxShield, displayShield, pad + 18f * ui, pad + 112f * ui, 404f * ui, 12f * ui, CYAN);
        drawSmall(c, "Arma: " + currentWeaponName(), pad + 18f * ui, pad + 150f * ui, 15f * ui, CYAN);
        drawSmall(c, "Nucleos: " + dataCoresCollected + "/3   " + difficultyName(), pad + 18f * ui, pad + 172f * ui, 14f * ui, Color.rgb(228, 224, 200));
        // The last hit stays on screen for 2.4 s. Because lastDamageTime starts at -999, nothing
        // shows before the first hit.
        if (matchTime - lastDamageTime < 2.4f && lastDamageAmount > 0f) {
            // The ceiling makes a fractional hit such as 0.3 read as -1. Gas damage is tinted
            // orange and every other source red.
            drawSmall(c, "Dano: " + lastDamageSource + " -" + (int) Math.ceil(lastDamageAmount), pad + 155f * ui, pad + 150f * ui, 15f * ui, lastDamageSource.equals("Gas") ? ORANGE : RED);
        }
        float zx = sw * 0.5f - 205f * ui;
        tempRect.set(zx, 18f * ui, zx + 410f * ui, 77f * ui);
        drawGlassPanel(c, tempRect, 14f * ui, Color.argb(170, 11, 14, 13));
        float zoneDelay = 28f;
        // The countdown includes the 28 s stable delay. For example, at matchTime 40 with
        // zoneDuration 105, remaining is 133 - 40 = 93 s and the bar fills to 93 / 133, about
        // 0.70.
        float zoneRemaining = Math.max(0f, zoneDuration + zoneDelay - matchTime);
        // Before the delay ends, the label counts down the stable phase instead of the gas timer.
        String zoneState = matchTime < zoneDelay ? "Zona estable " + (int) (zoneDelay - matchTime) + "s" : "Gas cierra en " + (int) zoneRemaining + "s";
        drawCentered(c, zoneState, tempRect.centerX(), tempRect.top + 27f * ui, 17f * ui, ORANGE);
        drawBar(c, tempRect.left + 22f * ui, tempRect.top + 40f * ui, tempRect.width() - 44f * ui, 9f * ui, zoneRemaining / (zoneDuration + zoneDelay), GREEN);
        drawMiniMap(c);
        tempRect.set(sw - 75f * ui, 16f * ui, sw - 18f * ui, 70f * ui);
        drawGlassPanel(c, tempRect, 12f * ui, Color.argb(185, 13, 16, 15));
        drawCentered(c, "II", tempRect.centerX(), tempRect.centerY() + 8f * ui, 25f * ui, Color.WHITE);
        // The streak label appears only for a combo of 2 or more while its timer is still running.
        if (combo > 1 && comboTimer > 0f) {
            drawCentered(c, "RACHA x" + combo, sw * 0.5f, ui * 120f, 28f * ui, ORANGE);
        }
        drawBossHud(c);
        drawObjectivePrompt(c);
        if (distance(player.x, player.y, zoneX, zoneY) > zoneRadius) {
            p.setStyle(Paint.Style.FILL);
            // Alpha pulses between 37 and 73 (55 ± 18) while the player is outside the zone
            // radius.
            p.setColor(Color.argb((int) (Math.sin(pulse * 14f) * 18) + 55, 103, 116, 72));
            c.drawRect(0, 0, sw, sh, p);
            drawCentered(c, "¡FUERA DEL GAS!", sw * 0.5f, sh * 0.18f, 25f * ui, Color.WHITE);
        }
    }

    private void drawBossHud(Canvas c) {
        // Only a living final boss gets the health bar; the mini boss appears only as a dot on the
        // minimap.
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

    private void drawObjectivePrompt(Canvas c) {
        // A timed center message takes the prompt slot and hides any extraction prompt until it
        // expires.
        if (centerMessageTime > 0f) {
            drawCentered(c, centerMessage, sw * 0.5f, sh * 0.19f, 27f * ui, centerMessageColor);
            return;
        }
        // The 118 is in world units, measured from the player to the extraction point.
        if (extractionUnlocked && extractionActive && distance(player.x, player.y, extractionX, extractionY) < 118f) {
            // The ceiling shows any started second as a full step and the cap stops at 3. For
            // example, progress 0.1 shows 1/3 and 3.4 shows 3/3.
            drawCentered(c, "Extrayendo... " + Math.min(3, (int) Math.ceil(extractionProgress)) + "/3", sw * 0.5f, sh * 0.19f, 25f * ui, GREEN);
        } else if (extractionActive && !extractionUnlocked) {
            drawCentered(c, finalBossSpawned ? "Elimina al Custodio para extraer" : "Dirigete al punto seguro", sw * 0.5f, sh * 0.19f, 22f * ui, ORANGE);
        }
    }

    private void drawMiniMap(Canvas c) {
        float mapW = 138f * ui;
        float mapH = 138f * ui;
        // The right edge sits 92 * ui from the screen edge, which keeps the map clear of the pause
        // button spanning sw - 75 to sw - 18.
        float mx = sw - mapW - 92f * ui;
        float my = 17f * ui;
        tempRect2.set(mx, my, mx + mapW, my + mapH);
        drawGlassPanel(c, tempRect2, 12f * ui, Color.argb(160, 11, 14, 13));
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2f * ui);
        p.setColor(Color.argb(135, 205, 169, 93));
        c.drawRoundRect(tempRect2, 12f * ui, 12f * ui, p);
        // Scale the 2400 x 1600 world onto the map square
        float sx = mapW / 2400f;
        // The square map gets different scales per axis: sx = 138/2400 = 0.0575 and sy = 138/1600
        // = 0.08625, at ui 1. The zone ring's radius uses sx only, so it stays a circle.
        float sy = mapH / 1600f;
        p.setColor(Color.argb(85, 220, 150, 60));
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2f * ui);
        c.drawCircle(mx + zoneX * sx, my + zoneY * sy, zoneRadius * sx, p);
        p.setStyle(Paint.Style.FILL);
        p.setColor(GREEN);
        c.drawCircle(mx + player.x * sx, my + player.y * sy, 4.2f * ui, p);
        p.setColor(Color.rgb(244, 222, 156));
        for (DataCore core : dataCores) {
            // Collected cores are left off the map.
            if (!core.collected) c.drawCircle(mx + core.x * sx, my + core.y * sy, 4.2f * ui, p);
        }
        if (extractionActive) {
            // The extraction marker is orange until extraction is unlocked, then green.
            p.setColor(extractionUnlocked ? GREEN : ORANGE);
            c.drawRect(mx + extractionX * sx - 4f * ui, my + extractionY * sy - 4f * ui, mx + extractionX * sx + 4f * ui, my + extractionY * sy + 4f * ui, p);
        }
        p.setColor(RED);
        for (Bot b : bots) c.drawCircle(mx + b.x * sx, my + b.y * sy, 2.5f * ui, p);
        // Bosses get larger dots than bots and vanish once their hp reaches 0.
        if (miniBoss != null && miniBoss.hp > 0) c.drawCircle(mx + miniBoss.x * sx, my + miniBoss.y * sy, 4.5f * ui, p);
        if (finalBoss != null && finalBoss.hp > 0) c.drawCircle(mx + finalBoss.x * sx, my + finalBoss.y * sy, 6f * ui, p);
    }

    private void drawControls(Canvas c) {
        float joyR = 88f * ui;
        p.setStyle(Paint.Style.FILL);
        // The joystick base, ring and knob all brighten while the joystick is being held.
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

        // The ability counts as ready only once its cooldown is zero or below.
        int abilityColor = player.abilityCd <= 0 ? ORANGE : Color.rgb(72, 76, 70);
        drawCircleButton(c, abilityBtnX, abilityBtnY, 58f * ui, abilityColor, "HAB.", 13f * ui);

        if (player.abilityCd > 0) {
            // The %.0f format rounds, so a cooldown of 0.4 still prints "0" while the button stays
            // grey. Locale.US keeps the digits ASCII.
            drawCentered(c, String.format(Locale.US, "%.0f", player.abilityCd), abilityBtnX, abilityBtnY + 4f * ui, 23f * ui, Color.WHITE);
        }
        drawCircleButton(c, weaponBtnX, weaponBtnY, 45f * ui, weaponColor(), "ARMA", 11f * ui);
        drawCentered(c, currentWeaponName(), weaponBtnX, weaponBtnY - 57f * ui, 13f * ui, Color.WHITE);
    }

    private void drawCircleButton(Canvas c, float x, float y, float r, int color, String label, float textSize) {
        p.setStyle(Paint.Style.FILL);
        // The button is drawn as a faint halo 11 * ui wider, a semi-opaque body, and then a white
        // outline on top.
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

    private void drawPause(Canvas c) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(175, 0, 0, 0));
        c.drawRect(0, 0, sw, sh, p);
        drawCentered(c, "PAUSA", sw * 0.5f, sh * 0.38f, 42f * ui, Color.WHITE);
        drawButton(c, btnResume, "CONTINUAR", ORANGE, true);
        drawButton(c, btnPauseMenu, "SALIR AL MENÚ", ORANGE, false);
    }

    private void drawEnd(Canvas c) {
        p.setStyle(Paint.Style.FILL);
        // A defeat gets a darker overlay and a stronger red glow than a victory.
        p.setColor(Color.argb(endVictory ? 160 : 190, 0, 0, 0));
        c.drawRect(0, 0, sw, sh, p);
        int accent = endVictory ? GREEN : RED;
        p.setColor(Color.argb(endVictory ? 34 : 46, Color.red(accent), Color.green(accent), Color.blue(accent)));
        c.drawCircle(sw * 0.5f, sh * 0.42f, Math.min(sw, sh) * 0.42f, p);
        // The panel is capped at 78% of the screen and at 1040 * ui wide by 680 * ui tall.
        float panelW = Math.min(sw * 0.78f, 1040f * ui);
        float panelH = Math.min(sh * 0.78f, 680f * ui);
        tempRect2.set(sw * 0.5f - panelW * 0.5f, sh * 0.5f - panelH * 0.5f, sw * 0.5f + panelW * 0.5f, sh * 0.5f + panelH * 0.5f);
        drawGlassPanel(c, tempRect2, 32f * ui, Color.argb(226, 14, 20, 18));
        drawAccentEdge(c, tempRect2, accent, false);
        drawSmall(c, endVictory ? "OPERACIÓN COMPLETADA" : "OPERACIÓN FALLIDA", tempRect2.left + 44f * ui, tempRect2.top + 44f * ui, resultBodySize * 0.78f, Color.rgb(190, 202, 188));
        drawTitle(c, endTitle, tempRect2.left + 44f * ui, tempRect2.top + 104f * ui, resultTitleSize, endVictory ? GREEN : RED);
        // Victory always shows fixed text; endSubtitle is drawn only on defeat.
        float subtitleBottom = drawWrappedText(c, endVictory ? "Extracción registrada. Recursos asegurados y progreso actualizado." : endSubtitle,
                tempRect2.left + 46f * ui, tempRect2.top + 146f * ui, tempRect2.width() - 92f * ui, resultBodySize, Color.WHITE, 1.24f);
        // Stats start below whichever is lower: the fixed 218 * ui offset or the wrapped subtitle
        // plus a 24 * ui gap.
        float statsTop = Math.max(tempRect2.top + 218f * ui, subtitleBottom + 24f * ui);
        float statLeft = tempRect2.left + 44f * ui;
        float gap = 16f * ui;
        // Two columns share the width after 44 * ui margins on each side and one gap. For example,
        // a 1000 px panel at ui 1 gives (1000 - 88 - 16) / 2 = 448 px per stat.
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
        // The summary line goes 26 * ui above the replay button or 138 * ui above the panel
        // bottom, whichever is higher.
        float summaryY = Math.min(btnReplay.top - 26f * ui, tempRect2.bottom - 138f * ui);
        drawCentered(c, "Total: " + coins + " monedas  •  Extracciones: " + wins + "  •  +" + (int) endRewardXp + " XP", tempRect2.centerX(), summaryY, resultBodySize * 0.88f, Color.rgb(220, 225, 208));
        drawButton(c, btnReplay, "OTRA RONDA", CYAN, true);
        drawButton(c, btnEndMenu, "MENÚ", ORANGE, false);
    }

    private static class DataCore {
        float x;
        float y;

        float radius = 52f;

        boolean collected;
        String name;
        DataCore(String name, float x, float y) { this.name = name; this.x = x; this.y = y; }
    }

    private static class Bot extends CircleEntity {
        float hp;
        float maxHp;

        float speed;
        float strafe = 1f;
        float fireDelay;
        float fireTimer;
        float firstShotDelay;
        float damage;
        float preferredRange;
        int kind;

        float facingDeg;
        float aimError;
        float spawnAge;
        float brainTimer = 1f;
        Bot(float x, float y) { super(x, y); }
    }

}

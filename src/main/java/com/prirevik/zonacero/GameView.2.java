package com.prirevik.zonacero;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GameView extends View {

    private static final int CYAN = Color.rgb(132, 164, 154);
    private static final int ORANGE = Color.rgb(224, 143, 63);
    private static final int GREEN = Color.rgb(119, 154, 93);
    private static final int VIOLET = Color.rgb(163, 129, 86);

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final RectF tempRect = new RectF();
    private final RectF tempRect2 = new RectF();
    private final Context context;
    private final SharedPreferences prefs;

    private Screen screen = Screen.MENU;

    private SoundPool soundPool;
    private int sndShot, sndHit, sndPickup, sndAbility, sndVictory, sndDefeat;
    private long lastShotSoundNs = 0;
    private long lastHitSoundNs = 0;
    private long lastPickupSoundNs = 0;

    private Bitmap logo;
    private Bitmap tileGround, crateBmp, portalBmp, bossBmp, eliteBmp;
    private Bitmap iconDataCore, iconExtraction;
    private Bitmap[] heroBmps, botBmps;
    private Bitmap pickupMed, pickupCoin, pickupShield, pickupEnergy, pickupRapid, pickupCore;

    private float joyBaseX, joyBaseY, joyKnobX, joyKnobY;
    private float fireBtnX, fireBtnY;
    private float abilityBtnX, abilityBtnY;
    private float weaponBtnX, weaponBtnY;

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

    private boolean sfxOn = true;

    private final String[] heroNames = {"Mara Vega", "Dante Rook", "Lia Torres", "Iker Vale", "Nox Reyes"};
    private final String[] heroRoles = {"Exploradora urbana", "Blindado de brecha", "Tiradora móvil", "Ingeniero de drones", "Rastreador nocturno"};
    /**
     * There is one flag per hero name, saved as keys "hero0" to "hero4".
     */
    private final boolean[] unlocked = new boolean[5];

    private int selectedHero = 0;
    private int coins = 0;
    private int xp = 0;
    private int wins = 0;
    private int matches = 0;

    private int upLife = 0;
    private int upPower = 0;
    private int upMagnet = 0;
    private int upLuck = 0;
    private int difficultyIndex = 1;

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
     * Three buttons map to difficultyIndex 0..2.
     */
    private final RectF[] difficultyButtons = {new RectF(), new RectF(), new RectF()};
    private final List<RectF> heroCards = new ArrayList<>();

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

    private Bitmap loadBitmap(int resId) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Without scaling, bitmaps keep the pixel size of the resource file. They are sized only
        // by the destination rects at draw time.
        opts.inScaled = false;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeResource(getResources(), resId, opts);
    }

    private void setupSound() {
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // At most four effects sound at once, and SoundPool stops a stream when a fifth is
        // requested.
        soundPool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attrs).build();
        sndShot = soundPool.load(context, R.raw.sfx_shot, 1);
        sndHit = soundPool.load(context, R.raw.sfx_hit, 1);
        sndPickup = soundPool.load(context, R.raw.sfx_pickup, 1);
        sndAbility = soundPool.load(context, R.raw.sfx_ability, 1);
        sndVictory = soundPool.load(context, R.raw.sfx_victory, 1);
        sndDefeat = soundPool.load(context, R.raw.sfx_defeat, 1);
    }

    private void play(int soundId, float volume) {
        // A zero sound id, a missing pool or sound turned off all make this a no-op.
        if (!sfxOn || soundPool == null || soundId == 0) return;
        long now = System.nanoTime();
        // Throttle frequently repeated effects so they don't stack up
        if (soundId == sndShot) {
            // A repeat shot sound is dropped if the last one played less than 120 ms ago. The
            // timestamp only moves when a sound actually plays. Ability, victory and defeat sounds
            // are never throttled.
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

    private void loadProgress() {
        // First-launch seeding runs only once, because "init" is stored with it. It gives 140
        // coins and unlocks hero 0.
        if (!prefs.getBoolean("init", false)) {
            prefs.edit().putBoolean("init", true).putInt("coins", 140).putBoolean("hero0", true).putInt("selectedHero", 0).apply();
        }
        coins = prefs.getInt("coins", 0);
        xp = prefs.getInt("xp", 0);
        wins = prefs.getInt("wins", 0);
        matches = prefs.getInt("matches", 0);
        selectedHero = clampInt(prefs.getInt("selectedHero", 0), 0, heroNames.length - 1);
        sfxOn = prefs.getBoolean("sfxOn", true);
        // The default is true only for index 0, so hero 0 stays available even if its key is
        // missing.
        for (int i = 0; i < unlocked.length; i++) unlocked[i] = prefs.getBoolean("hero" + i, i == 0);
        // A selected hero that is in range but still locked falls back to hero 0.
        if (!unlocked[selectedHero]) selectedHero = 0;
        upLife = prefs.getInt("upLife", 0);
        upPower = prefs.getInt("upPower", 0);
        upMagnet = prefs.getInt("upMagnet", 0);
        upLuck = prefs.getInt("upLuck", 0);
        // Stored difficulty is clamped to 0..2 to match the three difficultyButtons.
        difficultyIndex = clampInt(prefs.getInt("difficultyIndex", 1), 0, 2);
    }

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

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Both dimensions are kept at 1 or more, so later divisions and layout never see a zero or
        // negative size.
        sw = Math.max(1, w);
        sh = Math.max(1, h);
        // The scale comes from the short side over 900, bounded to 0.75..1.35. For example,
        // 1080x2340 gives 1080/900 = 1.2, and a 600 px short side gives 0.667, which is raised to
        // 0.75.
        ui = Math.max(0.75f, Math.min(1.35f, Math.min(sw, sh) / 900f));
        // Order matters here. ui must be set before the metrics are derived from it, and
        // layoutMenuButtons below reads resultButtonWidth and resultButtonHeight from
        // updateUiMetrics.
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

    private void updateUiMetrics() {
        float shortSide = Math.max(1f, Math.min(sw, sh));
        float longSide = Math.max(sw, sh);
        // Titles on wide screens get a small boost, bounded to 0.96..1.14. For example, a 2340
        // long side gives 1.17, which becomes 1.14.
        float wideBoost = clamp(longSide / 2000f, 0.96f, 1.14f);
        // Each size follows a fraction of the short side, bounded by ui-scaled limits. For
        // example, at 1080 short and ui 1.2, 1080*0.086 = 92.9 falls between 81.6 and 105.6.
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

    private void layoutMenuButtons() {
        // The menu column starts at 7.5% of the width and is at most 41% wide. Its top is never
        // above 280*ui. Button k sits at y + k*(bh+gap).
        float bw = Math.min(535f * ui, sw * 0.41f), bh = menuButtonHeight, x = sw * 0.075f, y = Math.max(280f * ui, sh * 0.34f), gap = 17f * ui;
        btnPlay.set(x, y, x + bw, y + bh);
        btnHeroes.set(x, y + bh + gap, x + bw, y + bh + gap + bh);
        btnArmory.set(x, y + (bh + gap) * 2, x + bw, y + (bh + gap) * 2 + bh);
        btnTutorial.set(x, y + (bh + gap) * 3, x + bw, y + (bh + gap) * 3 + bh);
        btnBack.set(28 * ui, 24 * ui, 178 * ui, 82 * ui);
        // Replay and menu are endBw wide each, placed left and right of center with 36*ui between
        // them.
        float endBw = resultButtonWidth, endBh = resultButtonHeight, endTop = sh * 0.735f;
        btnReplay.set(sw * 0.5f - endBw - 18 * ui, endTop, sw * 0.5f - 18 * ui, endTop + endBh);
        btnEndMenu.set(sw * 0.5f + 18 * ui, endTop, sw * 0.5f + endBw + 18 * ui, endTop + endBh);
        btnResume.set(sw * 0.5f - resultButtonWidth * 0.55f, sh * 0.48f, sw * 0.5f + resultButtonWidth * 0.55f, sh * 0.48f + resultButtonHeight);
        btnPauseMenu.set(sw * 0.5f - resultButtonWidth * 0.55f, sh * 0.60f, sw * 0.5f + resultButtonWidth * 0.55f, sh * 0.60f + resultButtonHeight);
        // Three difficulty buttons share the column width minus two 12*ui gaps. For example, at bw
        // 535 and ui 1, each is (535-24)/3 = 170.3 wide.
        float dw = (bw - 24 * ui) / 3f;
        // The difficulty row takes the fifth slot of the button stack, 12*ui lower.
        float dy = y + (bh + gap) * 4f + 12 * ui;
        for (int i = 0; i < 3; i++) {
            float dx = x + i * (dw + 12 * ui);
            difficultyButtons[i].set(dx, dy, dx + dw, dy + difficultyButtonHeight);
        }
    }

    private void layoutHeroCards() {
        // The list is rebuilt from scratch, so earlier RectF references no longer match heroCards
        // after a relayout.
        heroCards.clear();
        // Five cards fill the width between equal side margins with four gaps. For example, at sw
        // 2340 and ui 1.2, each is (2340-177.6-86.4)/5 = 415.2 wide.
        float startX = 74 * ui, top = 145 * ui, gap = 18 * ui, cardW = (sw - startX * 2 - gap * 4) / 5f, cardH = Math.min(390 * ui, sh * 0.62f);
        for (int i = 0; i < 5; i++) heroCards.add(new RectF(startX + i * (cardW + gap), top, startX + i * (cardW + gap) + cardW, top + cardH));
    }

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
        // pulse grows by a fixed step per drawn frame, so animation speed follows the draw rate.
        pulse += 0.016f;
        drawBackground(canvas);
        // The switch uses Screen's ordinal, so these cases depend on the order in which the Screen
        // constants are declared. Reordering or inserting a constant changes which screen gets
        // drawn. Cases 5 and 6 draw the game first so the pause or end overlay sits on top of it.
        switch (screen.ordinal()) {
            case 0: drawMenu(canvas); break;
            case 1: drawHeroes(canvas); break;
            case 2: drawArmory(canvas); break;
            case 3: drawTutorial(canvas); break;
            case 4: drawGame(canvas); break;
            case 5: drawGame(canvas); drawPause(canvas); break;
            case 6: drawGame(canvas); drawEnd(canvas); break;
            default: break;
        }
    }

    private void drawBackground(Canvas c) {
        // p is shared by every draw call, so the shader is cleared right after the background.
        // Otherwise later fills would use the gradient.
        p.setShader(new LinearGradient(0, 0, sw, sh, Color.rgb(10, 13, 12), Color.rgb(38, 35, 27), Shader.TileMode.CLAMP));
        c.drawRect(0, 0, sw, sh, p);
        p.setShader(null);
        p.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 34; i++) {
            // Circles drift right at 8..12 units per pulse and wrap over sw+220. The -110 shift
            // lets them enter and leave off-screen.
            float x = ((i * 271 + pulse * (8 + i % 5)) % (sw + 220f)) - 110f;
            float y = ((i * 97) % (sh + 150f)) - 75f;
            // Alpha cycles through 16, 24 and 32 so the drifting circles stay faint.
            p.setColor(Color.argb(16 + i % 3 * 8, 160, 144, 105));
            c.drawCircle(x, y, (34 + i % 7 * 10) * ui, p);
        }
        p.setColor(Color.argb(75, 0, 0, 0));
        c.drawRect(0, 0, sw, 72 * ui, p);
        c.drawRect(0, sh - 58 * ui, sw, sh, p);
    }

    private void drawMenu(Canvas c) {
        // Layout is recomputed every menu frame, so the buttons always match the current size
        // metrics.
        layoutMenuButtons();
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(70, 0, 0, 0));
        c.drawRect(0, 0, sw, sh, p);

        // The panel runs down to just below the difficulty row but never past sh - 26*ui.
        tempRect.set(btnPlay.left - 34 * ui, 24 * ui, btnPlay.right + 34 * ui, Math.min(sh - 26 * ui, difficultyButtons[0].bottom + 30 * ui));
        drawGlassPanel(c, tempRect, 24 * ui, Color.argb(178, 13, 18, 17));
        drawAccentEdge(c, tempRect, ORANGE, true);

        if (logo != null) {
            // The logo height follows the bitmap's aspect ratio for the chosen width.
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
        // tempRect2 is read until the last line of drawMenu, so the helpers called in between must
        // leave it unchanged.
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
        // The text column stops 265*ui short of the panel's right edge, leaving room for the hero
        // preview and difficulty callout.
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

}

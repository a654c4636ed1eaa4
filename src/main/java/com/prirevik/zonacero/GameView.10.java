package com.prirevik.zonacero;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class GameView extends View {
    private enum Screen { MENU, HEROES, ARMORY, TUTORIAL, PLAYING, PAUSED, END }

    private final Random random = new Random();
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF tempRect2 = new RectF();
    private Screen screen = Screen.MENU;

    private boolean playerEngaged = false;
    private float ui = 1f;
    private float menuButtonTextSize = 22f;
    private float resultButtonTextSize = 22f;
    private float resultButtonHeight = 68f;
    private int sw = 1;
    private int sh = 1;
    /**
     * Indexed by hero number, in step with unlocked. Hero 0 costs nothing.
     */
    private final int[] heroCosts = new int[]{0, 220, 360, 540, 760};
    private final boolean[] unlocked = new boolean[5];
    private int selectedHero = 0;
    private int coins = 0;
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
    private final RectF[] difficultyButtons = new RectF[]{new RectF(), new RectF(), new RectF()};
    private final List<RectF> heroCards = new ArrayList<>();
    private final List<Bot> bots = new ArrayList<>();
    private final List<Obstacle> obstacles = new ArrayList<>();
    private final List<Particle> particles = new ArrayList<>();
    private final List<FloatingText> floatingTexts = new ArrayList<>();
    private Player player;
    private BossEnemy miniBoss;
    private BossEnemy finalBoss;
    /**
     * -1 means no finger holds that control.
     */
    private int movePointer = -1;
    private int firePointer = -1;
    private int abilityPointer = -1;
    private boolean fireHeld = false;
    private boolean joystickActive = false;
    private float joyBaseX;
    private float joyBaseY;
    private float joyKnobX;
    private float joyKnobY;
    private float joyDx = 0f;
    private float joyDy = 0f;
    private float fireBtnX;
    private float fireBtnY;
    private float abilityBtnX;
    private float abilityBtnY;
    private float weaponBtnX;
    private float weaponBtnY;
    private int sndHit;
    private int sndPickup;
    private int sndVictory;

    private static class Bot extends CircleEntity {
        int kind;
        float hp;
        float maxHp;
        float damage;
        float speed;
        float fireTimer;
        float fireDelay;
        float firstShotDelay;
        float spawnAge;
        float facingDeg;
        float strafe = 1f;
        float preferredRange;
        float aimError;
        float brainTimer = 1f;

        Bot(float x, float y) {
            super(x, y);
        }
    }

    /**
     * Moves each axis on its own, so a blocked axis doesn't cancel the other. Positions stay
     * clamped to the 2400 x 1600 world. Any overlap is pushed out both before and after the move.
     */
    private void moveCircle(CircleEntity e, float dx, float dy) {
        if (collidesObstacle(e.x, e.y, e.radius)) resolveOverlap(e);
        float nx = clamp(e.x + dx, e.radius, 2400f - e.radius);
        if (!collidesObstacle(nx, e.y, e.radius)) e.x = nx;
        float ny = clamp(e.y + dy, e.radius, 1600f - e.radius);
        if (!collidesObstacle(e.x, ny, e.radius)) e.y = ny;
        if (collidesObstacle(e.x, e.y, e.radius)) resolveOverlap(e);
        // Extra partial step on diagonal movement so entities slide along walls
        if ((dx != 0 || dy != 0) && Math.abs(dx) > .01f && Math.abs(dy) > .01f) {
            float slideX = clamp(e.x + dx * .35f, e.radius, 2400f - e.radius);
            float slideY = clamp(e.y + dy * .35f, e.radius, 1600f - e.radius);
            if (!collidesObstacle(slideX, e.y, e.radius)) e.x = slideX;
            if (!collidesObstacle(e.x, slideY, e.radius)) e.y = slideY;
        }
    }

    /**
     * Pushes a circle out of obstacles in up to three passes, each moving it along the direction
     * of the single deepest overlap. Three passes can still leave it touching where several rects
     * meet.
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
                    // The centre lies inside the rect, so there is no direction to push along. Use
                    // the nearest edge instead. Example: radius 20 with the centre 5 inside the
                    // left edge gives pen 25, and the push of 26.5 leaves the centre 21.5 outside.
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
                        // Setting dist to 1 keeps the division below from hitting zero, since dx
                        // and dy are already unit values here.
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
            // The extra 1.5 pushes the circle clear of the edge. Without it, the strict test in
            // collidesObstacle could still count a circle left exactly touching.
            e.x = clamp(e.x + pushX * (bestPen + 1.5f), e.radius, 2400f - e.radius);
            e.y = clamp(e.y + pushY * (bestPen + 1.5f), e.radius, 1600f - e.radius);
        }
    }

    private boolean collidesObstacle(float x, float y, float r) {
        for (Obstacle o : obstacles) {
            float closestX = clamp(x, o.rect.left, o.rect.right);
            float closestY = clamp(y, o.rect.top, o.rect.bottom);
            float dx = x - closestX;
            float dy = y - closestY;
            // Strict comparison: a circle exactly touching an edge does not collide.
            if (dx * dx + dy * dy < r * r) return true;
        }
        return false;
    }

    private boolean isCircleClear(float x, float y, float radius) {
        return !collidesObstacle(x, y, radius);
    }

    /**
     * 1200, 800 is the centre of the 2400 x 1600 world. Obstacles reaching within 360 of it count
     * as too close.
     */
    private boolean rectTooCloseToSpawn(RectF r) {
        float sx = 1200f;
        float sy = 800f;
        float closestX = clamp(sx, r.left, r.right);
        float closestY = clamp(sy, r.top, r.bottom);
        return distance(sx, sy, closestX, closestY) < 360f;
    }

    private boolean canSpawnAt(float x, float y, float radius) {
        return x >= radius && y >= radius && x <= 2400f - radius && y <= 1600f - radius && isCircleClear(x, y, radius);
    }

    /**
     * Clears obstacles near the centre first, so that moving the player back to the centre usually
     * lands in open space.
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

    private boolean hasLineOfSight(float x1, float y1, float x2, float y2) {
        for (Obstacle o : obstacles) {
            if (lineIntersectsRect(x1, y1, x2, y2, o.rect)) return false;
        }
        return true;
    }

    // Approximate test: samples points along the segment
    private boolean lineIntersectsRect(float x1, float y1, float x2, float y2, RectF r) {
        // Checks 19 points, both ends included, spaced length/18 apart; a 900-unit segment is
        // sampled every 50 units. Only rects containing a sample block the line.
        int steps = 18;
        for (int i = 0; i <= steps; i++) {
            float t = i / (float) steps;
            float x = lerp(x1, x2, t);
            float y = lerp(y1, y2, t);
            if (r.contains(x, y)) return true;
        }
        return false;
    }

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
     * Bots win ties with the bosses, because each later candidate must be strictly closer. Bosses
     * count only while hp > 0, and every candidate needs line of sight.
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

    private void burst(float x, float y, int color, int count, float force) {
        while (particles.size() > 220 - count && !particles.isEmpty()) particles.remove(0);
        for (int i = 0; i < count; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            float sp = randomRange(.25f * force, force);
            particles.add(new Particle(x, y, (float) Math.cos(a) * sp, (float) Math.sin(a) * sp,
                    color, randomRange(.35f, .85f), randomRange(4f, 14f)));
        }
    }

    private void addText(String text, float x, float y, int color, float size, float life) {
        while (floatingTexts.size() >= 45 && !floatingTexts.isEmpty()) floatingTexts.remove(0);
        floatingTexts.add(new FloatingText(text, x, y, color, size, life));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int idx = event.getActionIndex();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            handlePointerDown(event.getPointerId(idx), event.getX(idx), event.getY(idx));
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Only the joystick finger is tracked on move; fire and ability react to down and up
            // only.
            for (int i = 0; i < event.getPointerCount(); i++) {
                int id = event.getPointerId(i);
                if (id == movePointer) updateJoystick(event.getX(i), event.getY(i));
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) {
            // A cancel may not name a pointer, so every control is released.
            if (action == MotionEvent.ACTION_CANCEL) resetControls();
            else handlePointerUp(event.getPointerId(idx));
            // Reporting the click on the final lift keeps accessibility services informed.
            if (action == MotionEvent.ACTION_UP) performClick();
        }
        // Returning true keeps the rest of each gesture coming to this view.
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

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
            // Recomputed before hit-testing so the cards match the current layout. Card index i
            // also indexes unlocked and heroCosts.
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
            // The order decides which control wins where hit areas overlap: pause, then weapon,
            // ability, fire, and last the joystick.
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
     * Returns true whenever the button was hit, even when maxed or unaffordable, so the caller
     * stops testing the other buttons. Luck (index 3) caps at 3 levels and the rest at 5. Base
     * prices: life 95, power 110, magnet 85, luck 150.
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

    private void handlePointerUp(int id) {
        if (id == movePointer) {
            movePointer = -1;
            joystickActive = false;
            // Moving the knob back to the base makes joyDx and joyDy zero, which stops movement.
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

    private void beginJoystick(int id, float x, float y) {
        movePointer = id;
        joystickActive = true;
        float pad = ui * 88f;
        // Keeps the whole ring (radius 88 * ui) on screen and inside the left 52%. The knob then
        // jumps to the touch point.
        joyBaseX = clamp(x, pad, Math.min(sw * .52f - pad, sw - pad));
        joyBaseY = clamp(y, ui * 92f, sh - pad);
        joyKnobX = joyBaseX;
        joyKnobY = joyBaseY;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        updateJoystick(x, y);
    }

    private void updateJoystick(float x, float y) {
        float max = ui * 88f;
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
        if (mag < .12f) {
            joyDx = 0f;
            joyDy = 0f;
        } else {
            float scaled = (mag - .12f) / .88f;
            joyDx = (nx / mag) * scaled;
            joyDy = (ny / mag) * scaled;
        }
    }

    private boolean isPauseHit(float x, float y) {
        return x >= sw - ui * 82f && x <= sw - ui * 12f && y >= ui * 10f && y <= ui * 78f;
    }

    private boolean isRightControlHit(float x, float y) {
        // Each radius is 10 * ui larger than the one used to trigger that button. This gives a
        // margin where a touch neither fires the button nor starts the joystick.
        return isPauseHit(x, y) || distance(x, y, fireBtnX, fireBtnY) < ui * 106f
                || distance(x, y, abilityBtnX, abilityBtnY) < ui * 84f
                || distance(x, y, weaponBtnX, weaponBtnY) < ui * 68f;
    }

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
            // The Paint is shared, so the shader must be cleared or every later draw would use the
            // gradient.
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
        // Drawing here leaves the shared Paint in fill style again.
        p.setStyle(Paint.Style.FILL);
        // Tall buttons use the menu text size, shrunk to 92% when not primary. Shorter ones use
        // 36% of their height, capped at 18 * ui. Buttons within 8 * ui of the result-button
        // height use the result size.
        float textSize = r.height() >= 60f * ui ? menuButtonTextSize * (primary ? 1f : .92f) : Math.min(18f * ui, r.height() * .36f);
        if (Math.abs(r.height() - resultButtonHeight) < 8f * ui) {
            textSize = resultButtonTextSize;
        }
        drawCentered(c, label, r.centerX(), r.centerY() + textSize * .34f, textSize, primary ? Color.rgb(18, 14, 10) : Color.WHITE);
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
            this.x = x;
            this.y = y;
            this.vx = vx;
            this.vy = vy;
            this.color = color;
            this.life = life;
            this.maxLife = life;
            this.size = size;
        }
    }

    private static class Obstacle {
        RectF rect;
        int kind;
        Obstacle(RectF rect) { this(rect, 0); }
        Obstacle(RectF rect, int kind) {
            this.rect = rect;
            this.kind = kind;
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
            this.text = text;
            this.x = x;
            this.y = y;
            this.color = color;
            this.size = size;
            this.life = life;
            this.maxLife = life;
        }
    }

    private static class CircleEntity {
        float x;
        float y;
        float radius;
        /**
         * radius stays 0 until it is assigned. With radius 0 the collision tests treat the entity
         * as a point.
         */
        CircleEntity(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}

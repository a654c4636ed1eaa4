/*
 * Drives the game under Robolectric for the tests. It builds MainActivity, keeps the content
 * view's first child as the GameView, and steps time by idling the main looper in fixed 50 ms
 * frames with the choreographer paused, so game time moves only when a test asks. Touch helpers
 * build MotionEvents and dispatch them to the view. Reflection helpers read and write private
 * fields by name on the view, its player and world objects, search superclasses too, and turn
 * strings into enum constants. A test builds a Game first, then mixes frames, touches and field
 * access.
 */
package com.prirevik.zonacero;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** Drives MainActivity as a player would: frames, taps and drags on GameView, and a look at its state. */
final class Game {
    final ActivityController<MainActivity> controller;
    final GameView view;

    Game(Intent intent) {
        // With the choreographer paused, frame callbacks run only when frames() idles the looper,
        // so each frame is exactly one 50 ms step.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(50));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // setContentView in MainActivity puts the GameView as the only child of the
        // android.R.id.content container.
        view = (GameView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // A fixed seed makes every match lay out the same map, loot and bots.
        set("random", new Random(1));
        // One frame runs after reseeding, so the first check sees a view that has been through its
        // loop once.
        frames(1);
    }

    Game() {
        this(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("zona_cero_progress", Context.MODE_PRIVATE);
    }

    /** Runs n frames of 50 ms each through the view's own frame loop. */
    void frames(int n) {
        // idleFor moves the shadow clock on by the frame delay set in the constructor and runs
        // whatever frame callbacks fall due in that span.
        for (int i = 0; i < n; i++) shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
    }

    void seconds(float s) {
        // Rounds to whole frames at 20 per second: 1.1 s becomes 22 frames and 0.3 s becomes 6.
        frames(Math.round(s * 20f));
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant and meta state is 0, so the event carries
        // a single pointer at (x, y).
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        // The event goes back to MotionEvent's pool after dispatch, so the view must not keep a
        // reference to it.
        e.recycle();
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    void tap(RectF r) {
        tap(r.centerX(), r.centerY());
    }

    void tap(String rectField) {
        tap((RectF) get(rectField));
    }

    /** Presses the round control whose centre GameView keeps in nameX and nameY. */
    void press(String name) {
        // Only a DOWN is sent, so the control stays held across later frames until release() or
        // another touch ends it.
        touch(MotionEvent.ACTION_DOWN, (float) get(name + "X"), (float) get(name + "Y"));
    }

    void release() {
        // Ends a held press with an UP at the screen origin, whatever point was pressed.
        touch(MotionEvent.ACTION_UP, 0, 0);
    }

    String screen() {
        // screen is read as an object and compared through toString, for example MENU, PLAYING or
        // END.
        return get("screen").toString();
    }

    /** Draws what the screen shows now. */
    Bitmap draw() {
        // The bitmap takes the view's laid-out size, which setup() in the constructor has already
        // given it.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    @SuppressWarnings("unchecked")
    <T> T get(String field) {
        // The cast is unchecked, so a wrong T only fails where the caller uses the value, as a
        // ClassCastException.
        return (T) read(view, field);
    }

    <T> T player(String field) {
        return read(get("player"), field);
    }

    void set(String field, Object value) {
        write(view, field, value);
    }

    void setPlayer(String field, Object value) {
        write(get("player"), field, value);
    }

    /** Puts the player at a point of the map. */
    void putPlayer(float x, float y) {
        setPlayer("x", x);
        setPlayer("y", y);
    }

    /** How far a world object (a bot, a pickup...) stands from the player. */
    float distanceToPlayer(Object o) {
        // Reads float x and y fields from both objects by reflection; Math.hypot returns a double
        // that is narrowed to float.
        return (float) Math.hypot((float) read(o, "x") - (float) player("x"), (float) read(o, "y") - (float) player("y"));
    }

    List<Object> list(String field) {
        return get(field);
    }

    /**
     * Puts a new world object (a Pickup, Bullet, AreaAttack...) into one of GameView's lists, as
     * the game's spawners do; string arguments name enum constants.
     */
    Object add(String listField, String className, Object... args) {
        try {
            Class<?> type = Class.forName(GameView.class.getName() + "$" + className);
            // Starts from the first declared constructor and switches to the last one whose
            // parameter count equals args.length; if none matches, newInstance throws
            // IllegalArgumentException, which the catch below does not turn into an
            // AssertionError.
            Constructor<?> c = type.getDeclaredConstructors()[0];
            for (Constructor<?> k : type.getDeclaredConstructors()) if (k.getParameterCount() == args.length) c = k;
            c.setAccessible(true);
            Class<?>[] params = c.getParameterTypes();
            // Only enum parameters are converted, by name, in place in args; for example Pickup
            // with "MED" receives the enum constant named MED.
            for (int i = 0; i < args.length; i++) if (params[i].isEnum()) args[i] = enumValue(params[i], (String) args[i]);
            Object o = c.newInstance(args);
            // The object goes straight into the live list, so the next frame is the first one that
            // handles it.
            list(listField).add(o);
            return o;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Leaves the player at 1 life with no shield or invulnerability, and lets an enemy shot end the match. */
    void shotDown() {
        // With no invulnerability, no shield and 1 life, the 30-damage shot is lethal, even with
        // the 18-point early cap that RulesTest shows.
        setPlayer("invuln", 0f);
        setPlayer("shield", 0f);
        setPlayer("hp", 1f);
        enemyShotAtPlayer(30f);
        frames(1);
    }

    /** An enemy bullet that reaches the player on the next frame. */
    void enemyShotAtPlayer(float damage) {
        // Built with the no-argument constructor and set field by field; it sits on the player's
        // centre at distance 0, so it overlaps the player whatever the player's size.
        Object b = add("bullets", "Bullet");
        write(b, "x", (float) player("x"));
        write(b, "y", (float) player("y"));
        write(b, "radius", 7f);
        write(b, "ttl", 1f);
        write(b, "damage", damage);
    }

    static Object enumValue(Class<?> type, String name) {
        // Matches on toString, which is the constant's name for enums that do not override it; an
        // unknown name throws IllegalArgumentException.
        for (Object o : type.getEnumConstants()) if (o.toString().equals(name)) return o;
        throw new IllegalArgumentException(name);
    }

    @SuppressWarnings("unchecked")
    static <T> T read(Object target, String name) {
        try {
            return (T) field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void write(Object target, String name, Object value) {
        try {
            Field f = field(target.getClass(), name);
            // A String written into an enum field becomes the constant of that name first;
            // Field.set unboxes Float, Integer and Boolean into primitive fields, and a value of
            // the wrong type throws an uncaught IllegalArgumentException.
            if (f.getType().isEnum() && value instanceof String) value = enumValue(f.getType(), (String) value);
            f.set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> c, String name) {
        // Walks from the runtime class up through its superclasses, so inherited fields are found;
        // the first match wins, so a subclass field hides a parent field of the same name.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // setAccessible lets private fields be read and written.
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        // Runs only after Object's superclass, null, is reached with no match; it fails the test
        // and names the field.
        throw new AssertionError("no field " + name);
    }
}

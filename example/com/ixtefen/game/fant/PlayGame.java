/*
 * Runs a command-line script of calls against the game activity inside one Robolectric test. main
 * packs the arguments into a system property, Game.play splits them into calls and allow/deny
 * switches, and call invokes each by reflection and then hands over to playAndroid. playAndroid
 * polls the main looper and three answerers, which share the activity's shadow queues and the
 * answered set, until half a second passes with nothing new.
 */
package com.ixtefen.game.fant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import bolts.Task;

import com.zalsabex.server.SdkServer;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Unity's part for the game's Android side. It starts the stand-in server,
 * launches FantasyTownUnityActivity under Robolectric and makes the calls given on the command
 * line as Unity's scripts make them: "Class.method" followed by the call's string arguments, a
 * static call, or an instance call on one object made per class. After each call it plays
 * Android's part for what the call started (an activity started for a result runs and its result
 * returns to the game activity; a permission request is answered "allow" or "deny", as the last
 * such word on the command line says, allow at first) and prints every message Unity receives.
 */
public class PlayGame {
    /**
     * If both packages define a class, the later prefix wins, because the lookup loop does not
     * stop at a match.
     */
    private static final String[] PACKAGES = {"com.pelrelix.unityplugin.", "com.ixtefen.game.fant."};
    private static final long QUIET_MS = 500;

    public final FantasyTownUnityActivity activity;
    /**
     * One instance per class, made on the first instance call and reused, so state set by one call
     * is seen by the next.
     */
    private final Map<Class<?>, Object> objects = new HashMap<>();
    /**
     * Intents and permission requests already handled, compared by identity. An intent started for
     * a result goes in first so reportStarted skips it, and each permission request is answered
     * only once.
     */
    private final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    public boolean allow = true;
    /** The activities the calls started, other than those started for a result. */
    public final List<Intent> started = new ArrayList<>();

    public static void main(String[] args) {
        // JUnitCore passes no arguments to the test, so the calls travel in a system property, one
        // word per line.
        System.setProperty("play.calls", String.join("\n", args));
        List<Failure> failures = JUnitCore.runClasses(Game.class).getFailures();
        for (Failure failure : failures) {
            System.err.println(failure.getTrace());
        }
        System.exit(failures.isEmpty() ? 0 : 1);
    }

    /** The run under Robolectric, with the command line's calls. */
    @RunWith(RobolectricTestRunner.class)
    public static class Game {
        @Test
        public void play() throws Exception {
            PlayGame game = new PlayGame();
            List<String> call = new ArrayList<>();
            // The trailing "." is a sentinel call word. A call runs only when the next call word
            // arrives, so without it the last call would never run.
            for (String word : (System.getProperty("play.calls") + "\n.").split("\n")) {
                if (word.equals("allow") || word.equals("deny")) {
                    // Applies before the pending call runs: for "A.b x deny C.d", deny is set
                    // first and A.b runs only when C.d arrives.
                    game.allow = word.equals("allow");
                } else if (word.matches("[A-Z]\\w*\\.\\w+") || word.equals(".")) {
                    if (!call.isEmpty()) {
                        game.call(call.get(0), call.subList(1, call.size()).toArray(new String[0]));
                    }
                    call.clear();
                    call.add(word);
                } else {
                    call.add(word);
                }
            }
        }
    }

    public PlayGame() throws Exception {
        SdkServer.start();
        activity = Robolectric.buildActivity(FantasyTownUnityActivity.class).setup().get();
    }

    /** Makes one call as Unity's scripts do, then plays Android's part until the game is quiet. */
    public Object call(String classAndMethod, String... args) throws Exception {
        System.out.println("Unity -> " + classAndMethod + " " + Arrays.toString(args));
        String[] names = classAndMethod.split("\\.");
        Class<?> type = null;
        for (String prefix : PACKAGES) {
            try {
                type = Class.forName(prefix + names[0]);
            } catch (ClassNotFoundException e) {
                // in the other package
            }
        }
        // The first public method with the right name and argument count is used. Parameter types
        // are not compared, and convert adapts the strings to them.
        for (Method method : type.getMethods()) {
            if (method.getName().equals(names[1]) && method.getParameterTypes().length == args.length) {
                Object target = null;
                if (!Modifier.isStatic(method.getModifiers())) {
                    if (!objects.containsKey(type)) {
                        objects.put(type, type.getConstructor().newInstance());
                    }
                    target = objects.get(type);
                }
                Object result = method.invoke(target, convert(method.getParameterTypes(), args));
                if (method.getReturnType() != void.class) {
                    System.out.println("Unity <- returned " + result);
                }
                playAndroid();
                return result;
            }
        }
        throw new NoSuchMethodException(classAndMethod);
    }

    /**
     * For types (int, String) and words ("3", "x") the result is {3, "x"}. Non-primitive types get
     * the word unchanged, and an unparsable number throws NumberFormatException.
     */
    private static Object[] convert(Class<?>[] types, String[] args) {
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            if (types[i] == int.class) {
                values[i] = Integer.parseInt(args[i]);
            } else if (types[i] == long.class) {
                values[i] = Long.parseLong(args[i]);
            } else if (types[i] == float.class) {
                values[i] = Float.parseFloat(args[i]);
            } else {
                values[i] = args[i];
            }
        }
        return values;
    }

    /**
     * Plays Android's part: runs the main looper, runs each activity started for a result and
     * returns its result, answers permission requests, and reports other started activities, until
     * no background work runs and nothing new has happened for a while.
     */
    public void playAndroid() throws Exception {
        // Counts the log lines under the tag "Unity" so far; any change restarts the quiet wait.
        int heard = ShadowLog.getLogsForTag("Unity").size();
        long quietUntil = System.currentTimeMillis() + QUIET_MS;
        while (System.currentTimeMillis() < quietUntil) {
            shadowOf(Looper.getMainLooper()).idle();
            // The non-short-circuit | runs all three answerers on every pass. The comparison binds
            // tighter, so the last operand asks whether the Bolts background pool still has
            // running tasks.
            boolean acted = answerForResult() | answerPermission() | reportStarted()
                    | ((ThreadPoolExecutor) Task.BACKGROUND_EXECUTOR).getActiveCount() > 0;
            if (acted || ShadowLog.getLogsForTag("Unity").size() != heard) {
                heard = ShadowLog.getLogsForTag("Unity").size();
                quietUntil = System.currentTimeMillis() + QUIET_MS;
            }
            Thread.sleep(10);
        }
    }

    private boolean answerForResult() throws Exception {
        // Each pass answers at most one activity started for a result.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null || started.requestCode < 0) {
            // none, or one started with no result asked for, which reportStarted reports
            return false;
        }
        // Marked before resolving, so reportStarted never reports this intent, even when no
        // activity resolves for it.
        answered.add(started.intent);
        ResolveInfo resolved = activity.getPackageManager().resolveActivity(started.intent, 0);
        if (resolved == null) {
            // the system's own screens (the permission dialog is answered on its own)
            return false;
        }
        String name = resolved.activityInfo.name;
        // The screen is built and set up with the original intent, so it can set its result while
        // starting. That result then goes back to the game activity under the original request
        // code.
        Activity screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), started.intent).setup().get();
        int resultCode = shadowOf(screen).getResultCode();
        System.out.println("Android: " + name + " for request " + started.requestCode + " answered " + resultCode);
        activity.onActivityResult(started.requestCode, resultCode, shadowOf(screen).getResultIntent());
        return true;
    }

    private boolean answerPermission() {
        // Only the most recent request is visible; if two come in one pass, only the last is
        // answered.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || !answered.add(request)) {
            return false;
        }
        int[] results = new int[request.requestedPermissions.length];
        // One result per permission, all alike: two permissions with allow false give {DENIED,
        // DENIED}.
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            // Granted before the callback, so checks made inside onRequestPermissionsResult
            // already see them; deny revokes nothing granted earlier.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        System.out.println("Android: permission " + request.requestCode + " " + Arrays.toString(request.requestedPermissions) + (allow ? " allowed" : " denied"));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    private boolean reportStarted() {
        boolean acted = false;
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (answered.add(intent)) {
                started.add(intent);
                System.out.println("Android: started " + intent + " " + intent.getExtras());
                acted = true;
            }
        }
        return acted;
    }
}

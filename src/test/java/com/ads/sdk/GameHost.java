package com.ads.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ads.sdk.ads.Mediation;
import com.ads.sdk.ads.MediationCallbacks;
import com.ads.sdk.supplemental.GameCallbacks;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * The example host: does the game's part and no more. It creates the game's Activity, prints every
 * GameCallbacks and MediationCallbacks call, starts the SDK as the game does, then runs a script of
 * calls by class and method name (see README), printing each return value.
 * Script lines: `Class.method arg ...` (Class under com.ads.sdk, reached through getInstance()),
 * `wait N` (seconds), `pause`, `resume`, `close` (the player closes the showing ad), `# comment`.
 * With -Dgamehost.data=DIR the app's data folder is kept in DIR between launches, as the device keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {
    static final String GAME_CONFIG = "{\"hardcoded_experiments\":\"game_exp_a:1:50_50;game_exp_b:2:30_30_40\"}";

    /** Every callback the game got, as `name[args]`, in order. */
    final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    Activity game;
    Activity ad;
    /** The JSON the game hands to Mediation.initialiseMediationSDK. */
    final JSONObject mediationConfig = new JSONObject();

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.getProperty("gamehost.log") != null ? System.out : null;
        Path saved = System.getProperty("gamehost.data") != null ? Paths.get(System.getProperty("gamehost.data")) : null;
        Path appData = RuntimeEnvironment.getApplication().getFilesDir().getParentFile().toPath();
        if (saved != null && Files.isDirectory(saved)) copy(saved, appData);
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("gamehost.script", "example/script.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            step(line);
            run(Duration.ofMillis(200));
        }
        SdkManager.getInstance().onPause(game);
        run(Duration.ofSeconds(2));
        if (saved != null) {
            if (Files.isDirectory(saved)) try (Stream<Path> old = Files.walk(saved)) {
                old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
            copy(appData, saved);
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Starts the SDK as the game does. */
    void start() throws Exception {
        StandIn.startServer();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        SdkManager.getInstance().initialiseManager(game, printing(GameCallbacks.class), "1.0.0", GAME_CONFIG);
        SdkManager.getInstance().onResume(game);
        Mediation.getInstance().initialiseMediationSDK(game, printing(MediationCallbacks.class), mediationConfig);
    }

    /** Runs the looper until the game gets a callback named `name`, for at most `seconds`; that call, or null. */
    String waitFor(String name, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 5; i++) {
            synchronized (calls) {
                for (String call : calls) if (call.startsWith(name + "[") || call.equals(name + "()")) return call;
            }
            run(Duration.ofMillis(200));
        }
        return null;
    }

    void step(String line) throws Exception {
        List<String> words = Arrays.asList(line.split("\\s+"));
        switch (words.get(0)) {
            case "wait": run(Duration.ofSeconds(Long.parseLong(words.get(1)))); return;
            case "pause": SdkManager.getInstance().onPause(game); return;
            case "resume": SdkManager.getInstance().onResume(game); return;
            case "close": if (ad != null) ad.finish(); ad = null; return;
            default: System.out.println("= " + call(words.get(0), words.subList(1, words.size())));
        }
    }

    /** Calls `Class.method` on the class's getInstance(), converting the words to the parameter types. */
    static Object call(String target, List<String> args) throws Exception {
        int dot = target.lastIndexOf('.');
        Class<?> cls = Class.forName("com.ads.sdk." + target.substring(0, dot));
        Object instance = cls.getMethod("getInstance").invoke(null);
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(target.substring(dot + 1)) || m.getParameterCount() != args.size()) continue;
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) values[i] = convert(m.getParameterTypes()[i], args.get(i));
            return m.invoke(instance, values);
        }
        throw new NoSuchMethodException(target + " with " + args.size() + " arguments");
    }

    static Object convert(Class<?> type, String word) {
        if (type == int.class) return Integer.parseInt(word);
        if (type == long.class) return Long.parseLong(word);
        if (type == double.class) return Double.parseDouble(word);
        if (type == boolean.class) return Boolean.parseBoolean(word);
        return word.equals("\"\"") ? "" : word;
    }

    /** Keeps the main looper running for a while, and shows an ad Activity that the SDK starts. */
    void run(Duration duration) throws InterruptedException {
        long end = System.nanoTime() + duration.toNanos();
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent started = shadowOf(game).getNextStartedActivity();
            if (started != null) {
                ad = Robolectric.buildActivity(activityClass(started), started).setup().get();
            }
            Thread.sleep(50);
        }
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The game's side of a callback interface: prints each call with its arguments. */
    @SuppressWarnings("unchecked")
    <T> T printing(Class<T> callbacks) {
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : callbacks.getSimpleName();
            }
            String call = method.getName() + (args == null ? "()" : Arrays.toString(args));
            calls.add(call);
            System.out.println("< " + call);
            return null;
        };
        return (T) Proxy.newProxyInstance(callbacks.getClassLoader(), new Class<?>[]{callbacks}, handler);
    }
}

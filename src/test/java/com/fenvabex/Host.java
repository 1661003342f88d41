package com.fenvabex;

import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.fenvabex.jni.AdUtils;
import com.fenvabex.libpromo.utils.PackagesPool;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test host: one stand-in server for the whole run, the code's hosts pointed at it through the
 * JVM's HTTP and HTTPS proxy settings (https through the stand-in's CONNECT port; the build's
 * trust store, set in pom.xml, holds its certificate), and AppActivity started as the program
 * starts it.
 */
final class Host {
    private static StandInServer sServer;

    static synchronized StandInServer server() throws Exception {
        if (sServer == null) {
            sServer = new StandInServer(0, "com.fenvabex", new File("stubs/standin/catalogue.json"));
            sServer.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(sServer.getPort()));
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(sServer.getConnectPort()));
        }
        return sServer;
    }

    /** Starts AppActivity and waits until both promos have loaded and the start's events arrived. */
    static ActivityController<AppActivity> start() throws Exception {
        int from = server().events().size();
        clearStatic(AdUtils.class, "sListeners");
        clearStatic(PackagesPool.class, "sChangedListeners");
        // FileProvider keeps each authority's roots in a static cache; every test has new folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The manifest's provider that starts Picasso on a device; Robolectric installs none. A new
        // Picasso for each test: its threads outlive a test's looper and clock.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        Robolectric.setupContentProvider(PicassoProvider.class, "com.fenvabex.com.squareup.picasso");
        final ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return controller.get().promoInter.isLoaded() && controller.get().promoMgm.isLoaded();
            }
        });
        awaitEvent(from, "\"actionType\":\"launch\"");
        awaitEvent(from, "\"actionType\":\"sessionIn\"");
        awaitEvent(from, "\"actionType\":\"buffer\",\"adSource\":\"inner\"");
        awaitEvent(from, "\"actionType\":\"buffer\",\"adSource\":\"moregame\"");
        return controller;
    }

    static android.app.Application app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; 10 s at most. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** The events the server recorded from index {@code from} on, as "path json" lines. */
    static List<String> events(int from) throws Exception {
        List<String> lines = new ArrayList<>();
        List<StandInServer.Event> all = server().events();
        for (int i = from; i < all.size(); i++) {
            lines.add(all.get(i).path + " " + all.get(i).json);
        }
        return lines;
    }

    /** Waits for an event whose line holds every part. */
    static String awaitEvent(final int from, final String... parts) throws Exception {
        final String[] found = new String[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                for (String line : events(from)) {
                    boolean all = true;
                    for (String part : parts) {
                        all &= line.contains(part);
                    }
                    if (all) {
                        found[0] = line;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        ((List<?>) field.get(null)).clear();
    }
}

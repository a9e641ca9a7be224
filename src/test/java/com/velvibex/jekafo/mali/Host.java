/*
 * Gives each test fresh app state and one AudioService instance. It keeps one Service instance per
 * class, so every intent for a class reaches the same object, and it runs started services
 * synchronously through run(). One local HTTP server answers from the static PAGES map; only the
 * first Host starts it, and later ones reuse it. Main-thread time moves only through idle, play
 * and waitFor, so tests decide when posted work and playback progress happen.
 */
package com.velvibex.jekafo.mali;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of Android around the app: binds the screens to a real AudioService, hands each
 * started service its intent, decodes every track as 3 s long, and serves the shipped
 * http://localhost:8000/ entries.
 */
final class Host {

    /**
     * Duration that every ShadowMediaPlayer source reports, set in the constructor; tests derive
     * values such as "0:03" from it.
     */
    static final int TRACK_MILLIS = 3000;
    /** Path to "type\nbody" answered by the local server; tests may change entries. */
    static final Map<String, String> PAGES = new HashMap<>();
    /**
     * Static, so later Hosts reuse the server instead of binding port 8000 again.
     */
    private static HttpServer server;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    /**
     * One instance per service class name, filled lazily by service().
     */
    private final Map<String, Service> services = new HashMap<>();

    Host() {
        startServer();
        // Each screen starts as after a fresh install: no stored modes, status or playlist file.
        for (final String prefs : new String[]{"com.velvibex.jekafo.mali.AudioActivity",
                "com.velvibex.jekafo.mali.Audio198536.PlaylistManager"}) {
            app.getSharedPreferences(prefs, 0).edit().clear().commit();
        }
        app.deleteFile("Audio198536_playlist.json");
        // Set before AudioService is built; a test may replace it afterwards, and the replacement
        // applies to players that open a source later.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        // Registered so that started intents for AudioService reach this instance rather than a
        // new one.
        services.put(AudioService.class.getName(), audio);
        // Any bindService to AudioService receives this instance's binder, so the screens and the
        // tests share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    private static synchronized void startServer() {
        // Later Hosts reuse the running server. PAGES is seeded only here, so a test that changes
        // an entry must put it back.
        if (server != null) {
            return;
        }
        PAGES.put("/song.wav", "audio/wav\nRIFF-song");
        PAGES.put("/stream", "audio/mpeg\nstream");
        PAGES.put("/7.html", "text/html\n<html><body>4,1,9,100,3,128,Night Song</body></html>");
        PAGES.put("/playlist.m3u", "audio/x-mpegurl\n#EXTM3U\n#EXTINF:3,Mix one\nmix1.wav\n#EXTINF:3,Mix song\nhttp://localhost:8000/song.wav\n#EXTINF:-1,Mix radio\nhttp://localhost:8000/stream\n");
        try {
            // The test fails if localhost:8000 cannot be bound.
            server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", exchange -> {
            // Only the path is looked up, so a query string is ignored.
            final String page = PAGES.get(exchange.getRequestURI().getPath());
            if (page == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // A type "slow" sends the body in 1 KB parts, 50 ms apart.
                final String type = page.substring(0, page.indexOf('\n'));
                // Every entry must contain a newline: the first line becomes Content-Type and the
                // rest becomes the body.
                final byte[] body = page.substring(page.indexOf('\n') + 1).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", type);
                // Declares the exact length, so the client reads a fixed-length body.
                exchange.sendResponseHeaders(200, body.length);
                for (int sent = 0; sent < body.length; sent += 1024) {
                    exchange.getResponseBody().write(body, sent, Math.min(1024, body.length - sent));
                    // Flushing after each part lets the client see progress while a slow body is
                    // still being sent.
                    exchange.getResponseBody().flush();
                    if ("slow".equals(type)) {
                        try {
                            Thread.sleep(50);
                        } catch (final InterruptedException e) {
                            // An interrupt ends the body early.
                            break;
                        }
                    }
                }
            }
            exchange.close();
        });
        server.start();
    }

    <T extends Activity> T open(final Class<T> screen) {
        // setup() runs create, start and resume; run() then lets the screen's service work and
        // broadcasts settle.
        final T activity = Robolectric.buildActivity(screen).setup().get();
        run();
        return activity;
    }

    /** Lets the main thread run, and hands every started service its intent, until all is done. */
    void run() {
        // Main-thread work runs first, because it may start services.
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final Service service = service(intent.getComponent().getClassName());
            // IntentService work runs right here through handle, so it is complete when run
            // returns; other services only get onStartCommand with start id 1.
            if (service instanceof IntentService) {
                handle(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            // Idling after each service lets its posted results run, and any intents they start
            // are picked up by the loop.
            idle();
        }
    }

    /** Runs an IntentService's work for the intent on this thread, as its worker would. */
    static void handle(final Service service, final Intent intent) {
        try {
            // getDeclaredMethod looks only at the concrete class, so onHandleIntent must be
            // declared there, not inherited.
            final Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (final ReflectiveOperationException e) {
            // Reflection failures fail the test as IllegalStateException. So do exceptions thrown
            // inside onHandleIntent, which arrive wrapped in InvocationTargetException.
            throw new IllegalStateException(e);
        }
    }

    Service service(final String className) {
        // Each class is built and created once per Host; an unknown class name fails with
        // IllegalStateException.
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            } catch (final ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Lets the main thread and the worker threads run until the condition holds, at most the given time. */
    static boolean waitFor(final BooleanSupplier condition, final long millis) {
        final long end = System.currentTimeMillis() + millis;
        // Polls every 10 ms and idles the main looper between checks, so callbacks posted by
        // worker threads can run; returns false once the time is up.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            idle();
        }
        return true;
    }

    static void idle() {
        // Runs the main-looper tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given play time pass on the main thread. */
    static void play(final int millis) {
        // Moves the main looper's clock forward and runs tasks as they fall due; shadow media
        // playback advances by the same time, which the play tests count on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}

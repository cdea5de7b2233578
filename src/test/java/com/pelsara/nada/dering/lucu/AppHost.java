package com.pelsara.nada.dering.lucu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part for the app run from its start. Robolectric only records startService and
 * answers bindService with nothing, so the host runs each started service (an IntentService's job
 * at once, on this thread) and hands out the screens' services when they bind. Robolectric records
 * a bind as a start too: the intents used only to bind are skipped (a PLAY that also binds is run,
 * and a second PLAY of the same track changes nothing). Every media source is a playable track of
 * TRACK_MS, and external storage is mounted.
 */
final class AppHost {
    static final int TRACK_MS = 65000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
    private int startId;

    AppHost() {
        forgetReceivers();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Cache maps are static: none left from another test.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Audio539587_cache.dat", null);
        // The cache first: AudioService binds it as it is made.
        bindable(new Intent(app, AudioCacheService.class), true);
        bindable(new Intent("com.pelsara.nada.dering.lucu.audio.action.START", null, app, AudioService.class), true);
        bindable(new Intent("com.pelsara.nada.dering.lucu.audio.action.PLAY", null, app, AudioService.class), false);
    }

    /**
     * LocalBroadcastManager is a static that outlives a test, with the receivers of the screens and
     * services that test left running: each test starts with a new one.
     */
    static void forgetReceivers() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void bindable(Intent intent, boolean onlyBound) {
        if (onlyBound) {
            bindOnly.add(new Intent.FilterComparison(intent));
        }
        Service service = service(intent.getComponent().getClassName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<T>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, controller);
        }
        return (T) controller.get();
    }

    /** A server on 127.0.0.1: a stream's status page at /7.html, and a track of the given size elsewhere. */
    static HttpServer serve(String statusPage, int trackBytes) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/7.html")
                    ? statusPage.getBytes("UTF-8") : new byte[trackBytes];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** Starts the launcher and taps the screen at the position, as a user does. */
    <T extends Activity> ActivityController<T> open(int position, Class<T> type) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView screens = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(screens).performItemClick(position);
        return Robolectric.buildActivity(type, shadowOf(main).getNextStartedActivity());
    }

    /** Runs the main looper and every service started meanwhile, until nothing is left. */
    void run() {
        for (;;) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (bindOnly.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            Service service = service(intent.getComponent().getClassName());
            try {
                if (service instanceof IntentService) {
                    Method job = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    job.setAccessible(true);
                    job.invoke(service, intent);
                } else {
                    service.onStartCommand(intent, 0, ++startId);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs until the condition holds, giving background work (tasks, threads) real time. */
    void until(String what, BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            run();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** Ends the services, so no static state is left for the next test. */
    void close() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }
}

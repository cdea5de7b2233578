package com.pelsara.nada.dering.lucu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio539591's jobs, from the launcher. The test plays the host: Robolectric only records started
 * and bound services, so they are run here, one instance each; ShadowMediaPlayer plays every source
 * for three seconds; a server on 127.0.0.1 serves stream status pages and downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio539591Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Set<Intent.FilterComparison> binds = new HashSet<>();
    private int startId;
    private HttpServer server;
    private ActivityController<Audio539591> controller;
    private Audio539591 screen;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Audio539591_cache.dat", null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        bind(new Intent("com.pelsara.nada.dering.lucu.audio.action.START", null, app, AudioService.class),
                AudioService.class);
        bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create().get());
    }

    private void bind(Intent intent, Class<? extends Service> type) {
        binds.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type).onBind(intent));
    }

    /** Runs the started services and the main looper until nothing is left, or until done. */
    private void settle(BooleanSupplier done) throws Exception {
        int quiet = 0;
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done != null && done.getAsBoolean()) return;
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null && binds.contains(new Intent.FilterComparison(intent))) {
                continue; // Robolectric lists binds with the started services
            } else if (intent != null) {
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                if (service instanceof IntentService) {
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } else {
                    service.onStartCommand(intent, 0, ++startId);
                }
                quiet = 0;
            } else if (++quiet > 10 && done == null) {
                return;
            } else {
                Thread.sleep(10);
            }
        }
        assertTrue("timed out", done == null);
    }

    private void settle() throws Exception {
        settle(null);
    }

    /** Opens Audio539591 from the launcher and lets its list load. */
    private void open() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView screens = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(screens).performItemClick(Arrays.asList(MainActivity.SCREENS).indexOf("Audio539591"));
        controller = Robolectric.buildActivity(Audio539591.class, shadowOf(main).getNextStartedActivity());
        screen = controller.setup().get();
        settle();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        settle();
    }

    private void menu(int id) throws Exception {
        Menu menu = shadowOf(screen).getOptionsMenu();
        menu.performIdentifierAction(id, 0);
        settle();
    }

    private AudioService player() {
        return service(AudioService.class);
    }

    @Test
    public void listShowsTheScreensTracks() throws Exception {
        open();
        assertEquals(app.getString(R.string.Audio539591_activity_title), screen.getTitle().toString());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("High Tone B", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tapOnARowPlaysItsTrack() throws Exception {
        open();
        row(1).performClick();
        settle();
        assertTrue(player().isPlaying());
        assertEquals("High Tone B", player().getCurrentItem().title);
        assertEquals("High Tone B", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }
}

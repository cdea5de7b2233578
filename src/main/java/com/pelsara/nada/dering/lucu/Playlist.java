package com.pelsara.nada.dering.lucu;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's track list with its current track and its repeat and shuffle modes. The rows keep
 * the order of the screen's arrays; shuffling changes only the play order that moveToNext and
 * moveToPrevious follow in SHUFFLE mode.
 *
 * A screen describes its tracks with four string arrays (files, titles, descriptions, types). A
 * type is "asset", "file" (an http file), "stream" (an http stream) or "auto", which leaves the
 * kind to the expander. A list with an auto track is expandable: its playlist manager expands it
 * in the background and saves it; other lists are built directly.
 */
public class Playlist
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    private static final String TYPE_AUTO = "auto";

    private static final Random random = new Random();

    /** The expander's name, such as "Audio539587/playlist_981084_616434_539587". */
    public String id;
    public String title;
    public String description;
    public String creator;
    public String version;
    public String extras;
    /** The assets folder of the bundled tracks: the id up to its first '/'. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    // Play order in SHUFFLE mode: order[p] is the index of the p-th track to play.
    private int[] order = new int[0];
    private int currentIndex = -1;

    /** True when some of the listed files has the type auto. Types first, then files. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            if (TYPE_AUTO.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /** Called before lists are compared. The comparisons here need no preparation. */
    public static void verify()
    {
    }

    /** The same playlist (same id), whatever its tracks. */
    public boolean isSameAs(Playlist other)
    {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same playlist with the same tracks in the same rows. */
    public boolean hasSameItems(Object other)
    {
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).matches(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same tracks in the same shuffled play order. */
    public boolean hasSameOrder(Playlist other)
    {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int p = 0; p < size(); p++) {
            if (!items.get(order[p]).matches(other.items.get(other.order[p]))) {
                return false;
            }
        }
        return true;
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /** -1 when no track is current. */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index)
    {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /** The row of this very item, or -1. */
    public int indexOf(AudioItem item)
    {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Draws a new play order; the rows and the current track stay. */
    public void shuffle()
    {
        for (int p = order.length - 1; p > 0; p--) {
            int q = random.nextInt(p + 1);
            int index = order[p];
            order[p] = order[q];
            order[q] = index;
        }
    }

    /**
     * Moves to the next track in play order. Past the last one, ALL_TRACKS and ONE_TRACK start
     * again from the first (a manual advance leaves a repeated track), and OFF ends with no
     * current track. With no current track it moves to the first.
     */
    public void moveToNext(AdvanceReason reason)
    {
        int n = items.size();
        if (n == 0) {
            return;
        }
        int position = playPosition() + 1;
        if (position == n) {
            position = repeatMode == RepeatMode.OFF ? -1 : 0;
        }
        currentIndex = position == -1 ? -1 : indexAt(position);
    }

    /**
     * Moves to the previous track in play order. Before the first one, ALL_TRACKS and ONE_TRACK
     * go to the last, and OFF stays on the first.
     */
    public void moveToPrevious()
    {
        int n = items.size();
        if (n == 0) {
            return;
        }
        int position = playPosition() - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.OFF ? 0 : n - 1;
        }
        currentIndex = indexAt(position);
    }

    // Position of the current track in play order, -1 when none.
    private int playPosition()
    {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        for (int p = 0; p < order.length; p++) {
            if (order[p] == currentIndex) {
                return p;
            }
        }
        return -1;
    }

    private int indexAt(int position)
    {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private void setItems(List<AudioItem> newItems)
    {
        items.clear();
        items.addAll(newItems);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Builds a playlist from a screen's four arrays. Activities use the Context constructor and set
     * name; managers pass the id and title of the list they expand. The folder is the name up to
     * its first '/'.
     */
    public static class PlaylistExpander
    {
        public String name;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The activity that shows the list. */
        public String ownerClassName;
        public String description;
        public String creator;
        public String version;
        public String extras;

        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean expanding;
        private volatile boolean building;

        public PlaylistExpander(Context context)
        {
            title = null;
        }

        public PlaylistExpander(String id, String title)
        {
            name = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes)
        {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one track per file. An auto track is a remote file when its uri is http(s) and a
         * bundled asset otherwise. Stops early once cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types)
        {
            expanding = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.ItemType type;
                if (TYPE_AUTO.equals(types[i])) {
                    boolean remote = files[i].startsWith("http://") || files[i].startsWith("https://");
                    type = remote ? AudioItem.ItemType.FILE : AudioItem.ItemType.ASSET;
                }
                else {
                    type = AudioItem.ItemType.valueOf(types[i].toUpperCase(java.util.Locale.US));
                }
                items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
            }
            expanding = false;
            return this;
        }

        /** The list starts on its first track in play order (shuffled in SHUFFLE mode). */
        public Playlist build()
        {
            building = true;
            Playlist playlist = new Playlist();
            playlist.id = name;
            playlist.title = title;
            playlist.description = description;
            playlist.creator = creator;
            playlist.version = version;
            playlist.extras = extras;
            playlist.folder = name == null ? null : name.split("/", 2)[0];
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.setItems(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            playlist.moveToNext(AdvanceReason.MANUAL);
            building = false;
            return playlist;
        }

        public boolean isExpanding()
        {
            return expanding;
        }

        public boolean isBuilding()
        {
            return building;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        /** May be called from another thread while expand runs. */
        public void cancel()
        {
            cancelled = true;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files folder and loads it back, with the time it was
     * saved. The manager's thread loads; the main thread may set state to CANCELLED meanwhile.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState { IDLE, LOADING, PARSING, LOADED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.IDLE;
        /** Save time in ms. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file: FileNotFoundException when it is absent. A file that is not a saved
         * playlist leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException
        {
            state = LoaderState.LOADING;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                text = bytes.toString("UTF-8");
            }
            catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.PARSING;
            try {
                JSONObject json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            }
            catch (JSONException e) {
                e.printStackTrace();
                state = LoaderState.FAILED;
                return;
            }
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.LOADED;
            }
        }

        public void save(Context context, String filename) throws IOException
        {
            long now = System.currentTimeMillis();
            String text;
            try {
                text = toJson(playlist).put("timestamp", now).toString();
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes("UTF-8"));
            }
            timestamp = now;
        }

        public Playlist getPlaylist(Context context)
        {
            return playlist;
        }

        public boolean isLoading()
        {
            return state == LoaderState.LOADING;
        }

        public boolean isParsing()
        {
            return state == LoaderState.PARSING;
        }

        public boolean isFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException
        {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year)
                        .put("type", item.type.name()));
            }
            JSONArray order = new JSONArray();
            for (int index : playlist.order) {
                order.put(index);
            }
            // put() leaves out null values; string() reads them back as null.
            return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("description", playlist.description).put("creator", playlist.creator)
                    .put("version", playlist.version).put("extras", playlist.extras)
                    .put("folder", playlist.folder).put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("currentIndex", playlist.currentIndex).put("order", order)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException
        {
            Playlist playlist = new Playlist();
            playlist.id = string(json, "id");
            playlist.title = string(json, "title");
            playlist.description = string(json, "description");
            playlist.creator = string(json, "creator");
            playlist.version = string(json, "version");
            playlist.extras = string(json, "extras");
            playlist.folder = string(json, "folder");
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                AudioItem item = new AudioItem(string(object, "uri"), string(object, "title"),
                        string(object, "description"), AudioItem.ItemType.valueOf(object.getString("type")));
                item.artist = string(object, "artist");
                item.album = string(object, "album");
                item.year = string(object, "year");
                items.add(item);
            }
            playlist.setItems(items);
            JSONArray order = json.getJSONArray("order");
            for (int p = 0; p < order.length(); p++) {
                playlist.order[p] = order.getInt(p);
            }
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }

        private static String string(JSONObject json, String key) throws JSONException
        {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}

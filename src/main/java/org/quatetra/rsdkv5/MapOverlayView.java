/*
 * Shows the paused game's stage as a map you can pan and zoom, laid over the game. The constructor
 * builds the views and gesture handlers, then open() runs on a worker thread. It pauses the game
 * through RSDK, parses the layer and object JSON, fetches the player position, the sprites and a
 * backdrop, and posts each result to the UI thread. MapCanvas.onDraw draws cached chunk bitmaps,
 * asks requestChunk to render missing ones on the worker, and trims the cache with evict. close()
 * ends the session: it resumes the game, recycles the cache and stops the worker.
 */
package org.quatetra.rsdkv5;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pauses the game and shows the stage: render chunks, objects already on the map, and
 * your position in it.
 */
public class MapOverlayView extends FrameLayout
{
    /**
     * Called after close() has resumed the game and removed this view from its parent.
     */
    public interface Listener { void onClosed(); }

    /**
     * One tile layer kept for display; w and h are multiplied by 16 wherever they become world
     * extents, as in worldW and the chunk bounds in onDraw.
     */
    static class Layer
    {
        /**
         * Passed back to nativeMapRender to choose which layer a chunk is rendered from.
         */
        int index;
        String name;
        /**
         * Sort key: layers are drawn in ascending drawGroup order, so a higher value paints over a
         * lower one.
         */
        int drawGroup;
        int w;
        int h;
    }

    /**
     * A sprite bitmap plus the offset from an object's world point to the bitmap's top-left
     * corner, as onDraw uses it.
     */
    static class Stamp
    {
        Bitmap bmp;
        /**
         * ox and oy are added to the object's x and y, so a negative offset places the sprite up
         * or left of the point.
         */
        int ox;
        int oy;
        int w;
        int h;
    }

    /**
     * One map object parsed from an objects JSON entry of the form [name, x, y, slot, drawGroup].
     */
    static class Obj
    {
        int x;
        int y;
        /**
         * Handed to nativeMapSprite to fetch this object's sprite.
         */
        int slot;
        String name;
        /**
         * Display group from groupOf, matched against the show toggles; the sprite loop may change
         * it to "logic".
         */
        String group;
        /**
         * Set on the UI thread once the worker has a sprite for this object; null until then or
         * when none is returned.
         */
        Stamp stamp;
    }

    // edge length in pixels of one map chunk bitmap
    private static final int CHUNK = 256;
    // limit of bitmaps in memory (~256KiB each: 30 MiB)
    private static final int MAX_BITMAPS = 120;
    // size of the backdrop captured behind the map
    private static final int BACK_W = 424;
    private static final int BACK_H = 240;

    private final Listener listener;
    private final Handler ui = new Handler(Looper.getMainLooper());
    // background thread for loading stuff
    private final HandlerThread worker;
    /**
     * Handler on the worker's looper; it runs posted jobs one at a time, in posting order.
     */
    private final Handler bg;

    // map data
    private final List<Layer> layers = new ArrayList<>();
    private final List<Obj> objects = new ArrayList<>();
    /**
     * worldW and worldH start at 1 and grow to the largest kept layer's size times 16.
     */
    private int worldW = 1;
    private int worldH = 1;
    // {worldX, worldY, flipX, valid}
    private final int[] player = new int[4];

    // camera: world point at the top-left of the view, and zoom
    private float camX;
    private float camY;
    /**
     * Screen pixels per world unit, clamped by zoomAt to 0.03–6 and set to 1.5 when loading
     * finishes.
     */
    private float zoom = 1f;
    /**
     * Stays null when the player is invalid or has no sprite; onDraw then draws an arrow instead.
     */
    private Stamp playerStamp;
    /**
     * The first Ring object's stamp, reused, enlarged, for every special object.
     */
    private Stamp ringStamp;
    // backdrop drawn behind the map
    private Bitmap backdrop;
    /**
     * Set on the UI thread after layers and objects have been parsed; onDraw draws nothing until
     * then.
     */
    private boolean ready = false;

    // access-ordered chunk cache: least recently used bitmaps are evicted first
    private final LinkedHashMap<String, Bitmap> cache = new LinkedHashMap<>(64, 0.75f, true);
    /**
     * Keys of chunks whose render came back fully transparent; they are skipped and never
     * requested again.
     */
    private final Set<String> emptyChunks = new HashSet<>();
    /**
     * Keys with a render job queued on the worker, so a chunk is not requested twice while one is
     * in flight.
     */
    private final Set<String> pending = new HashSet<>();
    /**
     * Pixel buffer reused for every chunk render; only worker jobs touch it, and they run one
     * after another.
     */
    private final int[] chunkBuf = new int[CHUNK * CHUNK];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bmpPaint = new Paint();

    /**
     * Group name to object names, from object-groups.json; stays empty if the asset could not be
     * read.
     */
    private final Map<String, Set<String>> groups = new HashMap<>();
    /**
     * Visibility toggle per group, in insertion order; a group with no entry, such as "hidden" or
     * "logic", is never drawn because its lookup returns null.
     */
    private final Map<String, Boolean> show = new LinkedHashMap<>();
    /**
     * Set by close(); worker jobs check it to stop sprite loading and to drop chunk renders.
     */
    private boolean closed;

    // views
    private final MapCanvas canvasView;
    private final TextView status;
    private final LinearLayout topBar;
    private final LinearLayout menu;

    // gestures: drag, fling, double-tap zoom and pinch zoom
    private final ScaleGestureDetector scaler;
    private final GestureDetector gestures;
    /**
     * Fling velocity in world units per second, applied and decayed in onDraw; zero means no
     * fling.
     */
    private float flingVX;
    private float flingVY;
    /**
     * Uptime of the last fling step, used to measure the time between frames.
     */
    private long flingLast;

    /**
     * Builds the views and detectors, then starts the worker thread and queues open(); the worker
     * must exist before open() posts to bg.
     */
    public MapOverlayView(Context ctx, Listener listener)
    {
        super(ctx);
        this.listener = listener;
        setBackgroundColor(Color.rgb(11, 11, 16));
        setClickable(true);

        // Every group the user can toggle starts visible; these keys match the menu chips.
        show.put("special", true);
        show.put("breakable", true);
        show.put("gimmicks", true);
        show.put("enemies", true);
        show.put("rings", true);
        // groupOf reads these groups while open() parses objects.
        loadGroups(ctx);

        canvasView = new MapCanvas(ctx);
        addView(canvasView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        status = new TextView(ctx);
        status.setTextColor(Color.rgb(170, 170, 190));
        status.setTextSize(12f);
        status.setBackgroundColor(Color.argb(220, 21, 21, 29));
        status.setPadding(dp(8), dp(4), dp(8), dp(4));
        status.setText("Opening map…");
        LayoutParams statusLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                                                Gravity.START | Gravity.BOTTOM);
        statusLp.setMargins(dp(8), 0, 0, dp(8));
        addView(status, statusLp);

        topBar = buildTopBar(ctx);
        addView(topBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        menu = buildMenu(ctx);
        // Hidden until the ☰ button toggles it.
        menu.setVisibility(GONE);
        addView(menu, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                                       Gravity.START | Gravity.TOP));

        // keep the bars clear of system bars and display cutouts
        setOnApplyWindowInsetsListener((v, in) -> {
            int top;
            int bottom;
            // From API 30 the typed insets API also covers display cutouts; older releases use the
            // system-window insets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                Insets bars = in.getInsets(WindowInsets.Type.systemBars()
                                            | WindowInsets.Type.displayCutout());
                top = bars.top;
                bottom = bars.bottom;
            } else
            {
                top = in.getSystemWindowInsetTop();
                bottom = in.getSystemWindowInsetBottom();
            }
            // The menu opens at the inset plus 52dp, just under the bar: 44dp buttons plus 4dp
            // padding above and below.
            topBar.setPadding(dp(6), dp(4) + top, dp(6), dp(4));
            ((LayoutParams) menu.getLayoutParams()).topMargin = top + dp(52);
            ((LayoutParams) status.getLayoutParams()).bottomMargin = bottom + dp(8);
            menu.requestLayout();
            status.requestLayout();
            return in;
        });

        // Focus lets key events such as back reach dispatchKeyEvent.
        setFocusable(true);
        setFocusableInTouchMode(true);

        scaler = new ScaleGestureDetector(ctx, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override public boolean onScale(ScaleGestureDetector d)
            {
                // getScaleFactor is the change since the previous event, so zoomAt applies it step
                // by step.
                zoomAt(d.getFocusX(), d.getFocusY(), d.getScaleFactor());
                return true;
            }
        });
        gestures = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener()
        {
            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy)
            {
                // Scroll distances are screen pixels; dividing by zoom turns them into world
                // units, so the map follows the finger at any zoom.
                camX += dx / zoom;
                camY += dy / zoom;
                canvasView.invalidate();
                return true;
            }

            @Override public boolean onDown(MotionEvent e)
            {
                // Any touch stops a running fling and closes the menu.
                flingVX = flingVY = 0;
                if (menu.getVisibility() == VISIBLE) menu.setVisibility(GONE);
                return true;
            }

            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy)
            {
                // Negated because a drag to the right moves the camera left; dividing by zoom
                // gives world units per second.
                flingVX = -vx / zoom;
                flingVY = -vy / zoom;
                flingLast = SystemClock.uptimeMillis();
                canvasView.invalidate();
                return true;
            }

            @Override public boolean onDoubleTap(MotionEvent e)
            {
                // Doubles the zoom around the tapped point; zoomAt caps it at 6.
                zoomAt(e.getX(), e.getY(), 2f);
                return true;
            }
        });

        worker = new HandlerThread("map");
        worker.start();
        bg = new Handler(worker.getLooper());
        // Queued as the worker's first job.
        open();
    }

    /**
     * Converts density-independent pixels to whole screen pixels, truncating; 8dp at density 2.75
     * gives 22.
     */
    private int dp(float value)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                value, getResources().getDisplayMetrics());
    }

    /**
     * Loads the object name groups from the bundled object-groups.json asset.
     */
    private void loadGroups(Context ctx)
    {
        // Each top-level key is a group name whose value is an array of object names.
        try (InputStream in = ctx.getAssets().open("object-groups.json"))
        {
            byte[] bytes = new byte[in.available()];
            int read = in.read(bytes);
            JSONObject root = new JSONObject(new String(bytes, 0, read, StandardCharsets.UTF_8));
            for (Iterator<String> it = root.keys(); it.hasNext(); )
            {
                String group = it.next();
                JSONArray arr = root.getJSONArray(group);
                Set<String> set = new HashSet<>();
                for (int i = 0; i < arr.length(); i++) set.add(arr.getString(i));
                groups.put(group, set);
            }
        } catch (Exception ignored) { /* without the file objects are grouped by name only */ }
    }

    /**
     * False when the group is absent, so without the asset no name belongs to any group.
     */
    private boolean inGroup(String group, String name)
    {
        Set<String> set = groups.get(group);
        return set != null && set.contains(name);
    }

    /**
     * The first match wins, in this order: hidden (listed, or drawGroup 14 or higher), special,
     * rings, enemies, breakable (listed, or the name contains Breakable, Collapsing or Crumbl),
     * else gimmicks. A name listed under both special and rings becomes special.
     */
    private String groupOf(String name, int drawGroup)
    {
        if (inGroup("hidden", name) || drawGroup >= 14) return "hidden";
        if (inGroup("special", name)) return "special";
        if (inGroup("rings", name)) return "rings";
        if (inGroup("enemies", name)) return "enemies";
        if (inGroup("breakable", name) || name.contains("Breakable")
                || name.contains("Collapsing") || name.contains("Crumbl")) return "breakable";
        return "gimmicks";
    }

    /**
     * A menu toggle, a title that takes the spare width through weight 1, and a close button.
     */
    private LinearLayout buildTopBar(Context ctx)
    {
        LinearLayout bar = new LinearLayout(ctx);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(Color.argb(200, 21, 21, 29));
        bar.setPadding(dp(6), dp(4), dp(6), dp(4));
        bar.setGravity(Gravity.CENTER_VERTICAL);

        TextView layers = iconButton(ctx, "☰");
        layers.setOnClickListener(v -> menu.setVisibility(menu.getVisibility() == VISIBLE
                                                            ? GONE : VISIBLE));
        bar.addView(layers, new LinearLayout.LayoutParams(dp(48), dp(44)));

        TextView title = new TextView(ctx);
        title.setText("Map");
        title.setTextColor(Color.rgb(200, 200, 220));
        title.setTextSize(16f);
        title.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(title, new LinearLayout.LayoutParams(0, dp(44), 1f));

        TextView close = iconButton(ctx, "✕");
        close.setOnClickListener(v -> close());
        bar.addView(close, new LinearLayout.LayoutParams(dp(48), dp(44)));
        return bar;
    }

    private TextView iconButton(Context ctx, String icon)
    {
        TextView b = new TextView(ctx);
        b.setText(icon);
        b.setTextSize(22f);
        b.setTextColor(Color.WHITE);
        b.setGravity(Gravity.CENTER);
        return b;
    }

    /**
     * The local menu shadows the field, which is still unset here; the returned view is then
     * stored in that field.
     */
    private LinearLayout buildMenu(Context ctx)
    {
        LinearLayout menu = new LinearLayout(ctx);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setBackgroundColor(Color.argb(240, 21, 21, 29));
        menu.setPadding(dp(8), dp(8), dp(8), dp(8));

        // Pairs of show key and label; the order sets the chip order.
        String[][] items = {
            {"special", "Special rings"}, {"breakable", "Breakables"},
            {"gimmicks", "Gimmicks"}, {"enemies", "Enemies"}, {"rings", "Rings"}};
        for (String[] item : items) menu.addView(chip(ctx, item[1], item[0]));

        // A null group makes the chip always look active and gives it no toggle.
        TextView center = chip(ctx, "Find me", null);
        center.setOnClickListener(v -> {
            menu.setVisibility(GONE);
            // stop any fling before centering
            flingVX = flingVY = 0f;
            centerOnPlayer();
        });
        menu.addView(center);
        return menu;
    }

    /**
     * Fixed width of 170dp; when group is set, each tap flips that group's show entry, repaints
     * the chip and redraws the map.
     */
    private TextView chip(Context ctx, String label, String group)
    {
        TextView chip = new TextView(ctx);
        chip.setText(label);
        chip.setTextSize(13f);
        chip.setPadding(dp(10), dp(6), dp(10), dp(6));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(170), LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(6);
        chip.setPadding(dp(12), dp(10), dp(12), dp(10));
        chip.setLayoutParams(lp);
        // Recolors the chip from the current show value; runs once now and again after each
        // toggle.
        Runnable paint = () -> {
            // A null group always counts as on.
            boolean on = group == null || Boolean.TRUE.equals(show.get(group));
            chip.setBackgroundColor(on ? Color.rgb(140, 150, 230) : Color.rgb(34, 34, 46));
            chip.setTextColor(on ? Color.rgb(12, 12, 20) : Color.WHITE);
        };
        paint.run();
        if (group != null)
        {
            chip.setOnClickListener(v -> {
                show.put(group, !Boolean.TRUE.equals(show.get(group)));
                paint.run();
                canvasView.invalidate();
            });
        }
        return chip;
    }

    // loads the map on the worker thread
    private void open()
    {
        // The whole load is one worker job, so chunk renders that onDraw requests once ready is
        // set wait until the sprite loop finishes. Results reach UI fields only through ui.post.
        bg.post(() ->
        {
            // pause the game, giving up after two seconds
            long start = SystemClock.uptimeMillis();
            // Retries every 10 ms; after 2000 ms it gives up with a status message and loads
            // nothing.
            while (!RSDK.nativeMapPause(true))
            {
                if (SystemClock.uptimeMillis() - start > 2000)
                {
                    ui.post(() -> status.setText("Could not pause the game."));
                    return;
                }
                SystemClock.sleep(10);
            }
            try
            {
                JSONObject info = new JSONObject(RSDK.nativeMapInfo());
                JSONArray layers = info.getJSONArray("layers");
                for (int i = 0; i < layers.length(); i++)
                {
                    JSONObject jsonLayer = layers.getJSONObject(i);
                    Layer layer = new Layer();
                    layer.index = jsonLayer.getInt("index");
                    layer.name = jsonLayer.getString("name");
                    layer.drawGroup = jsonLayer.getInt("drawGroup");
                    layer.w = jsonLayer.getInt("w");
                    layer.h = jsonLayer.getInt("h");
                    // Only foreground layers are kept, unless the stage has a single layer, which
                    // is kept whatever its name.
                    if (layer.name.startsWith("FG") || layer.name.startsWith("Foreground")
                        || layers.length() == 1)
                    {
                        this.layers.add(layer);
                        // A 100-wide layer spans 1600 world units.
                        worldW = Math.max(worldW, layer.w * 16);
                        worldH = Math.max(worldH, layer.h * 16);
                    }
                }
                // Draw order for onDraw: lowest drawGroup first.
                this.layers.sort(Comparator.comparingInt(l -> l.drawGroup));

                JSONArray objects = info.getJSONArray("objects");
                for (int i = 0; i < objects.length(); i++)
                {
                    // Each entry is [name, x, y, slot, drawGroup].
                    JSONArray arr = objects.getJSONArray(i);
                    Obj object = new Obj();
                    object.name = arr.getString(0);
                    object.x = arr.getInt(1);
                    object.y = arr.getInt(2);
                    object.slot = arr.getInt(3);
                    object.group = groupOf(object.name, arr.getInt(4));
                    // Hidden objects are dropped here and never drawn.
                    if (!object.group.equals("hidden")) this.objects.add(object);
                }
            } catch (Exception e)
            {
                // A parse failure leaves ready false, so the map stays blank under this message.
                ui.post(() -> status.setText("Map unavailable here."));
                return;
            }

            // player position and sprite
            RSDK.nativeMapPlayer(player);
            // Room for up to 256×480 pixels; meta receives ox, oy, w and h in slots 0–3.
            int[] spriteBuf = new int[256 * 480];
            int[] meta = new int[7];
            // player[3] is the valid flag; sprite slot 0 is fetched as the player's only when it
            // is set.
            if (player[3] != 0
                && RSDK.nativeMapSprite(0, spriteBuf, meta))
            {
                Stamp stamp = new Stamp();
                stamp.ox = meta[0];
                stamp.oy = meta[1];
                stamp.w = meta[2];
                stamp.h = meta[3];
                // The stride equals the width, so rows are read packed from the start of the
                // buffer.
                stamp.bmp = Bitmap.createBitmap(spriteBuf, 0, stamp.w, stamp.w, stamp.h,
                                                Bitmap.Config.ARGB_8888);
                ui.post(() -> playerStamp = stamp);
            }

            // backdrop around the player's position
            int[] bgBuf = new int[BACK_W * BACK_H];
            // Centres the backdrop on the player: at (5000, 800) the top-left is (4788, 680).
            RSDK.nativeMapBackdrop(player[0] - BACK_W / 2, player[1] - BACK_H / 2,
                                    BACK_W, BACK_H, bgBuf);
            Bitmap bgBmp = Bitmap.createBitmap(bgBuf, BACK_W, BACK_H, Bitmap.Config.ARGB_8888);

            // From here onDraw runs: zoom starts at 1.5 and the camera centres on the player,
            // before any object has a sprite.
            ui.post(() -> {
                backdrop = bgBmp;
                zoom = 1.5f;
                ready = true;
                centerOnPlayer();
                status.setText("Drawing objects…");
            });

            // object sprites: one bitmap per distinct sprite
            int[] sprBuf = new int[256 * 480];
            // spr uses the same layout as meta, and spr[4] also goes into the sharing key.
            int[] spr = new int[7];
            Map<String, Stamp> stamps = new HashMap<>();
            for (Obj object : objects)
            {
                // Checked for each object, so close() stops sprite loading promptly.
                if (closed) return;
                // When no sprite is returned, gimmicks become "logic", which has no show entry, so
                // they are not drawn from then on.
                if (!RSDK.nativeMapSprite(object.slot, sprBuf, spr))
                {
                    // gimmicks without a sprite are pure logic objects
                    if (object.group.equals("gimmicks")) object.group = "logic";
                    continue;
                }
                // sprites with the same id and size share one stamp
                String key = spr[4] + ":" + spr[2] + "x" + spr[3];
                // Id 7 at 32×48 gives "7:32x48"; a later object with that key reuses the first
                // bitmap and its offsets.
                Stamp stamp = stamps.get(key);
                if (stamp == null)
                {
                    stamp = new Stamp();
                    stamp.ox = spr[0];
                    stamp.oy = spr[1];
                    stamp.w = spr[2];
                    stamp.h = spr[3];
                    stamp.bmp = Bitmap.createBitmap(sprBuf, 0, stamp.w, stamp.w, stamp.h,
                                                   Bitmap.Config.ARGB_8888);
                    stamps.put(key, stamp);
                }
                Stamp finalStamp = stamp;
                // Stamps are attached on the UI thread, where onDraw reads them.
                ui.post(() -> {
                    object.stamp = finalStamp;
                    // The first Ring to get a sprite supplies the image for special objects.
                    if (ringStamp == null && object.name.equals("Ring")) ringStamp = finalStamp;
                });
            }

            // Counted after the sprite loop, which changes only gimmicks, so special and breakable
            // counts are unaffected.
            int specials = 0;
            int breakables = 0;
            for (Obj object : objects)
            {
                if (object.group.equals("special")) specials++;
                if (object.group.equals("breakable")) breakables++;
            }
            final String summary = specials + " special rings · " + breakables + " breakables";
            ui.post(() -> { status.setText(summary); canvasView.invalidate(); });
        });
    }

    /**
     * Returns at once if already closed. It sets closed, then queues the resume on the worker
     * behind any job already queued there. The UI step recycles cached bitmaps, stops the worker,
     * detaches this view and notifies the listener.
     */
    public void close()
    {
        if (closed) return;
        closed = true;
        bg.post(() -> {
            // resume the game
            RSDK.nativeMapPause(false);
            ui.post(() -> {
                for (Bitmap b : cache.values()) b.recycle();
                cache.clear();
                // quitSafely lets jobs that are already due run; chunk jobs check closed and
                // return.
                worker.quitSafely();
                if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
                if (listener != null) listener.onClosed();
            });
        });
    }

    // ---- camera ----

    private void centerOnPlayer()
    {
        // Before layout the canvas has zero size, so the screen size is used. At zoom 1.5 on a
        // 1080-wide view, camX is the player's x minus 360.
        float vw = canvasView.getWidth() > 0 ? canvasView.getWidth()
                                           : getResources().getDisplayMetrics().widthPixels;
        float vh = canvasView.getHeight() > 0 ? canvasView.getHeight()
                                            : getResources().getDisplayMetrics().heightPixels;
        camX = player[0] - vw / 2f / zoom;
        camY = player[1] - vh / 2f / zoom;
        canvasView.invalidate();
    }

    // zoom around a screen point, keeping the world point under it fixed
    private void zoomAt(float px, float py, float factor)
    {
        // Keeps the world point under the finger fixed. With zoom 1, camX 0 and a tap at 100, wx
        // is 100; factor 2 gives zoom 2 and camX 50, and 50 + 100/2 is still 100. The clamp comes
        // first, so this also holds at the limits.
        float wx = camX + px / zoom;
        float wy = camY + py / zoom;
        zoom = Math.max(0.03f, Math.min(6f, zoom * factor));
        camX = wx - px / zoom;
        camY = wy - py / zoom;
        canvasView.invalidate();
    }

    // back closes the menu if it is open, otherwise the map
    @Override public boolean dispatchKeyEvent(KeyEvent e)
    {
        // Both down and up of BACK are consumed so nothing else sees them; the action runs on up
        // only.
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            if (e.getAction() == KeyEvent.ACTION_UP)
            {
                if (menu.getVisibility() == VISIBLE) menu.setVisibility(GONE);
                else close();
            }
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    // ---- touch ----

    @Override public boolean onTouchEvent(MotionEvent e)
    {
        // The scale detector sees every event; pan, fling and double-tap are skipped during a
        // pinch so the two do not fight. Returning true keeps the rest of the gesture coming.
        scaler.onTouchEvent(e);
        if (!scaler.isInProgress()) gestures.onTouchEvent(e);
        return true;
    }

    // ---- draw ----

    private final class MapCanvas extends View
    {
        /**
         * MapCanvas draws the backdrop, then chunk bitmaps in screen space, then objects and the
         * player in world space; this path is reused for the facing arrow.
         */
        private final Path arrow = new Path();
        private final RectF rect = new RectF();

        MapCanvas(Context ctx) { super(ctx); }

        /**
         * Width and height are read before the ready check; nothing is drawn until open() has
         * parsed the map.
         */
        @Override protected void onDraw(Canvas c)
        {
            int vw = getWidth();
            int vh = getHeight();
            if (!ready) return;

            // fling: advance the camera and decay the velocity
            if (flingVX != 0 || flingVY != 0)
            {
                long now = SystemClock.uptimeMillis();
                // The step is capped at 0.05 s, so a long gap between frames does not make the
                // camera jump.
                float stepSeconds = Math.min(0.05f, (now - flingLast) / 1000f);
                flingLast = now;
                camX += flingVX * stepSeconds;
                camY += flingVY * stepSeconds;
                // Exponential decay: a 0.05 s step keeps exp(-0.16), about 85% of the velocity.
                float friction = (float) Math.exp(-3.2 * stepSeconds);
                flingVX *= friction;
                flingVY *= friction;
                // The fling stops once both components fall below 20 screen pixels per second.
                if (Math.abs(flingVX) * zoom < 20 && Math.abs(flingVY) * zoom < 20)
                    flingVX = flingVY = 0;
            }

            // backdrop scaled to cover the view, then dimmed
            if (backdrop != null)
            {
                // Cover scaling: a 1080×2400 view gives max(2.55, 10) = 10, so the 4240×2400 image
                // fills the height and is cropped at the sides.
                float scale = Math.max((float) vw / BACK_W, (float) vh / BACK_H);
                float bw = BACK_W * scale;
                float bh = BACK_H * scale;
                rect.set((vw - bw) / 2f, (vh - bh) / 2f, (vw + bw) / 2f, (vh + bh) / 2f);
                bmpPaint.setFilterBitmap(true);
                c.drawBitmap(backdrop, null, rect, bmpPaint);
                // Dims the backdrop with translucent near-black.
                c.drawColor(Color.argb(115, 11, 11, 16));
            }

            // chunks are rendered at a power-of-two level of detail matching the zoom
            int level = Math.max(0, Math.min(5, (int) Math.floor(Math.log(1f / zoom) / Math.log(2) + 1e-6)));
            // The level is floor(log2(1/zoom)) clamped to 0–5; zoom 0.3 gives 1.74, so level 1,
            // and each 256-pixel bitmap spans 512 world units. Any zoom of 1 or more gives level
            // 0, and the epsilon keeps zoom 0.5 at level 1.
            float chunk = CHUNK << level;
            // Filters only when a bitmap pixel is shown smaller than a screen pixel, as at zoom
            // 0.3 and level 1 (0.6); magnified pixels stay sharp.
            bmpPaint.setFilterBitmap(zoom * (1 << level) < 1f);

            Set<String> visible = new HashSet<>();
            for (Layer layer : layers)
            {
                // Last chunk index: a 100-wide layer at level 0 spans 1600 units, and ceil(6.25) −
                // 1 gives 6.
                int maxCx = (int) Math.ceil(layer.w * 16 / chunk) - 1;
                int maxCy = (int) Math.ceil(layer.h * 16 / chunk) - 1;
                // The visible chunk range comes from the camera's world rectangle, clipped to the
                // layer.
                int cx0 = Math.max(0, (int) Math.floor(camX / chunk));
                int cx1 = Math.min(maxCx, (int) Math.floor((camX + vw / zoom) / chunk));
                int cy0 = Math.max(0, (int) Math.floor(camY / chunk));
                int cy1 = Math.min(maxCy, (int) Math.floor((camY + vh / zoom) / chunk));
                for (int cy = cy0; cy <= cy1; cy++)
                {
                    for (int cx = cx0; cx <= cx1; cx++)
                    {
                        // The key includes the level, so each level of detail caches its own
                        // bitmaps.
                        String key = layer.index + ":" + level + ":" + cx + ":" + cy;
                        // Every key in view is recorded, even empty or missing ones, so evict
                        // keeps them.
                        visible.add(key);
                        if (emptyChunks.contains(key)) continue;
                        // get() also marks the entry as most recently used in the access-ordered
                        // map.
                        Bitmap bit = cache.get(key);
                        if (bit == null)
                        {
                            // A missing chunk is queued and skipped this frame; its callback
                            // invalidates the view once it arrives.
                            requestChunk(layer, cx, cy, level, key);
                            continue;
                        }
                        // rounded edges so neighbouring chunks meet without gaps
                        float dl = Math.round((cx * chunk - camX) * zoom);
                        float dt = Math.round((cy * chunk - camY) * zoom);
                        float dr = Math.round(((cx + 1) * chunk - camX) * zoom);
                        float db = Math.round(((cy + 1) * chunk - camY) * zoom);
                        rect.set(dl, dt, dr, db);
                        c.drawBitmap(bit, null, rect, bmpPaint);
                    }
                }
            }
            // Runs after all lookups, so this frame's chunks count as recent and are kept.
            evict(visible);

            // objects and player, drawn in world coordinates
            c.save();
            // After scale and translate, drawing at world coordinates lands on screen.
            c.scale(zoom, zoom);
            c.translate(-camX, -camY);
            // A 128-unit margin keeps objects whose sprite extends past their point drawn near the
            // edges.
            float margin = 128f;
            float wx0 = camX - margin;
            float wy0 = camY - margin;
            float wx1 = camX + vw / zoom + margin;
            float wy1 = camY + vh / zoom + margin;

            // Stamps are filtered only when zoomed out.
            Paint stampPaint = new Paint();
            stampPaint.setFilterBitmap(zoom < 1f);
            for (Obj object : objects)
            {
                // Null for groups without a toggle, so those are skipped.
                if (!Boolean.TRUE.equals(show.get(object.group))) continue;
                if (object.x < wx0 || object.x > wx1 || object.y < wy0 || object.y > wy1) continue;
                if (object.group.equals("special"))
                {
                    // special rings are drawn enlarged with the ring sprite
                    float size = Math.max(2.5f, 0.6f / zoom);
                    // The ring is enlarged at least 2.5×, more when zoomed out: at zoom 0.1 it is
                    // 6×, so a 16-wide ring covers 96 units, 9.6 screen pixels. It is centred on
                    // the point, ignoring the stamp offsets.
                    if (ringStamp != null)
                    {
                        rect.set(object.x - ringStamp.w * size / 2, object.y - ringStamp.h * size / 2,
                                object.x + ringStamp.w * size / 2, object.y + ringStamp.h * size / 2);
                        c.drawBitmap(ringStamp.bmp, null, rect, stampPaint);
                    }
                    // Special objects skip their own stamp and the breakable highlight.
                    continue;
                }
                if (object.stamp != null)
                {
                    c.drawBitmap(object.stamp.bmp, object.x + object.stamp.ox,
                                object.y + object.stamp.oy, stampPaint);
                }
                if (object.group.equals("breakable"))
                {
                    // dashed highlight over the breakable's bounds
                    float sx = object.stamp != null ? object.x + object.stamp.ox : object.x - 16;
                    // Without a sprite, a 32×32 box centred on the point is used.
                    float sy = object.stamp != null ? object.y + object.stamp.oy : object.y - 16;
                    float sw = object.stamp != null ? object.stamp.w : 32;
                    float sh = object.stamp != null ? object.stamp.h : 32;
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.argb(56, 255, 150, 40));
                    c.drawRect(sx, sy, sx + sw, sy + sh, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    // Dividing by zoom keeps the stroke at 2 screen pixels and the dashes at 6 on
                    // and 4 off, since the canvas is scaled.
                    paint.setStrokeWidth(2f / zoom);
                    paint.setPathEffect(new DashPathEffect(new float[]{6f / zoom, 4f / zoom}, 0));
                    paint.setColor(Color.argb(242, 255, 150, 40));
                    c.drawRect(sx, sy, sx + sw, sy + sh, paint);
                    // Cleared so later strokes with the shared paint are solid.
                    paint.setPathEffect(null);
                }
            }

            // player marker: pulsing circle, then the sprite or a facing arrow
            float phase = (SystemClock.uptimeMillis() % 1200) / 1200f;
            // phase runs from 0 to 1 every 1200 ms; the radius grows to 1.6× while alpha fades to
            // 0. At zoom 1 it grows from 22 to 35.2 units.
            float radius = Math.max(22f, 18f / zoom) * (1f + 0.6f * phase);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3f / zoom);
            paint.setColor(Color.argb((int) (255 * (1f - phase)), 255, 220, 80));
            c.drawCircle(player[0], player[1], radius, paint);

            if (playerStamp != null)
            {
                // Never smaller than native size; at zoom 0.25 it is drawn at 2×.
                float scale = Math.max(1f, 0.5f / zoom);
                rect.set(player[0] + playerStamp.ox * scale, player[1] + playerStamp.oy * scale,
                        player[0] + (playerStamp.ox + playerStamp.w) * scale,
                        player[1] + (playerStamp.oy + playerStamp.h) * scale);
                c.drawBitmap(playerStamp.bmp, null, rect, stampPaint);
            } else
            {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(255, 80, 80));
                float length = 12f / zoom;
                // When flipX is set, the arrow points left.
                float facing = player[2] != 0 ? -1f : 1f;
                arrow.reset();
                arrow.moveTo(player[0] + facing * length, player[1]);
                arrow.lineTo(player[0] - facing * length * 0.7f, player[1] - length * 0.8f);
                arrow.lineTo(player[0] - facing * length * 0.3f, player[1]);
                arrow.lineTo(player[0] - facing * length * 0.7f, player[1] + length * 0.8f);
                arrow.close();
                c.drawPath(arrow, paint);
            }
            c.restore();

            // Schedules the next frame every time, which drives the pulse and the fling.
            postInvalidateOnAnimation();
        }
    }

    // ---- chunk tiles and cache ----

    private void requestChunk(Layer layer, int cx, int cy, int level, String key)
    {
        // Queues one render on the worker; the result goes back to the UI thread, which updates
        // pending, cache and emptyChunks.
        if (pending.contains(key)) return;
        pending.add(key);
        bg.post(() -> {
            if (closed) return;
            // The shift binds after the multiplication, (cx × 256) << level, so cx 3 at level 1
            // starts at world 1536; each level doubles the span per side rendered into the same
            // 256×256 buffer.
            RSDK.nativeMapRender(layer.index, cx * CHUNK << level, cy * CHUNK << level,
                                CHUNK, CHUNK, level, chunkBuf);
            // fully transparent chunks are remembered as empty instead of cached
            boolean any = false;
            // Any pixel with a non-zero alpha byte makes the chunk worth caching.
            for (int p : chunkBuf) { if (p >>> 24 != 0) { any = true; break; } }
            final Bitmap bmp = any
                ? Bitmap.createBitmap(chunkBuf, CHUNK, CHUNK, Bitmap.Config.ARGB_8888) : null;
            ui.post(() -> {
                pending.remove(key);
                // A render that finishes after close() recycles its bitmap instead of caching it.
                if (closed) { if (bmp != null) bmp.recycle(); return; }
                if (bmp == null) emptyChunks.add(key);
                else cache.put(key, bmp);
                canvasView.invalidate();
            });
        });
    }

    /**
     * Removes bitmaps that are least recently used and not visible, recycling each, until the
     * cache fits the budget. With 130 cached and 20 visible, the budget is max(120, 40) = 120, so
     * 10 go.
     */
    private void evict(Set<String> visible)
    {
        // The budget grows to twice the visible count, so a view showing many chunks keeps room
        // beyond them.
        int budget = Math.max(MAX_BITMAPS, visible.size() * 2);
        Iterator<Map.Entry<String, Bitmap>> it = cache.entrySet().iterator();
        // Iterates from least recently used; stops once the size fits or every entry has been
        // checked.
        while (cache.size() > budget && it.hasNext())
        {
            Map.Entry<String, Bitmap> entry = it.next();
            if (visible.contains(entry.getKey())) continue;
            entry.getValue().recycle();
            it.remove();
        }
    }
}

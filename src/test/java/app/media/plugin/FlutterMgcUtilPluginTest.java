/*
 * Robolectric tests that drive the utility plugin from the Dart side. Each test builds a
 * FlutterEngine with every generated plugin registered, sends method calls on the plugin's
 * channel, and checks what reached Android: the soft keyboard, log files, content providers,
 * started intents and an event channel. Store is an in-memory ContentProvider registered under the
 * media or calendar authority before start(), so the plugin's resolver calls land in its rows and
 * the test can read them back. Tests that need an activity call attach() after start(), because
 * the engine must exist first.
 */
package app.media.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugins.GeneratedPluginRegistrant;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FlutterMgcUtilPluginTest {
  /**
   * Method channel the plugin listens on; its event channel is this name plus "/eventChannel".
   */
  private static final String CHANNEL = "com.galnetra.magic/flutter_mgc_util";
  private final Application app = RuntimeEnvironment.getApplication();
  private FlutterEngine engine;

  /** The device's calendar or media store, as far as these calls go: rows kept per table path. */
  public static class Store extends ContentProvider {
    /**
     * Rows keyed by the URI path they were inserted at, e.g. "/events" or "/calendars" for the
     * calendar authority.
     */
    final Map<String, List<ContentValues>> rows = new HashMap<>();
    /**
     * One counter serves every table, so ids follow insertion order across the whole provider: the
     * first insert anywhere gets 1, the next gets 2.
     */
    private int ids;

    List<ContentValues> table(String path) {
      // Creates the list on first use, so reading a table that was never inserted into gives an
      // empty list, not null.
      return rows.computeIfAbsent(path, k -> new ArrayList<>());
    }

    /**
     * Finds a row by an id URI. The last path segment is dropped to name the table and parsed as
     * the id, so ".../events/3" looks in "/events" for _id 3. Returns null when no row matches.
     */
    ContentValues row(Uri uri) {
      String path = uri.getPath();
      for (ContentValues v : table(path.substring(0, path.lastIndexOf('/')))) {
        if (v.getAsLong("_id") == ContentUris.parseId(uri)) return v;
      }
      return null;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) {
      // Copies the values so that later changes by the caller do not alter the stored row.
      ContentValues v = new ContentValues(values);
      v.put("_id", ++ids);
      table(uri.getPath()).add(v);
      // The returned URI carries the new id. With MediaStore's external images URI, the first
      // insert yields that URI plus "/1", which the image test relies on.
      return ContentUris.withAppendedId(uri, ids);
    }

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
      // Columns are _id plus every key seen in any row of the table, in first-seen order; rows
      // lacking a key get null in that column. Projection and sort order are ignored.
      Set<String> cols = new LinkedHashSet<>(List.of("_id"));
      table(uri.getPath()).forEach(v -> cols.addAll(v.keySet()));
      MatrixCursor c = new MatrixCursor(cols.toArray(new String[0]));
      // Only selections of the form "a = ? AND b = ?" are understood. Splitting yields ["a","b"],
      // and each name is compared as a string with the selection argument at the same index. A
      // null selection matches every row.
      String[] where = s == null ? new String[0] : s.split(" = \\? AND | = \\?");
      for (ContentValues v : table(uri.getPath())) {
        boolean match = true;
        for (int i = 0; i < where.length; i++) match &= a[i].equals(v.getAsString(where[i]));
        if (match) c.addRow(cols.stream().map(v::get).toArray());
      }
      return c;
    }

    @Override public int update(Uri uri, ContentValues values, String s, String[] a) {
      // Ignores the selection and always reports one updated row.
      row(uri).putAll(values);
      return 1;
    }

    @Override public int delete(Uri uri, String s, String[] a) {
      String path = uri.getPath();
      // Returns 1 when the id's row was in its table and was removed, else 0.
      return table(path.substring(0, path.lastIndexOf('/'))).remove(row(uri)) ? 1 : 0;
    }
  }

  /**
   * Registers a Store under the given authority so content URIs with that authority resolve to it.
   * It must run before start() for the plugin to see it.
   */
  private Store store(String authority) {
    return Robolectric.buildContentProvider(Store.class).create(authority).get();
  }

  private void start() {
    engine = new FlutterEngine(app);
    // Registering runs each plugin's setup, so anything read at setup (permissions, files,
    // providers) has to be prepared before this line.
    GeneratedPluginRegistrant.registerWith(engine);
  }

  private Activity attach() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    engine.attachToActivity(activity);
    return activity;
  }

  /**
   * Sends a method call and fails the test unless a reply has arrived without an error code. The
   * reply's text goes into the failure message, and the reply value is returned.
   */
  private Object call(String method, Object args) {
    DartExecutor.Reply r = engine.getDartExecutor().call(CHANNEL, method, args);
    assertTrue(method + ": " + r, r.await(0) && r.errorCode == null);
    return r.value;
  }

  @Test
  public void keyboardShowsAndHidesOnTheActivityWindow() {
    start();
    // The keyboard calls act on the attached activity's window, so an activity must be attached
    // first.
    attach();
    InputMethodManager imm = app.getSystemService(InputMethodManager.class);
    call("showKeyboard", null);
    assertTrue(shadowOf(imm).isSoftInputVisible());
    call("hideKeyboard", null);
    assertFalse(shadowOf(imm).isSoftInputVisible());
  }

  @Test
  public void flutterLogWritesTheDayFileAndSetupDropsExpiredOnes() throws Exception {
    // Granted before start() because the log directory is in external storage and expired logs are
    // removed while plugins register.
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    File dir = new File(app.getExternalFilesDir(null), "Log");
    dir.mkdirs();
    // Its date prefix makes it older than any kept log, so setup deletes it.
    File old = new File(dir, "2000-01-01_magic_log.txt");
    assertTrue(old.createNewFile());
    start();
    assertFalse(old.exists());
    // "levle" is the key read for the level; "warn" appears as the single letter "w" in the line
    // checked below.
    assertEquals(true, call("flutterLog", Map.of("levle", "warn", "msg", "hello")));
    File today = new File(dir, new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "_magic_log.txt");
    // Only the line's tail is compared: level, tag and message, each preceded by four spaces.
    assertTrue(new String(Files.readAllBytes(today.toPath())).endsWith("    w    MAGIC_APP    hello\n"));
  }

  @Test
  public void pushToNativePageCallsTheRegisteredFactory() {
    start();
    List<Object> got = new ArrayList<>();
    // The factory adds the arguments it receives to got; add returns true, so the lambda returns
    // Unit.
    NativePage.Companion.registerPage("page/x", (context, args) -> got.add(args) ? Unit.INSTANCE : null);
    HashMap<String, Object> args = new HashMap<>(Map.of("id", 3));
    assertEquals("success", call("pushToNativePage", Map.of("pageUrl", "page/x", "args", args)));
    assertEquals(List.of(args), got);
  }

  @Test
  public void savedImageIsAddedToTheMediaStore() throws Exception {
    Store media = store("media");
    ByteArrayOutputStream copy = new ByteArrayOutputStream();
    // Id 1 because this is the first insert into the fresh media Store. The shadow resolver routes
    // whatever the plugin writes to that URI into copy.
    Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
    shadowOf(app.getContentResolver()).registerOutputStream(uri, copy);
    start();
    File image = new File(app.getFilesDir(), "a.jpg");
    Files.write(image.toPath(), new byte[] {1, 2, 3});
    assertEquals(1, call("saveToPhotoAlbumWithPath", Map.of("fileType", "image", "filePath", image.getPath())));
    ContentValues row = media.row(uri);
    // The display name is taken from the file name.
    assertEquals("a.jpg", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    // IS_PENDING must read 0 once the call returns, so the saved item is no longer marked pending.
    assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    assertArrayEquals(new byte[] {1, 2, 3}, copy.toByteArray());
  }

  @Test
  public void subscribeLiveAddsEventWithReminderAndDeleteRemovesIt() {
    Store calendar = store("com.android.calendar");
    // A calendar already on the device, inserted first so that it takes id 1. The plugin must add
    // its own calendar rather than write into this one.
    ContentValues subscribed = new ContentValues();
    subscribed.put(CalendarContract.Calendars.NAME, "holidays");
    subscribed.put(CalendarContract.Calendars.ACCOUNT_NAME, "someone@example.com");
    calendar.insert(Uri.parse(CalendarUtil.calendarsUri), subscribed);
    start();
    // The times are epoch milliseconds one hour apart (1_700_003_600_000 minus 1_700_000_000_000
    // is 3_600_000). previousMinutes becomes the reminder's lead time.
    String id = (String) call("subscribeLive", Map.of("liveStartTime", 1_700_000_000_000L,
        "liveEndTime", 1_700_003_600_000L, "liveTitle", "Live", "liveDescription", "d", "previousMinutes", 10));
    ContentValues event = calendar.rows.get("/events").get(0);
    assertEquals(id, event.getAsString("_id"));
    assertEquals("Live", event.getAsString(CalendarContract.Events.TITLE));
    // Index 1: the plugin's own calendar is the second row, after the subscribed one.
    ContentValues own = calendar.rows.get("/calendars").get(1);
    assertEquals(CalendarUtil.calendarName, own.getAsString(CalendarContract.Calendars.NAME));
    assertEquals(own.get("_id"), event.get(CalendarContract.Events.CALENDAR_ID));
    ContentValues reminder = calendar.rows.get("/reminders").get(0);
    assertEquals(id, reminder.getAsString(CalendarContract.Reminders.EVENT_ID));
    assertEquals(10, (int) reminder.getAsInteger(CalendarContract.Reminders.MINUTES));
    assertEquals(true, call("deleteSubscribeLive", Map.of("eventId", id)));
    assertTrue(calendar.rows.get("/events").isEmpty());
  }

  @Test
  public void installApkAsksForUnknownSourcesFirstThenInstalls() throws Exception {
    // FileProvider keeps each authority's roots for the process, and this test has its own files dir.
    java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
    start();
    Activity first = attach();
    File apk = new File(app.getFilesDir(), "u.apk");
    assertTrue(apk.createNewFile());
    // Before installs are allowed, the call returns "Success" after opening the unknown-sources
    // settings screen for a result.
    assertEquals("Success", call("installApk", Map.of("filePath", apk.getPath(), "appId", app.getPackageName())));
    ShadowActivity.IntentForResult settings = shadowOf(first).getNextStartedActivityForResult();
    // The same request code is fed back below, where the plugin's result handling checks it.
    assertEquals(1234, settings.requestCode);
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
    // the activity is rotated while the settings screen shows
    engine.detachFromActivityForConfigChanges();
    // The new activity replaces the first, so the installer must be started from it.
    Activity activity = attach();
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    // True means a plugin handled the result; with installs now allowed, that handling starts the
    // installer.
    assertTrue(engine.onActivityResult(1234, Activity.RESULT_OK, null));
    android.content.Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals("application/vnd.android.package-archive", install.getType());
    // The APK is shared as a FileProvider content URI: the "files" root maps to the files dir, so
    // u.apk there becomes ".../files/u.apk".
    assertEquals("content://com.galnetra.magic.app.sharefileprovider/files/u.apk", install.getData().toString());
  }

  @Test
  public void musicListOfTracksOverOneSecondArrivesAsJson() throws Exception {
    store("media");
    // Of the two tracks, 1000 ms is dropped and 5000 ms kept, so the filter requires more than one
    // second rather than at least one.
    for (long ms : new long[] {1000, 5000}) {
      ContentValues v = new ContentValues();
      v.put(MediaStore.Audio.Media.DISPLAY_NAME, ms + ".mp3");
      v.put(MediaStore.Audio.Media.ARTIST, "A");
      v.put(MediaStore.Audio.Media.DURATION, ms);
      v.put(MediaStore.Audio.Media.DATA, "/m/" + ms + ".mp3");
      v.put(MediaStore.Audio.Media.SIZE, 10);
      v.put(MediaStore.Audio.Media.DATE_ADDED, 1);
      v.put(MediaStore.Audio.Media.DATE_MODIFIED, 2);
      app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
    }
    start();
    List<MethodCall> events = engine.getDartExecutor().listen(CHANNEL + "/eventChannel", null);
    assertEquals(true, call("getMusicList", null));
    // Polls up to 500 times, 10 ms apart, idling the main looper each time so that work posted
    // back to the main thread runs; this allows about five seconds in all.
    for (int i = 0; i < 500 && events.isEmpty(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals("success", events.get(0).method);
    // The reply to the call only acknowledged it; the list itself arrives here as a JSON string,
    // with duration still in milliseconds.
    assertEquals("[{\"name\":\"5000.mp3\",\"author\":\"A\",\"duration\":5000,\"localPath\":\"/m/5000.mp3\","
        + "\"size\":10,\"dateAdded\":1,\"dateModified\":2}]", events.get(0).arguments);
  }

  @Test
  public void mediaInfoReadsImageBoundsWithExifRotationAndVideoTrackFormat() throws Exception {
    start();
    File jpg = new File(app.getFilesDir(), "p.jpg");
    try (FileOutputStream out = new FileOutputStream(jpg)) {
      // A 4x2 pixel JPEG, so width and height differ and a swap would show.
      Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    ExifInterface exif = new ExifInterface(jpg.getPath());
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
    exif.saveAttributes();
    // The bounds stay 4 by 2 despite rotation 90: the EXIF rotation is reported separately, not
    // applied to width and height.
    assertEquals(Map.of("width", 4, "height", 2, "rotation", 90),
        call("getMediaInfo", Map.of("mediaPath", jpg.getPath(), "isVideo", false)));

    MediaFormat format = MediaFormat.createVideoFormat("video/avc", 640, 480);
    // KEY_DURATION is in microseconds: 12_345_678 becomes 12345 ms in the result, with the
    // fraction dropped.
    format.setLong(MediaFormat.KEY_DURATION, 12_345_678L);
    format.setInteger(MediaFormat.KEY_ROTATION, 270);
    format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
    // The shadow extractor hands this track to any MediaExtractor opened on that path.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource("/v/clip.mp4"), format, new byte[0]);
    assertEquals(Map.of("width", 640, "height", 480, "rotation", 270, "duration", 12345, "fps", 30),
        call("getMediaInfo", Map.of("mediaPath", "/v/clip.mp4")));
  }
}

/*
 * Tests ResettleredActivity under Robolectric: its launch arguments, its folder import through a
 * document provider and its HTTP fetch. The Engine shadow replaces the native folderChosen, so
 * each result lands in a static queue that pick reads back. Documents serves the files of a
 * temporary folder as documents and adds two rows whose names try to climb out of the import
 * folder. The launch helper builds and starts the activity; pick must be called only on an
 * activity that launch returned, because it reads that activity's started intents and feeds the
 * result back to it.
 */
package io.github.alrato.resettlered;

import static android.provider.DocumentsContract.Document.MIME_TYPE_DIR;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Runs the activity's jobs under Robolectric, as the game calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ResettleredActivityTest.Engine.class)
public class ResettleredActivityTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** The engine's side of folderChosen: queues each path, empty for null. */
  @Implements(ResettleredActivity.class)
  public static class Engine extends ShadowActivity {
    /**
     * Static, so it outlives a single test; each pick takes exactly one entry, so every pick must
     * lead to exactly one folderChosen call.
     */
    static final LinkedBlockingQueue<Optional<String>> chosen = new LinkedBlockingQueue<>();

    @Implementation
    protected static void folderChosen(String directory) {
      // The queue refuses nulls, so a null path is stored as an empty Optional and pick turns it
      // back into null.
      chosen.add(Optional.ofNullable(directory));
    }
  }

  /**
   * The document provider: serves base's files by path, and two crafted names in "game". It
   * extends a concrete provider so that only what the copy calls is written.
   */
  public static class Documents extends SearchRecentSuggestionsProvider {
    /**
     * Static, because Robolectric creates the provider instance itself; pick sets it before
     * registering the provider.
     */
    static File base;

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
      String id = DocumentsContract.getDocumentId(uri);
      MatrixCursor c = new MatrixCursor(columns);
      // A document id is a path under base, so each child's id is the parent's id, a slash and the
      // file name. Rows are filled by position, so the projection must ask for id, display name
      // and MIME type in that order. For "game" this gives ("game/a.txt", "a.txt", text/plain) and
      // ("game/sub", "sub", directory).
      for (File f : new File(base, id).listFiles()) {
        c.addRow(new Object[] {id + "/" + f.getName(), f.getName(),
            f.isDirectory() ? MIME_TYPE_DIR : "text/plain"});
      }
      if (id.equals("game")) {
        // If the copy followed display names, ".." would send sub's b.txt to cache/b.txt and
        // "../evil" would write cache/evil; the copy test asserts that neither file exists.
        c.addRow(new Object[] {"game/sub", "..", MIME_TYPE_DIR});
        c.addRow(new Object[] {"game/a.txt", "../evil", "text/plain"});
      }
      return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
      File f = new File(base, DocumentsContract.getDocumentId(uri));
      // Always opened read-only, whatever mode is asked for.
      return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
      // Returning true reports that the provider loaded.
      return true;
    }
  }

  /** Starts the app from its manifest's launch intent, with launch arguments. */
  private ResettleredActivity launch(boolean debuggable) {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertEquals(ResettleredActivity.class.getName(), intent.getComponent().getClassName());
    intent.putExtra("args", new String[] {"-map", "one"});
    ActivityController<ResettleredActivity> c =
        Robolectric.buildActivity(ResettleredActivity.class, intent);
    if (debuggable) {
      // Set before setup, so the flag is already there when onCreate reads the arguments.
      c.get().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }
    // Cleared so that entry 0 of the SDL tag is this launch's arguments line.
    ShadowLog.clear();
    return c.setup().get();
  }

  @Test
  public void startTakesArgumentsOnlyWhenDebuggable() {
    launch(false);
    // The args extra is present but ignored when the app is not debuggable.
    assertEquals("arguments: []", ShadowLog.getLogsForTag("SDL").get(0).msg);
    launch(true);
    assertEquals("arguments: [-map, one]", ShadowLog.getLogsForTag("SDL").get(0).msg);
  }

  /** Picks the folder "game" under tmp; returns what folderChosen got. */
  private String pick(ResettleredActivity activity, int resultCode) throws Exception {
    Documents.base = tmp.getRoot();
    Robolectric.setupContentProvider(Documents.class, "docs");
    ResettleredActivity.pickGameFolder();
    // Idling runs any work posted to the main looper before the started request is read.
    ShadowLooper.idleMainLooper();
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
    assertEquals(21042, request.requestCode);
    Intent data = new Intent().setData(DocumentsContract.buildTreeDocumentUri("docs", "game"));
    shadowOf(activity).receiveResult(request.intent, resultCode, data);
    // A timeout gives null, and orElse then throws, so a missing callback fails the test instead
    // of hanging.
    return Engine.chosen.poll(10, SECONDS).orElse(null);
  }

  /** The copy, and that it clears the last import and writes nothing outside it. */
  @Test
  public void pickCopiesTheFolderIntoTheCache() throws Exception {
    tmp.newFolder("game", "sub");
    Files.writeString(tmp.newFile("game/a.txt").toPath(), "map data");
    Files.writeString(tmp.newFile("game/sub/b.txt").toPath(), "sounds");
    ResettleredActivity activity = launch(false);
    File cache = activity.getCacheDir();
    File dest = new File(cache, "import");
    // A stale file in the import folder must be gone after the copy.
    dest.mkdirs();
    File old = new File(dest, "old.txt");
    old.createNewFile();
    assertEquals(dest.getPath(), pick(activity, Activity.RESULT_OK));
    assertEquals("map data", Files.readString(new File(dest, "a.txt").toPath()));
    assertEquals("sounds", Files.readString(new File(dest, "sub/b.txt").toPath()));
    assertFalse(old.exists());
    assertFalse(new File(cache, "b.txt").exists());
    assertFalse(new File(cache, "evil").exists());
  }

  @Test
  public void cancelledPickGivesNull() throws Exception {
    assertNull(pick(launch(false), Activity.RESULT_CANCELED));
  }

  @Test
  public void fetchWritesA2xxAnswerAndReportsAnyOther() throws Exception {
    // Port 0 lets the system pick a free port, which is read back from the server's address.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    String[] headers = new String[2];
    server.createContext("/", exchange -> {
      headers[0] = exchange.getRequestHeaders().getFirst("Accept");
      headers[1] = exchange.getRequestHeaders().getFirst("User-Agent");
      boolean found = exchange.getRequestURI().getPath().equals("/data");
      // The 200 answer declares 7 bytes, the length of "payload"; -1 means the 404 answer has no
      // body.
      exchange.sendResponseHeaders(found ? 200 : 404, found ? 7 : -1);
      exchange.getResponseBody().write(found ? "payload".getBytes() : new byte[0]);
      exchange.close();
    });
    server.start();
    String url = "http://127.0.0.1:" + server.getAddress().getPort();
    File dest = new File(tmp.getRoot(), "out");
    // Null means success; any failure comes back as a message.
    assertNull(ResettleredActivity.fetch(url + "/data", dest.getPath(), "application/json"));
    assertEquals("payload", Files.readString(dest.toPath()));
    assertArrayEquals(new String[] {"application/json", "ReSettlered2"}, headers);
    // Deleted so the next assertion shows that a failed fetch leaves no file behind.
    dest.delete();
    assertEquals("HTTP 404 Not Found", ResettleredActivity.fetch(url + "/x", dest.getPath(), "*/*"));
    assertFalse(dest.exists());
    // With the server stopped, the same port refuses connections, and the error comes back as the
    // exception's text.
    server.stop(0);
    assertEquals("java.net.ConnectException: Connection refused",
        ResettleredActivity.fetch(url, dest.getPath(), "*/*"));
  }
}

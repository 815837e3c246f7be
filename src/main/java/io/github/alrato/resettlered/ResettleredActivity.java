/*
 * Subclasses the SDL activity to add two Java-side helpers, a folder import and an HTTP download.
 * pickGameFolder opens the system tree picker on the UI thread, and onActivityResult copies the
 * chosen document tree into a fresh cache directory on a worker thread. It then reports the copied
 * path, or null on cancel or failure, through the native folderChosen callback. fetch is separate:
 * it runs a blocking GET straight into a file and returns any error as text instead of throwing.
 */
package io.github.alrato.resettlered;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.libsdl.app.SDLActivity;

/** SDLActivity subclass with the game folder picker and the download helper. */
public class ResettleredActivity extends SDLActivity {
  private static final String TAG = "ReSettlered";
  /**
   * Request code that lets onActivityResult tell the picker's result apart from results meant for
   * the SDL base class.
   */
  private static final int PICK_GAME = 21042;

  @Override
  protected String[] getArguments() {
    // Launch arguments are only taken from the intent in debuggable builds.
    String[] args = null;
    if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      args = getIntent().getStringArrayExtra("args");
    }
    // An empty array, not null, is returned when no arguments were supplied or the build is not
    // debuggable.
    return args != null ? args : new String[0];
  }

  /**
   * Opens the system folder picker; the result is reported through folderChosen.
   */
  public static void pickGameFolder() {
    SDLActivity activity = mSingleton;
    activity.runOnUiThread(
        () -> activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_GAME));
  }

  /**
   * Receives the path of the copied folder, or null when the pick was cancelled or the copy
   * failed.
   */
  private static native void folderChosen(String directory);

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != PICK_GAME) {
      super.onActivityResult(requestCode, resultCode, data);
      return;
    }
    // Copy the document tree to a plain directory off the UI thread.
    Uri treeUri = resultCode == RESULT_OK && data != null ? data.getData() : null;
    if (treeUri == null) {
      folderChosen(null);
      return;
    }
    new Thread(() -> {
      // The same cache subdirectory is reused on every pick, so it is cleared first to keep files
      // from an earlier import out of the new one.
      File dest = new File(getCacheDir(), "import");
      deleteTree(dest);
      try {
        copyTree(
            getContentResolver(), treeUri, DocumentsContract.getTreeDocumentId(treeUri), dest);
        // This runs on the worker thread, not the UI thread.
        folderChosen(dest.getPath());
      } catch (Exception e) {
        Log.w(TAG, "cannot copy the chosen folder", e);
        // A partly copied tree is removed before reporting failure.
        deleteTree(dest);
        folderChosen(null);
      }
    }).start();
  }

  /**
   * Recreates one directory level under dest, recursing into subdirectories by their MIME type and
   * streaming each file in 64 KiB chunks.
   */
  private static void copyTree(ContentResolver cr, Uri treeUri, String parentDocId, File dest)
      throws Exception {
    if (!dest.isDirectory() && !dest.mkdirs()) {
      throw new Exception("cannot create " + dest);
    }
    Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocId);
    try (Cursor c = cr.query(childrenUri,
             new String[] {
                 DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                 DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                 DocumentsContract.Document.COLUMN_MIME_TYPE,
             },
             null, null, null)) {
      if (c == null) {
        throw new Exception("cannot list " + childrenUri);
      }
      while (c.moveToNext()) {
        // Column indexes 0 to 2 follow the order of the projection above.
        String docId = c.getString(0);
        String name = c.getString(1);
        String mime = c.getString(2);
        // The display name lands in a path on our side, so a crafted "../x"
        // must not escape the destination - skip anything that is not a
        // single plain path component.
        if (name == null || name.contains("/") || name.equals("..") || name.equals(".")) {
          continue;
        }
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
          copyTree(cr, treeUri, docId, new File(dest, name));
          continue;
        }
        Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
        try (InputStream in = cr.openInputStream(docUri);
             OutputStream out = new FileOutputStream(new File(dest, name))) {
          if (in == null) {
            throw new Exception("cannot open " + docUri);
          }
          byte[] buf = new byte[65536];
          int n;
          while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
          }
        }
      }
    }
  }

  /**
   * Deletes depth-first; listFiles gives null for a plain file or a missing path, so those are
   * deleted directly and a missing path is a no-op.
   */
  private static void deleteTree(File dir) {
    File[] entries = dir.listFiles();
    if (entries != null) {
      for (File e : entries) {
        deleteTree(e);
      }
    }
    dir.delete();
  }

  /**
   * A blocking GET into a file.
   *
   * @return null on success, the error text otherwise
   */
  public static String fetch(String url, String destPath, String accept) {
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(url).openConnection();
      // Timeouts are in milliseconds: 15 s to connect, 30 s between reads.
      c.setConnectTimeout(15000);
      c.setReadTimeout(30000);
      c.setRequestProperty("User-Agent", "ReSettlered2");
      c.setRequestProperty("Accept", accept);
      int status = c.getResponseCode();
      // Integer division keeps only the status class, so 200 and 204 pass while 404 gives 4 and
      // returns an error.
      if (status / 100 != 2) {
        return "HTTP " + status + " " + c.getResponseMessage();
      }
      try (InputStream in = c.getInputStream();
           OutputStream out = new FileOutputStream(destPath)) {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) {
          out.write(buf, 0, n);
        }
      }
      return null;
    } catch (Exception e) {
      Log.w(TAG, "cannot fetch " + url, e);
      // Any exception, including a bad URL or a write failure, is turned into its text rather than
      // thrown to the caller.
      return e.toString();
    } finally {
      // Disconnecting in finally releases the connection on the success, error-status and
      // exception paths alike.
      if (c != null) {
        c.disconnect();
      }
    }
  }
}

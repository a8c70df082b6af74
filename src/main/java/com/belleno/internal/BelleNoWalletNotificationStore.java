/*
 * Keeps a small, capped JSON array of event objects in one file under the app's no-backup
 * directory, so it survives restarts but is left out of automatic backups. Every public method is
 * static synchronized on the class and goes through read and write. As a result, read-modify-write
 * sequences such as add or drain never interleave with another call in the same process.
 */
package com.belleno.internal;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class BelleNoWalletNotificationStore {
  private static final String FILE_NAME = "belleno_wallet_notifications_v1.json";
  /**
   * Upper bound on stored events, counting the newly added one.
   */
  private static final int MAX_EVENTS = 20;

  private BelleNoWalletNotificationStore() {
  }

  /**
   * Rewrites the whole file on each call: the stored array is filtered by key, trimmed, and the
   * new event is appended last, so order is insertion order with the newest at the end. Events
   * whose eventKey is missing or empty never replace anything, so duplicates of those are kept.
   */
  static synchronized void add(Context context, JSONObject event) throws Exception {
    JSONArray current = read(context);
    JSONArray next = new JSONArray();
    String eventKey = event.optString("eventKey", "");

    // Drop any stored event with the same non-empty key so the new one replaces it.
    for (int index = 0; index < current.length(); index += 1) {
      JSONObject existing = current.optJSONObject(index);
      if (existing == null) continue;

      String existingKey = existing.optString("eventKey", "");
      if (eventKey.isEmpty() || !eventKey.equals(existingKey)) {
        next.put(existing);
      }
    }

    // Keep only the newest events, leaving room for the one being added.
    JSONArray trimmed = new JSONArray();
    // With 25 surviving events, start is 25 - 19 = 6, so indices 6 to 24 (19 events) are kept and
    // the append below brings the total to 20.
    int start = Math.max(0, next.length() - (MAX_EVENTS - 1));
    for (int index = start; index < next.length(); index += 1) {
      JSONObject existing = next.optJSONObject(index);
      if (existing != null) trimmed.put(existing);
    }

    trimmed.put(event);
    write(context, trimmed);
  }

  static synchronized JSONArray peek(Context context) throws Exception {
    return read(context);
  }

  /**
   * Read and empty-write happen under the same class lock, so no add can slip in between and be
   * wiped without being returned.
   */
  static synchronized JSONArray drain(Context context) throws Exception {
    JSONArray current = read(context);
    write(context, new JSONArray());
    return current;
  }

  static synchronized int count(Context context) throws Exception {
    return read(context).length();
  }

  static synchronized void clear(Context context) throws Exception {
    write(context, new JSONArray());
  }

  private static JSONArray read(Context context) throws Exception {
    AtomicFile file = atomicFile(context);
    // A missing file reads as an empty array; text that is not a JSON array makes the JSONArray
    // constructor throw to the caller.
    if (!file.getBaseFile().exists()) return new JSONArray();

    FileInputStream stream = null;
    try {
      stream = file.openRead();
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int read;
      while ((read = stream.read(buffer)) != -1) {
        output.write(buffer, 0, read);
      }
      String raw = new String(output.toByteArray(), StandardCharsets.UTF_8).trim();
      return raw.isEmpty() ? new JSONArray() : new JSONArray(raw);
    } finally {
      if (stream != null) stream.close();
    }
  }

  private static void write(Context context, JSONArray events) throws Exception {
    AtomicFile file = atomicFile(context);
    FileOutputStream stream = null;
    try {
      stream = file.startWrite();
      stream.write(events.toString().getBytes(StandardCharsets.UTF_8));
      stream.flush();
      file.finishWrite(stream);
    } catch (Exception error) {
      // failWrite discards the unfinished write so the previous file contents stay in place, and
      // the error is then rethrown.
      if (stream != null) file.failWrite(stream);
      throw error;
    }
  }

  private static AtomicFile atomicFile(Context context) {
    // The AtomicFile is rebuilt on each call; only the path is shared between calls.
    return new AtomicFile(new File(context.getNoBackupFilesDir(), FILE_NAME));
  }
}

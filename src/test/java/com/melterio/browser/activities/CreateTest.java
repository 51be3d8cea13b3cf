/*
 * Covers making content from the browser: a new folder and the rules for its name, a file picked
 * from another app, a camera photo, and files shared in through SelectFolderActivity before and
 * after sign-in. Documents acts as the other app's content provider: document registers it under a
 * fixed authority and stores text by name, and the app then reads the name and size through query
 * and the bytes through openFile. Answers from outside apps are given with phone.answer or by
 * writing to the camera's output Uri. The results are checked in the portal's drive folder and in
 * the rows the list shows.
 */
package com.melterio.browser.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import device.Phone;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

/** B5 new folder, upload from the device and from the camera; B6 upload shared in from another app. */
public class CreateTest extends BrowserJobs {

  /** Another app's documents, offered under content Uris as a picker or a share does. */
  public static class Documents extends android.content.ContentProvider {
    /**
     * Each document's bytes are keyed by the Uri's last path segment. The map is static, so it
     * outlives each provider setup and each test, and putting a name again replaces the earlier
     * bytes.
     */
    static final java.util.Map<String, byte[]> files = new java.util.HashMap<>();

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public android.database.Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
      // The cursor answers only the two openable columns, in one row, taking both values from the
      // last path segment.
      MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
      cursor.addRow(new Object[] {uri.getLastPathSegment(), (long) files.get(uri.getLastPathSegment()).length});
      return cursor;
    }

    @Override
    public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
      try {
        // The bytes are copied into a new temporary file on each call, because a
        // ParcelFileDescriptor is opened on a real file.
        java.nio.file.Path file = Files.createTempFile("doc", null);
        Files.write(file, files.get(uri.getLastPathSegment()));
        return android.os.ParcelFileDescriptor.open(file.toFile(), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
      } catch (java.io.IOException e) {
        // openFile may only throw FileNotFoundException, so the I/O failure is wrapped in one that
        // keeps its message.
        throw new java.io.FileNotFoundException(e.getMessage());
      }
    }

    @Override
    public String getType(Uri uri) {
      // Every document reports itself as plain text, the same type the share intents set.
      return "text/plain";
    }

    @Override
    public Uri insert(Uri uri, android.content.ContentValues v) {
      // Writes change nothing: insert gives no Uri, and delete and update report zero rows.
      return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] a) {
      return 0;
    }

    @Override
    public int update(Uri uri, android.content.ContentValues v, String s, String[] a) {
      return 0;
    }
  }

  static Uri document(Phone phone, String name, String text) {
    // The provider is set up anew on each call, and its data lives in the static map, so documents
    // made earlier stay readable.
    org.robolectric.Robolectric.setupContentProvider(Documents.class, "device.otherapp.documents");
    Documents.files.put(name, text.getBytes(StandardCharsets.UTF_8));
    // The Uri ends in the name, which is the key that query and openFile look up.
    return Uri.parse("content://device.otherapp.documents/" + name);
  }

  @Test
  public void aNewFolderIsMadeOnThePortalAndOpened() throws Exception {
    Phone phone = signIn();
    phone.click("fileBrowserFloatingButton");
    phone.type("alertTxt", "Plans").tap("OK");
    // The app opens the folder it has just made, so the title changes to the folder's name.
    await(phone, () -> "Plans".equals(title(phone)));
    assertTrue(Files.isDirectory(drive().resolve("Plans")));
    phone.back();
    await(phone, () -> rows(phone).contains("Plans"));
  }

  @Test
  public void aFolderNameMustNotBeEmptyNorHoldReservedCharacters() throws Exception {
    Phone phone = signIn();
    phone.click("fileBrowserFloatingButton");
    androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) phone.dialogs().get(0);
    // A name made only of spaces counts as empty: OK stays disabled and the empty-name message
    // shows.
    phone.type("alertTxt", "  ");
    assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    phone.text("The name cannot be empty");
    // A colon also keeps OK disabled, and the plain name after it enables it again.
    phone.type("alertTxt", "a:b");
    assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    phone.type("alertTxt", "ab");
    assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
  }

  @Test
  public void aPickedFileIsUploadedAndTheFolderShowsIt() throws Exception {
    put("Docs/a.txt", "a");
    Phone phone = signIn();
    open(phone, "Docs");
    phone.click("fileBrowserFloatingButton").click("uploadFile");
    // The picker request goes out as GET_CONTENT, and answer returns the document's Uri as the
    // picked file.
    assertEquals(Intent.ACTION_GET_CONTENT, phone.external.get(0).intent.getAction());
    phone.answer(Activity.RESULT_OK, new Intent().setData(document(phone, "notes.txt", "hello")));
    await(phone, () -> rows(phone).contains("notes.txt"));
    assertEquals("hello", Files.readString(drive().resolve("Docs/notes.txt")));
  }

  @Test
  public void aPhotoFromTheCameraIsUploadedIntoTheFolder() throws Exception {
    put("Docs/a.txt", "a");
    Phone phone = signIn();
    open(phone, "Docs");
    phone.click("fileBrowserFloatingButton").click("uploadPicture");
    Intent camera = phone.external.get(0).intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    // The app passes the camera an output Uri, and writing bytes to it without answering the
    // request is enough here for the upload to follow.
    Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    try (OutputStream out = phone.app.getContentResolver().openOutputStream(output, "w")) {
      out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
    }
    await(phone, () -> rows(phone).size() == 2);
    try (java.util.stream.Stream<java.nio.file.Path> files = Files.list(drive().resolve("Docs"))) {
      // Only the extension of the uploaded file's name is checked, because the app chooses the
      // name itself.
      assertEquals(1, files.filter(p -> p.toString().endsWith(".jpg")).count());
    }
  }

  @Test
  public void filesSharedBeforeSigningInAskToSignIn() throws Exception {
    Phone phone = Phone.start();
    // ACTION_SEND_MULTIPLE carries its Uris as a list under EXTRA_STREAM, even when there is only
    // one.
    ArrayList<Uri> streams = new ArrayList<>(Arrays.asList(document(phone, "one.txt", "1")));
    // The activity is started from the application context rather than from an activity, which
    // needs FLAG_ACTIVITY_NEW_TASK.
    phone.app.startActivity(new Intent(Intent.ACTION_SEND_MULTIPLE).setClass(phone.app, SelectFolderActivity.class)
        .setType("text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    phone.settle();
    phone.text("Please log in to continue.");
    phone.tap("OK");
    // Once the prompt is dismissed, the share screen is no longer the current one.
    assertFalse(phone.current() instanceof SelectFolderActivity);
  }

  @Test
  public void filesSharedFromAnotherAppLandInTheChosenFolder() throws Exception {
    put("Docs/a.txt", "a");
    Phone phone = signIn();
    ArrayList<Uri> streams = new ArrayList<>(Arrays.asList(document(phone, "one.txt", "1"), document(phone, "two.txt", "22")));
    phone.app.startActivity(new Intent(Intent.ACTION_SEND_MULTIPLE).setClass(phone.app, SelectFolderActivity.class)
        .setType("text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    phone.settle();
    // into waits until executeBtn is enabled inside Docs, and only then is the button pressed.
    into(phone, "Docs").click("executeBtn");
    // The test waits for two.txt, then checks the content of both files.
    await(phone, () -> Files.exists(drive().resolve("Docs/two.txt")));
    assertEquals("1", Files.readString(drive().resolve("Docs/one.txt")));
    assertEquals("22", Files.readString(drive().resolve("Docs/two.txt")));
  }
}

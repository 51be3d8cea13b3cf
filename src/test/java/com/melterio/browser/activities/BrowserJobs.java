package com.melterio.browser.activities;

import android.view.View;
import app.filelist.FileListFragment;
import app.ui.FileRowItem;
import device.Phone;
import it.fastcloud.drive.PhoneTest;
import java.util.ArrayList;
import java.util.List;
import portal.Portal;

/** What the browser's job tests share: the rows the list shows, and a long press. */
public abstract class BrowserJobs extends PhoneTest {

  /** Signs in as PhoneTest does, waiting for each screen as a user does on a busy phone. */
  @Override
  protected Phone signIn() {
    Phone phone = Phone.start();
    phone.type("serverAddressTxt", host).click("nextBtn");
    await(phone, () -> shows(phone, "Trust and continue"));
    phone.tap("Trust and continue");
    await(phone, () -> shows(phone, "Forgot password?"));
    phone.type("usernameTxt", EMAIL).type("passwordTxt", PASSWORD).click("nextBtn");
    await(phone, () -> phone.current() instanceof FileBrowserActivity && list(phone).adapter.rows.length > 0);
    return phone;
  }

  /** Waits until a view shows this text, as a user waits for an answer, and fails when none does. */
  protected static void see(Phone phone, String text) {
    await(phone, () -> shows(phone, text));
    phone.text(text);
  }

  /** True when a view shows this text now. */
  protected static boolean shows(Phone phone, String text) {
    try {
      return phone.text(text) != null;
    } catch (IllegalStateException e) {
      return false;
    }
  }

  /** Restarts the portal on its data folder, with these users (users.txt lines) and shares (shares.properties lines). */
  protected void restart(String users, String shares) throws Exception {
    portal.stop();
    java.nio.file.Files.writeString(data.resolve("users.txt"), users);
    java.nio.file.Files.writeString(data.resolve("meta").resolve("shares.properties"), shares);
    portal = Portal.startLocal(data);
    host = "127.0.0.1:" + portal.port();
  }

  /** Opens the drawer with the toolbar's button and taps one of its entries (null: none). */
  protected static void drawer(Phone phone, String idName) {
    android.view.ViewGroup toolbar = (android.view.ViewGroup) phone.view("toolBar");
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
        toolbar.getChildAt(i).performClick();
      }
    }
    frames(phone);
    if (idName != null) {
      phone.click(idName);
      frames(phone);
    }
  }

  /** Draws the screen for a second, as a phone does while the drawer slides. */
  private static void frames(Phone phone) {
    android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(320, 480, android.graphics.Bitmap.Config.ARGB_8888);
    for (int i = 0; i < 20; i++) {
      phone.current().getWindow().getDecorView().draw(new android.graphics.Canvas(bitmap));
      phone.waitFor(50);
    }
    phone.settle();
  }

  /** Taps a folder of the list and waits until its page has loaded. */
  protected static Phone open(Phone phone, String name) {
    phone.tap(name);
    await(phone, () -> name.equals(title(phone)) && !list(phone).loading);
    return phone;
  }

  /** Taps a folder of the destination picker and waits until it may be chosen. */
  protected static Phone into(Phone phone, String name) {
    phone.tap(name);
    await(phone, () -> phone.view("executeBtn").isEnabled());
    return phone;
  }

  /** The toolbar's title. */
  protected static String title(Phone phone) {
    return String.valueOf(((FileBrowserActivity) phone.current()).getSupportActionBar().getTitle());
  }

  /** The list of the page on screen. */
  protected static FileListFragment list(Phone phone) {
    return ((FileBrowserActivity) phone.current()).getFileList();
  }

  /** The names of the rows the list holds, titles included, in their order. */
  protected static List<String> rows(Phone phone) {
    List<String> names = new ArrayList<>();
    for (FileRowItem row : list(phone).adapter.rows) {
      names.add(row.entry != null ? row.entry.name : row.title);
    }
    return names;
  }

  /** Lets time pass until this holds, as a user waits for a list to fill (at most 30 s). */
  protected static void await(Phone phone, java.util.function.BooleanSupplier done) {
    long giveUp = System.currentTimeMillis() + 30_000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < giveUp) {
      phone.waitFor(100);
    }
    if (!done.getAsBoolean()) {
      throw new AssertionError("waited 30 s in vain on screen:\n" + phone.describe());
    }
    phone.settle();
  }

  /** Taps a view that has no click listener of its own, such as a radio button. */
  protected static void check(Phone phone, String idName) {
    phone.view(idName).performClick();
    phone.settle();
  }

  /** Picks an entry of the toolbar's menu, which must be offered (shown and enabled) as a user sees it. */
  protected static Phone pick(Phone phone, String idName) {
    int id = phone.app.getResources().getIdentifier(idName, "id", phone.app.getPackageName());
    android.view.MenuItem item = ((androidx.appcompat.widget.Toolbar) phone.view("toolBar")).getMenu().findItem(id);
    if (item == null || !item.isVisible() || !item.isEnabled()) {
      throw new IllegalStateException("the menu offers no " + idName + ":\n" + phone.describe());
    }
    return phone.menu(idName);
  }

  /** Presses and holds the row showing this text. */
  protected static void hold(Phone phone, String text) {
    View view = phone.text(text);
    while (!view.isLongClickable()) {
      view = (View) view.getParent();
    }
    view.performLongClick();
    phone.settle();
  }
}

package com.melterio.collaboration;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import device.Phone;
import it.fastcloud.drive.PhoneTest;
import it.fastcloud.drive.R;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;
import java.util.function.Predicate;
import org.junit.Before;
import portal.Portal;

/** Sharing jobs: a second user, the portal's share and link data, and the file action menu of a row. */
public abstract class SharingBase extends PhoneTest {

  protected static final String ERIN = "erin@example.com";

  @Before
  public void addErin() throws Exception {
    portal.addUser(ERIN + ":erin-pass:Erin:Example");
  }

  /** Writes files into the portal's data folder (name, text, ...; e.g. meta/shares.properties) and restarts it on them. */
  protected void seed(String... files) throws Exception {
    portal.stop();
    for (int i = 0; i < files.length; i += 2) {
      Files.writeString(data.resolve(files[i]), files[i + 1]);
    }
    portal = Portal.startLocal(data);
    portal.addUser(EMAIL + ":" + PASSWORD + ":Dana:Demo");
    addErin();
    host = "127.0.0.1:" + portal.port();
  }

  /** One of the portal's meta files (shares, options, links). */
  protected Properties meta(String name) throws Exception {
    Properties properties = new Properties();
    Path file = data.resolve("meta").resolve(name + ".properties");
    if (Files.exists(file)) {
      try (InputStream in = Files.newInputStream(file)) {
        properties.load(in);
      }
    }
    return properties;
  }

  /** Opens the file action menu of the browser row showing this name and taps the entry with this id. */
  protected static Phone open(Phone phone, String name, String action) {
    View row = phone.text(name);
    while (row.findViewById(R.id.fileBrowserRowInfo) == null) {
      row = (View) row.getParent();
    }
    row.findViewById(R.id.fileBrowserRowInfo).performClick();
    phone.settle();
    return phone.click(action);
  }

  /** Picks the spinner entry showing this text, as a user does in its drop-down. */
  protected static void pick(Phone phone, String spinnerId, String text) {
    Spinner spinner = (Spinner) phone.view(spinnerId);
    for (int i = 0; i < spinner.getCount(); i++) {
      View row = spinner.getAdapter().getView(i, null, spinner);
      if (text.equals(((TextView) row).getText().toString())) {
        // the two-argument form: Robolectric's one-argument form reports the pick twice
        spinner.setSelection(i, false);
        phone.settle();
        return;
      }
    }
    throw new IllegalStateException("no " + text + " in " + spinnerId);
  }

  /** The day this many days from today, in this pattern (the app's "yyyy-MM-dd" or "d MMM yyyy"). */
  protected static String inDays(int days, String pattern) {
    Calendar day = Calendar.getInstance();
    day.add(Calendar.DATE, days);
    return new SimpleDateFormat(pattern, Locale.getDefault()).format(day.getTime());
  }

  /** Fails when a view shows this text. */
  protected static void assertNotShown(Phone phone, String text) {
    try {
      phone.text(text);
    } catch (IllegalStateException expected) {
      return;
    }
    throw new AssertionError("\"" + text + "\" is still shown:\n" + phone.describe());
  }

  /** Taps the row of this list that shows this text. */
  protected static Phone tapIn(Phone phone, String listId, String text) {
    View row = find(phone.view(listId), v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    while (!row.isClickable()) {
      row = (View) row.getParent();
    }
    row.performClick();
    phone.settle();
    return phone;
  }

  /** Picks an options menu entry that shows a dialog (the activity reports such entries as not handled). */
  protected static Phone menuWithDialog(Phone phone, int id) {
    shadowOf(phone.current()).clickMenuItem(id);
    phone.settle();
    return phone;
  }

  /** The date picker of the dialog on screen. */
  protected static DatePicker datePicker(Phone phone) {
    return (DatePicker) find(phone.dialogs().get(phone.dialogs().size() - 1).getWindow().getDecorView(),
        v -> v instanceof DatePicker);
  }

  private static View find(View view, Predicate<View> match) {
    if (match.test(view)) {
      return view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), match);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}

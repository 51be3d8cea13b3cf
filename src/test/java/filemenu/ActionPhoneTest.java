package filemenu;

import android.view.View;
import device.Phone;
import it.fastcloud.drive.PhoneTest;
import it.fastcloud.drive.R;
import java.util.function.BooleanSupplier;

/** Job tests of the file actions: the portal and the app answer at their own pace, so steps wait for what they need. */
public abstract class ActionPhoneTest extends PhoneTest {

  /** Lets time pass until done holds (at most about a minute: the first test of a run starts slowly); true when it does. */
  protected static boolean until(Phone phone, BooleanSupplier done) {
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      phone.waitFor(200);
    }
    return done.getAsBoolean();
  }

  protected static boolean shows(Phone phone, String text) {
    return phone.shows(text);
  }

  /** Lets time pass until this text shows; fails when it does not. */
  protected static Phone await(Phone phone, String text) {
    until(phone, () -> shows(phone, text));
    phone.text(text);
    return phone;
  }

  /** Taps the "more" button of the listed row with this name, which opens the file action menu. */
  public static Phone more(Phone phone, String name) {
    View row = await(phone, name).text(name);
    while (row.findViewById(R.id.fileBrowserRowInfo) == null) {
      row = (View) row.getParent();
    }
    row.findViewById(R.id.fileBrowserRowInfo).performClick();
    phone.settle();
    return phone;
  }

  /** Copies or moves (label) the listed item into the top-level folder named dest, through the select-folder screen. */
  protected static Phone transfer(Phone phone, String name, String label, String dest) {
    more(phone, name).tap(label);
    await(phone, dest).tap(dest);
    until(phone, () -> phone.view("executeBtn").isEnabled());
    return phone.click("executeBtn");
  }
}

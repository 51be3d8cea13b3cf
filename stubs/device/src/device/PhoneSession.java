/*
 * Device stand-in (not part of the app): one session on the phone, run by PhoneMain. Robolectric creates the
 * application from the manifest; the phone starts the launcher, then plays the steps in the "phone.steps" property:
 *   type ID TEXT    types TEXT into the view R.id.ID         click ID     taps the view R.id.ID
 *   tap TEXT        taps the view showing TEXT (a button, a dialog button, a row)
 *   menu ID         picks the options-menu entry R.id.ID    back         presses Back
 *   wait MS         lets MS milliseconds pass               show         prints the screen
 *   shot FILE       saves a screenshot                      home, launch leave the app, start it again
 *   drawer          swipes the navigation drawer open       network off|on  turns the phone's network off or on
 *   battery PERCENT sets the battery's charge               job ID       runs the scheduled job ID as the system does
 *   read            prints what the other app reads from the file it was asked to open
 *   write TEXT      the other app saves TEXT to that file
 *   background, foreground  the user leaves the app for another one, and comes back to it
 *   swipe ID left|right     swipes the view R.id.ID (e.g. the preview's pages)
 *   pull ID         pulls the list R.id.ID down to refresh it (refreshLayout)
 * At the end it prints the screen and saves a screenshot to "phone.shot".
 */
package device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class PhoneSession {

  @Test
  public void run() throws Exception {
    Phone phone = Phone.start();
    for (String step : System.getProperty("phone.steps", "").split(";")) {
      String[] words = step.trim().split("\\s+", 3);
      if (words[0].isEmpty()) {
        continue;
      }
      System.out.println("> " + step.trim());
      String rest = step.trim().substring(words[0].length()).trim();
      switch (words[0]) {
        case "type": phone.type(words[1], words.length > 2 ? words[2] : ""); break;
        case "click": phone.click(rest); break;
        case "tap": phone.tap(rest); break;
        case "menu": phone.menu(rest); break;
        case "back": phone.back(); break;
        case "wait": phone.waitFor(Long.parseLong(rest)); break;
        case "show": System.out.print(phone.describe()); break;
        case "shot": phone.screenshot(rest); break;
        case "home": phone.home(); break;
        case "launch": phone.launch(); break;
        case "drawer": phone.drawer(); break;
        case "network": phone.network(rest.equals("on")); break;
        case "battery": phone.battery(Integer.parseInt(rest)); break;
        case "job": System.out.println("job done: " + phone.runJob(Integer.parseInt(rest))); break;
        case "read": System.out.println("the other app reads: " + phone.otherAppReads()); break;
        case "write": phone.otherAppWrites(rest); break;
        case "background": phone.background(); break;
        case "foreground": phone.foreground(); break;
        case "pull": phone.pull(words[1]); break;
        case "swipe": phone.swipe(words[1], words.length > 2 && words[2].equals("left")); break;
        default: throw new IllegalArgumentException("unknown step: " + step);
      }
    }
    System.out.print(phone.describe());
    phone.screenshot(System.getProperty("phone.shot", "screen.png"));
    System.out.println("screenshot: " + System.getProperty("phone.shot", "screen.png"));
  }
}

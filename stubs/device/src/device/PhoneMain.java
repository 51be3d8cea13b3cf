/*
 * Device stand-in (not part of the app): starts the app as a phone does, for a try by hand. It starts the stand-in
 * portal on a free loopback port (data folder and users from the arguments), then runs the app under Robolectric
 * from its launcher (PhoneSession), plays the user's steps, prints the screen's view tree and saves a screenshot.
 *
 * Arguments: [--data FOLDER] [--user email:password:first:last] [--shot FILE.png] [STEPS]
 * STEPS are separated by ';' (see PhoneSession); "{portal}" in a step stands for the portal's host:port.
 */
package device;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import portal.Portal;

public final class PhoneMain {

  public static void main(String[] args) throws Exception {
    Path data = null;
    String shot = "screen.png";
    StringBuilder steps = new StringBuilder();
    java.util.List<String> users = new java.util.ArrayList<>();
    for (int i = 0; i < args.length; i++) {
      switch (args[i]) {
        case "--data": data = Paths.get(args[++i]); break;
        case "--user": users.add(args[++i]); break;
        case "--shot": shot = args[++i]; break;
        default: steps.append(args[i]).append(' ');
      }
    }
    if (data == null) {
      data = Files.createTempDirectory("portal");
    }
    Files.createDirectories(data);
    Portal portal = Portal.startLocal(data);
    for (String user : users) {
      portal.addUser(user);
    }
    String host = "127.0.0.1:" + portal.port();
    System.out.println("stand-in portal: https://" + host + " (data " + data + ")");
    System.setProperty("phone.steps", steps.toString().replace("{portal}", host));
    System.setProperty("phone.shot", shot);
    Result result = JUnitCore.runClasses(PhoneSession.class);
    for (Failure failure : result.getFailures()) {
      System.out.println(failure.getTrace());
    }
    portal.stop();
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}

/*
 * Device stand-in (not part of the app): the part of a phone that Robolectric leaves to the test, so that the app runs
 * as a user runs it. It starts the launcher activity from the manifest (the application is already created by
 * Robolectric from the manifest), keeps the back stack (starts the activities the app starts, hands results back to
 * the one that asked, resumes the one below when the top one finishes, clears it for a new task), tells the app
 * when its screens are hidden (onTrimMemory), runs the services the app starts (and ends those that stop themselves),
 * runs a scheduled job when asked, turns the network off and on, sets the battery's charge, lets the user type into,
 * tap and swipe views or tap dialog buttons, and stands in for the other apps the phone has: intents for them are kept
 * in `external`, a picker or camera answer is handed back with answer(), and the viewer reads and saves the file it
 * was asked to open.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public final class Phone {

  /** One screen on the back stack, with what the activity below asked for when it started it. */
  private static final class Screen {
    final ActivityController<? extends Activity> controller;
    final Screen caller;
    final int requestCode;

    Screen(ActivityController<? extends Activity> controller, Screen caller, int requestCode) {
      this.controller = controller;
      this.caller = caller;
      this.requestCode = requestCode;
    }
  }

  /** An intent for another app, and the activity waiting for its answer (requestCode -1 when none waits). */
  public static final class External {
    public final Intent intent;
    final Screen caller;
    final int requestCode;

    External(Intent intent, Screen caller, int requestCode) {
      this.intent = intent;
      this.caller = caller;
      this.requestCode = requestCode;
    }
  }

  public final Application app = RuntimeEnvironment.getApplication();
  public final List<External> external = new ArrayList<>();
  private final Deque<Screen> stack = new ArrayDeque<>();
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private static Phone started;

  /** Starts the app from its launcher entry, as the home screen does. */
  public static Phone start() {
    // The screens a phone of an earlier test left open end with it; AppCompat would still hand them a new theme.
    if (started != null) {
      started.closeAll();
    }
    Phone phone = started = new Phone();
    phone.installOtherApps();
    phone.launch();
    return phone;
  }

  /** Taps the app's icon on the home screen. */
  public Phone launch() {
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    open(launch, null, -1);
    settle();
    return this;
  }

  /** Leaves the app: its screens are closed, the process (and the application object) stays. */
  public Phone home() {
    closeAll();
    app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
    settle();
    return this;
  }

  private void closeAll() {
    while (!stack.isEmpty()) {
      ActivityController<? extends Activity> top = stack.pop().controller;
      if (!top.get().isDestroyed()) {
        top.pause().stop().destroy();
      }
    }
  }

  /** Home with the app's task kept in the recent apps: the top screen stops, and the app's UI is hidden. */
  public Phone background() {
    stack.peek().controller.pause().stop();
    app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
    settle();
    return this;
  }

  /** Back to the app from the recent apps: its top screen starts again. */
  public Phone foreground() {
    stack.peek().controller.restart().resume();
    settle();
    return this;
  }

  /** The phone's other apps: a viewer, a share target, a camera, a file picker, a recogniser and an app chooser. */
  private void installOtherApps() {
    String[][] filters = {
        {Intent.ACTION_VIEW, "*/*"}, {Intent.ACTION_SEND, "*/*"}, {Intent.ACTION_SEND_MULTIPLE, "*/*"},
        {Intent.ACTION_GET_CONTENT, "*/*"}, {"android.media.action.IMAGE_CAPTURE", null},
        {"android.speech.action.RECOGNIZE_SPEECH", null}, {Intent.ACTION_PICK_ACTIVITY, null},
        {Intent.ACTION_CHOOSER, null}};
    ComponentName other = new ComponentName("device.otherapp", "device.otherapp.Main");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
    for (String[] f : filters) {
      IntentFilter filter = new IntentFilter(f[0]);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      if (f[1] != null) {
        try {
          filter.addDataType(f[1]);
        } catch (IntentFilter.MalformedMimeTypeException e) {
          throw new IllegalStateException(e);
        }
      }
      shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, filter);
    }
    // A device finds the type of a content URI through its provider before it matches the filters (Robolectric
    // does not), so the viewer also takes content URIs that come without a type.
    IntentFilter content = new IntentFilter(Intent.ACTION_VIEW);
    content.addCategory(Intent.CATEGORY_DEFAULT);
    content.addDataScheme("content");
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, content);
  }

  public Activity current() {
    return stack.isEmpty() ? null : stack.peek().controller.get();
  }

  @SuppressWarnings("unchecked")
  private void open(Intent intent, Screen caller, int requestCode) {
    Class<? extends Activity> type;
    try {
      type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
      closeAll();
    }
    Screen below = stack.peek();
    if (below != null) {
      below.controller.pause();
    }
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
    stack.push(new Screen(controller, caller, requestCode));
    controller.setup();
    if (below != null && !below.controller.get().isFinishing()) {
      below.controller.stop();
    }
  }

  private boolean isOwn(Intent intent) {
    if (intent.getComponent() == null) {
      ComponentName resolved = intent.resolveActivity(app.getPackageManager());
      if (resolved != null && app.getPackageName().equals(resolved.getPackageName())) {
        intent.setComponent(resolved);
      }
    }
    return intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName());
  }

  /** Starts what the app asked the system to start, and closes what it finished. True when something changed. */
  private boolean dispatch() {
    boolean changed = false;
    ShadowActivity.IntentForResult forResult;
    Intent started;
    while ((started = shadowOf(app).getNextStartedActivity()) != null) {
      int requestCode = -1;
      Screen caller = stack.peek();
      Activity top = current();
      if (top != null && (forResult = shadowOf(top).peekNextStartedActivityForResult()) != null
          && forResult.intent == started) {
        shadowOf(top).getNextStartedActivityForResult();
        requestCode = forResult.requestCode;
      }
      if (isOwn(started)) {
        open(started, caller, requestCode);
      } else {
        external.add(new External(started, caller, requestCode));
      }
      changed = true;
    }
    Intent service;
    while ((service = shadowOf(app).getNextStartedService()) != null) {
      startService(service);
      changed = true;
    }
    for (Iterator<Screen> it = stack.iterator(); it.hasNext(); ) {
      Screen screen = it.next();
      Activity activity = screen.controller.get();
      if (activity.isFinishing() || activity.isDestroyed()) {
        boolean wasTop = screen == stack.peek();
        it.remove();
        if (screen.caller != null && screen.requestCode >= 0 && stack.contains(screen.caller)) {
          ShadowActivity result = shadowOf(activity);
          shadowOf(screen.caller.controller.get()).internalCallDispatchActivityResult(
              null, screen.requestCode, result.getResultCode(), result.getResultIntent());
        }
        if (!activity.isDestroyed()) {
          screen.controller.pause().stop().destroy();
        }
        if (wasTop && !stack.isEmpty()) {
          // restart() starts the activity as well (onRestart, then onStart).
          stack.peek().controller.restart().resume();
        }
        changed = true;
        break;
      }
    }
    for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
      ServiceController<? extends Service> controller = it.next();
      if (shadowOf(controller.get()).isStoppedBySelf()) {
        it.remove();
        controller.destroy();
        changed = true;
      }
    }
    return changed;
  }

  /** The app's service of this type while it runs (started and not yet stopped), else null. */
  public <T extends Service> T service(Class<T> type) {
    ServiceController<? extends Service> controller = services.get(type.getName());
    return controller == null ? null : type.cast(controller.get());
  }

  /**
   * Runs the app's scheduled job with this id as the system does when its time and constraints come: its
   * JobService is created and started, and the phone runs until the job is done (at most 30 s). True when it is
   * done: it said so at once or called jobFinished.
   */
  public boolean runJob(int id) {
    JobInfo job = shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(id);
    if (job == null) {
      throw new IllegalStateException("no job " + id + " is scheduled");
    }
    JobService service;
    try {
      service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class))
          .create().get();
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
    // The parameters are the system's handle of the run; the app only hands them back to jobFinished.
    boolean working = service.onStartJob(null);
    long giveUp = System.currentTimeMillis() + 30_000;
    while (working && !shadowOf(service).getIsJobFinished() && System.currentTimeMillis() < giveUp) {
      step();
    }
    settle();
    return !working || shadowOf(service).getIsJobFinished();
  }

  /** Turns the phone's network off or on; the app hears of it through its network callbacks, as on a device. */
  public Phone network(boolean on) {
    ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
    Network network = manager.getAllNetworks()[0];
    shadowOf(manager).setDefaultNetworkActive(on);
    for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(manager).getNetworkCallbacks())) {
      if (on) {
        callback.onAvailable(network);
      } else {
        callback.onLost(network);
      }
    }
    settle();
    return this;
  }

  /** The user swipes the screen's navigation drawer open from the left edge. */
  public Phone drawer() {
    View root = current().getWindow().getDecorView();
    View drawer = find(root, v -> v instanceof DrawerLayout, 0);
    if (drawer == null) {
      throw new IllegalStateException("no drawer on screen:\n" + describe());
    }
    ((DrawerLayout) drawer).openDrawer(Gravity.START, false);
    settle();
    return this;
  }

  /** Sets the battery's charge in percent, as the phone reports it. */
  public Phone battery(int percent) {
    shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, percent);
    return this;
  }

  @SuppressWarnings("unchecked")
  private void startService(Intent intent) {
    String name = intent.getComponent().getClassName();
    ServiceController<? extends Service> controller = services.get(name);
    if (controller == null) {
      try {
        controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
      services.put(name, controller);
    }
    controller.withIntent(intent).startCommand(0, services.size());
  }

  /** Lets time pass on the main thread and the app's worker threads for about this long. */
  public void waitFor(long millis) {
    long end = System.currentTimeMillis() + millis;
    do {
      step();
    } while (System.currentTimeMillis() < end);
  }

  /** Lets time pass until nothing has changed and the app's workers are idle for half a second (at most 30 s). */
  public void settle() {
    long quietSince = System.currentTimeMillis();
    long giveUp = quietSince + 30_000;
    while (System.currentTimeMillis() - quietSince < 500 && System.currentTimeMillis() < giveUp) {
      if (step()) {
        quietSince = System.currentTimeMillis();
      }
    }
  }

  private boolean step() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
    boolean changed = dispatch() | working();
    shadowOf(Looper.getMainLooper()).idle();
    try {
      Thread.sleep(25);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return changed;
  }

  /** True while one of the app's worker threads (the executors' "pool-" threads) runs or waits on the network. */
  private static boolean working() {
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().startsWith("pool-") && thread.getState() == Thread.State.RUNNABLE) {
        return true;
      }
    }
    return false;
  }

  /** The dialogs on screen, the newest last. */
  public List<Dialog> dialogs() {
    List<Dialog> shown = new ArrayList<>();
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog.isShowing()) {
        shown.add(dialog);
      }
    }
    return shown;
  }

  /** The windows a user sees, bottom first: the top activity, then its dialogs. */
  public List<View> windows() {
    List<View> roots = new ArrayList<>();
    if (current() != null) {
      roots.add(current().getWindow().getDecorView());
    }
    for (Dialog dialog : dialogs()) {
      roots.add(dialog.getWindow().getDecorView());
    }
    return roots;
  }

  /**
   * The shown view with this id name (R.id.<name>), topmost window first. As a user looks at the screen until what
   * they wait for shows, it lets time pass (up to 30 s) while the view is not there yet.
   */
  public View view(String idName) {
    int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
    if (id == 0) {
      id = app.getResources().getIdentifier(idName, "id", "android");
    }
    final int wanted = id;
    return await(() -> {
      List<View> roots = windows();
      for (int i = roots.size() - 1; i >= 0; i--) {
        View byId = find(roots.get(i), v -> v.getId() == wanted && v.isShown(), 0);
        if (byId != null) {
          return byId;
        }
      }
      return null;
    }, "no view " + idName);
  }

  /** The shown view whose text is this, topmost window first; waits for it as view() does. */
  public View text(String text) {
    return await(() -> {
      List<View> roots = windows();
      for (int i = roots.size() - 1; i >= 0; i--) {
        View found = find(roots.get(i), v -> v instanceof TextView && v.isShown()
            && text.equalsIgnoreCase(((TextView) v).getText().toString()), 0);
        if (found != null) {
          return found;
        }
      }
      return null;
    }, "no text \"" + text + "\"");
  }

  /** The screen on top once it is one of this type; waits for it as view() does. */
  public <T extends Activity> T screen(Class<T> type) {
    long giveUp = System.currentTimeMillis() + 30_000;
    while (!type.isInstance(current()) && System.currentTimeMillis() < giveUp) {
      step();
    }
    if (!type.isInstance(current())) {
      throw new IllegalStateException("no " + type.getSimpleName() + " on screen:\n" + describe());
    }
    settle();
    return type.cast(current());
  }

  /** True when a view shows this text now (it does not wait). */
  public boolean shows(String text) {
    for (View root : windows()) {
      if (find(root, v -> v instanceof TextView && v.isShown()
          && text.equalsIgnoreCase(((TextView) v).getText().toString()), 0) != null) {
        return true;
      }
    }
    return false;
  }

  private interface Lookup {
    View get();
  }

  private View await(Lookup lookup, String missing) {
    long giveUp = System.currentTimeMillis() + 30_000;
    View found;
    while ((found = lookup.get()) == null && System.currentTimeMillis() < giveUp) {
      step();
    }
    if (found == null) {
      throw new IllegalStateException(missing + " on screen:\n" + describe());
    }
    return found;
  }

  private interface Match {
    boolean test(View view);
  }

  private static View find(View view, Match match, int depth) {
    if (match.test(view)) {
      return view;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        View found = find(group.getChildAt(i), match, depth + 1);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  public Phone type(String idName, String text) {
    ((TextView) view(idName)).setText(text);
    settle();
    return this;
  }

  public Phone click(String idName) {
    View view = view(idName);
    if (!press(view)) {
      throw new IllegalStateException(idName + " does nothing when tapped");
    }
    settle();
    return this;
  }

  /** A tap does something when a listener takes it or it checks or unchecks the view (a radio button, a switch). */
  private static boolean press(View view) {
    boolean checked = view instanceof Checkable && ((Checkable) view).isChecked();
    return view.performClick() || (view instanceof Checkable && ((Checkable) view).isChecked() != checked);
  }

  /** Taps the view showing this text (a button, a dialog button, a list entry). */
  public Phone tap(String text) {
    View view = text(text);
    while (view != null && !view.isClickable()) {
      view = view.getParent() instanceof View ? (View) view.getParent() : null;
    }
    if (view == null || !press(view)) {
      throw new IllegalStateException("\"" + text + "\" does nothing when tapped");
    }
    settle();
    return this;
  }

  /** Swipes a finger across the view with this id: toward the left (the next page) or toward the right. */
  public Phone swipe(String idName, boolean toLeft) {
    View view = view(idName);
    float y = view.getHeight() / 2f;
    drag(view, view.getWidth() * (toLeft ? 0.9f : 0.1f), y, view.getWidth() * (toLeft ? 0.1f : 0.9f), y);
    return this;
  }

  /** A finger goes down on the view at one point, moves to the other in ten steps, and lifts there. */
  private void drag(View view, float fromX, float fromY, float toX, float toY) {
    long down = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
    for (int i = 1; i <= 10; i++) {
      view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE,
          fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
    }
    view.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, toX, toY, 0));
    settle();
  }

  /**
   * Pulls the view with this id (a SwipeRefreshLayout) down from its top, as a user does to refresh a list. A device's
   * drawing tells the spinner that its animation ended, which hands on to the refresh; Robolectric runs the animation
   * without drawing, so the phone tells the end.
   */
  public Phone pull(String idName) {
    ViewGroup view = (ViewGroup) view(idName);
    drag(view, 100, 50, 100, 450);
    try {
      java.lang.reflect.Method ended = View.class.getDeclaredMethod("onAnimationEnd");
      ended.setAccessible(true);
      ended.invoke(view.getChildAt(1));
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    settle();
    return this;
  }

  /** Picks an entry of the top activity's options menu. */
  public Phone menu(String idName) {
    int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
    if (!shadowOf(current()).clickMenuItem(id)) {
      throw new IllegalStateException("menu entry " + idName + " does nothing");
    }
    settle();
    return this;
  }

  public Phone back() {
    List<Dialog> shown = dialogs();
    if (!shown.isEmpty()) {
      shown.get(shown.size() - 1).onBackPressed();
    } else {
      current().onBackPressed();
    }
    settle();
    return this;
  }

  /** The other app answers the newest intent that waits for an answer. */
  public Phone answer(int resultCode, Intent data) {
    for (int i = external.size() - 1; i >= 0; i--) {
      External e = external.get(i);
      if (e.requestCode >= 0) {
        external.remove(i);
        shadowOf(e.caller.controller.get()).internalCallDispatchActivityResult(null, e.requestCode, resultCode, data);
        settle();
        return this;
      }
    }
    throw new IllegalStateException("no other app was asked for an answer");
  }

  /** The content URI that another app was asked last to view or edit. */
  private Uri lastContent() {
    for (int i = external.size() - 1; i >= 0; i--) {
      Uri uri = external.get(i).intent.getData();
      if (uri != null && "content".equals(uri.getScheme())) {
        return uri;
      }
    }
    throw new IllegalStateException("no other app was asked to open a file:\n" + describe());
  }

  /** The other app reads the file it was asked last to view or edit; returns its text. */
  public String otherAppReads() throws IOException {
    try (InputStream in = app.getContentResolver().openInputStream(lastContent())) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** The other app saves this text to that file, through the app's provider on a binder thread, as an editor does. */
  public Phone otherAppWrites(String text) throws InterruptedException {
    Uri uri = lastContent();
    IOException[] failed = new IOException[1];
    Thread binder = new Thread(() -> {
      try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
        out.write(text.getBytes(StandardCharsets.UTF_8));
      } catch (IOException e) {
        failed[0] = e;
      }
    });
    binder.start();
    binder.join();
    if (failed[0] != null) {
      throw new IllegalStateException(failed[0]);
    }
    settle();
    return this;
  }

  /** The text of the last toast shown (null when none was), also when the toast has a view of its own. */
  public String toast() {
    android.widget.Toast toast = ShadowToast.getLatestToast();
    if (toast == null || toast.getView() == null) {
      return ShadowToast.getTextOfLatestToast();
    }
    View text = find(toast.getView(), v -> v instanceof TextView, 0);
    return text == null ? null : ((TextView) text).getText().toString();
  }

  /** The screen as text: the activity, its view tree, the dialogs and the last toast. */
  public String describe() {
    StringBuilder out = new StringBuilder();
    out.append("screen: ").append(current() == null ? "none" : current().getClass().getName()).append('\n');
    for (View root : windows()) {
      describe(root, 0, out);
    }
    if (ShadowToast.getLatestToast() != null) {
      out.append("toast: ").append(toast()).append('\n');
    }
    for (External e : external) {
      out.append("other app asked: ").append(e.intent).append('\n');
    }
    return out.toString();
  }

  private void describe(View view, int depth, StringBuilder out) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    out.append("  ".repeat(depth)).append(view.getClass().getSimpleName());
    if (view.getId() != View.NO_ID) {
      try {
        out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
      } catch (RuntimeException ignored) {
        // a generated id has no name
      }
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      out.append(" \"").append(((TextView) view).getText()).append('"');
    } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
      out.append(" hint \"").append(((TextView) view).getHint()).append('"');
    }
    if (view instanceof Checkable) {
      out.append(((Checkable) view).isChecked() ? " [x]" : " [ ]");
    }
    if (!view.isEnabled()) {
      out.append(" (disabled)");
    }
    out.append('\n');
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        describe(group.getChildAt(i), depth + 1, out);
      }
    }
  }

  /** Saves what the screen shows as a PNG: the activity's window, with its dialogs drawn over it. */
  public void screenshot(String file) throws IOException {
    View base = current().getWindow().getDecorView();
    int width = Math.max(1, base.getWidth());
    int height = Math.max(1, base.getHeight());
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    // A first frame lets the scrolls that a frame drives on a device (a drawer sliding shut) come to their end.
    base.draw(canvas);
    settle();
    canvas.drawColor(Color.WHITE);
    base.draw(canvas);
    for (Dialog dialog : dialogs()) {
      View root = dialog.getWindow().getDecorView();
      canvas.drawColor(0x66000000);
      int save = canvas.save();
      canvas.translate((width - root.getWidth()) / 2f, Math.max(0, (height - root.getHeight()) / 2f));
      root.draw(canvas);
      canvas.restoreToCount(save);
    }
    try (OutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}

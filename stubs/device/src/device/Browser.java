/*
 * Device stand-in (not part of the app): the web engine behind a WebView, which Robolectric leaves out (its WebView
 * loads nothing). Like a browser it fetches the page the app asked the shown WebView to load (over the phone's HTTPS
 * set-up), tells the app's WebViewClient when the page has finished, sends the page's form as a user fills it in, and
 * follows redirects; one to an address it does not load itself (another scheme) goes to the app's WebViewClient, as
 * a browser hands such a link on.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Browser {

  private final Phone phone;
  private final WebView view;
  private String url;
  /** The page shown, as HTML. */
  public String page;

  private Browser(Phone phone, WebView view) {
    this.phone = phone;
    this.view = view;
  }

  /** The engine of the WebView on screen: it loads the page the app asked the WebView to load. */
  public static Browser open(Phone phone) {
    List<View> roots = phone.windows();
    WebView view = null;
    for (int i = roots.size() - 1; i >= 0 && view == null; i--) {
      view = find(roots.get(i));
    }
    if (view == null) {
      throw new IllegalStateException("no web view on screen:\n" + phone.describe());
    }
    Browser browser = new Browser(phone, view);
    browser.load(shadowOf(view).getLastLoadedUrl(), null);
    return browser;
  }

  private static WebView find(View view) {
    if (view instanceof WebView) {
      return (WebView) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        WebView found = find(((ViewGroup) view).getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Fills the page's form with these name and value pairs and sends it; its hidden fields go along. */
  public Browser submit(String... fields) {
    Matcher action = Pattern.compile("<form[^>]*action=\"([^\"]*)\"").matcher(page);
    if (!action.find()) {
      throw new IllegalStateException("no form on the page:\n" + page);
    }
    StringBuilder form = new StringBuilder();
    Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(page);
    while (hidden.find()) {
      add(form, hidden.group(1), hidden.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
          .replace("&amp;", "&"));
    }
    for (int i = 0; i + 1 < fields.length; i += 2) {
      add(form, fields[i], fields[i + 1]);
    }
    try {
      load(new URL(new URL(url), action.group(1)).toString(), form.toString());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return this;
  }

  private static void add(StringBuilder form, String name, String value) {
    form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
        .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
  }

  private void load(String address, String form) {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
      connection.setInstanceFollowRedirects(false);
      if (form != null) {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
          out.write(form.getBytes(StandardCharsets.UTF_8));
        }
      }
      int code = connection.getResponseCode();
      try (InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
        page = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      String location = connection.getHeaderField("Location");
      url = address;
      if (code / 100 == 3 && location != null) {
        if (location.startsWith("http:") || location.startsWith("https:") || location.startsWith("/")) {
          load(new URL(new URL(address), location).toString(), null);
        } else {
          shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect(location));
        }
      } else {
        shadowOf(view).getWebViewClient().onPageFinished(view, address);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    phone.settle();
  }

  private static WebResourceRequest redirect(String target) {
    return new WebResourceRequest() {
      @Override
      public Uri getUrl() {
        return Uri.parse(target);
      }

      @Override
      public boolean isForMainFrame() {
        return true;
      }

      @Override
      public boolean isRedirect() {
        return true;
      }

      @Override
      public boolean hasGesture() {
        return false;
      }

      @Override
      public String getMethod() {
        return "GET";
      }

      @Override
      public Map<String, String> getRequestHeaders() {
        return Collections.emptyMap();
      }
    };
  }
}

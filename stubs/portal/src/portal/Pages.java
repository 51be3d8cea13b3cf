package portal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

import portal.Store.User;

/**
 * The stand-in portal's web pages that the app shows in a WebView: single sign-on, which ends by sending
 * the browser to SCHEME://activate?ActivationCode=CODE, and the forgot-password pages, whose
 * reset link goes to the user's outbox file.
 */
final class Pages {

    private Pages() {
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void page(HttpExchange exchange, int status, String title, String body) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>" + escape(title) + "</title></head><body><h1>" + escape(title)
                + "</h1>" + body + "</body></html>";
        Portal.send(exchange, status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> values = Portal.form(exchange.getRequestURI().getRawQuery());
        if (exchange.getRequestMethod().equals("POST")) {
            values.putAll(Portal.form(Portal.body(exchange)));
        }
        return values;
    }

    /** Single sign-on: a sign-in form; valid credentials give a one-time activation code. */
    static void activate(Portal portal, HttpExchange exchange) throws IOException {
        Map<String, String> values = params(exchange);
        String scheme = values.getOrDefault("scheme", "");
        if (!scheme.matches("[a-z][a-z0-9+.-]*")) {
            page(exchange, 400, "Sign in", "<p>The sign-in request is not valid.</p>");
            return;
        }
        String error = "";
        if (exchange.getRequestMethod().equals("POST")) {
            User user = portal.store.checkPassword(values.get("email"), values.get("password"));
            if (user != null) {
                String target = scheme + "://activate?ActivationCode=" + portal.store.newActivationCode(user);
                exchange.getResponseHeaders().set("Location", target);
                page(exchange, 302, "Signed in", "<p><a href=\"" + escape(target) + "\">Continue</a></p>");
                return;
            }
            error = "<p id=\"error\">Wrong e-mail or password.</p>";
        }
        page(exchange, 200, "Sign in", error + "<form method=\"post\" action=\"/ServicesPortal/activate\">"
                + "<input type=\"hidden\" name=\"scheme\" value=\"" + escape(scheme) + "\">"
                + "<p><label>E-mail <input name=\"email\" type=\"email\"></label></p>"
                + "<p><label>Password <input name=\"password\" type=\"password\"></label></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form>");
    }

    /** The forgot-password form; a known address gets a reset link in its outbox. */
    static void forgotPassword(Portal portal, HttpExchange exchange) throws IOException {
        Map<String, String> values = params(exchange);
        if (exchange.getRequestMethod().equals("POST")) {
            User user = portal.store.user(values.get("email"));
            if (user != null) {
                String token = portal.store.newResetToken(user);
                portal.store.mail(user.email, "Reset your password: " + Portal.portalUrl(exchange)
                        + "/ServicesPortal/reset?token=" + token);
            }
            page(exchange, 200, "Forgot password",
                    "<p>If the address belongs to an account, a message with a reset link was sent to it.</p>");
            return;
        }
        page(exchange, 200, "Forgot password", "<form method=\"post\" action=\"/ServicesPortal/forgot-password\">"
                + "<p><label>E-mail <input name=\"email\" type=\"email\"></label></p>"
                + "<p><button type=\"submit\">Send reset link</button></p></form>");
    }

    /** Sets a new password with a reset token. */
    static void reset(Portal portal, HttpExchange exchange) throws IOException {
        Map<String, String> values = params(exchange);
        String token = values.getOrDefault("token", "");
        if (exchange.getRequestMethod().equals("POST")) {
            boolean done = portal.store.resetPassword(token, values.get("password"));
            page(exchange, done ? 200 : 400, "Reset password",
                    done ? "<p>Your password was changed.</p>" : "<p>The link is not valid or has expired.</p>");
            return;
        }
        page(exchange, 200, "Reset password", "<form method=\"post\" action=\"/ServicesPortal/reset\">"
                + "<input type=\"hidden\" name=\"token\" value=\"" + escape(token) + "\">"
                + "<p><label>New password <input name=\"password\" type=\"password\"></label></p>"
                + "<p><button type=\"submit\">Change password</button></p></form>");
    }
}

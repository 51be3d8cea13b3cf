/*
 * Wraps one HttpURLConnection for a single request. The constructor opens it with redirects
 * disabled, setHeaders adds request properties and setMethod picks the verb; for POST and PUT it
 * opens requestBody, which connects, so headers must be set first. Callers then write the body,
 * read getResponseCode, and use readResponseBody or, for error statuses, readErrorBody.
 */
package app.download;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnection {

    public enum HttpMethod {
        POST,
        PUT,
        DELETE,
        GET,
    }

    public OutputStream requestBody;
    public HttpURLConnection connection;


    public HttpConnection(String url) throws IOException {

        connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 3xx status reaches getResponseCode unresolved.
        connection.setInstanceFollowRedirects(false);
    }

    public String readErrorBody() throws IOException {

        byte[] responseBuffer = new byte[8192];

        // getErrorStream returns null when the server sent no error, so call this only after an
        // error status.
        InputStream errorStream = connection.getErrorStream();

        ByteArrayOutputStream result = new ByteArrayOutputStream();

        int bytesRead;
        while ((bytesRead = errorStream.read(responseBuffer)) >= 0) {

            result.write(responseBuffer, 0, bytesRead);
        }

        errorStream.close();

        return new String(result.toByteArray());
    }

    public HttpConnection setHeaders(String... strings) {

        for (String s : strings) {
            // Splits on the first colon only: "Accept: text/plain" sets Accept to " text/plain",
            // leading space kept; a string with no colon throws ArrayIndexOutOfBoundsException.
            String[] arr = s.split("[:]", 2);
            connection.setRequestProperty(arr[0], arr[1]);
        }

        return this;
    }

    public final void setMethod(HttpMethod method) throws IOException {

        connection.setDoInput(true);
        connection.setRequestMethod(method.name());

        if (method == HttpMethod.POST || method == HttpMethod.PUT) {

            connection.setDoOutput(true);
            requestBody = connection.getOutputStream();
        }
    }

    public int getResponseCode() throws IOException {

        return this.connection.getResponseCode();
    }

    public byte[] readResponseBody() throws IOException {

        byte[] responseBuffer = new byte[8192];

        InputStream responseStream = this.connection.getInputStream();

        ByteArrayOutputStream result = new ByteArrayOutputStream();

        int responseSize;
        while ((responseSize = responseStream.read(responseBuffer)) >= 0) {

            result.write(responseBuffer, 0, responseSize);
        }

        responseStream.close();

        return result.toByteArray();
    }
}

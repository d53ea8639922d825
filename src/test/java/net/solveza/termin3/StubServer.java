package net.solveza.termin3;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.solveza.termin3.model.couchdb.utils.CouchDbParseUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the stand-in server (stubs/server) once per test JVM on a free loopback port, points the
 * app's settings at it, and makes the calls that only a test may make (a licence, a server-side
 * change).
 */
public final class StubServer {

    private static final Gson GSON = new Gson();

    private StubServer() {
    }

    /**
     * Synchronized so that two tests asking at the same moment cannot start two server processes.
     */
    public static synchronized String url() throws IOException {
        String url = System.getProperty("termin3.middleware.url");
        if (url != null) {
            return url;
        }
        // The server's error output goes to the test's own, and its standard output is read for
        // one line only, which must announce the address.
        Process node = new ProcessBuilder("node", "stubs/server/server.js", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(node.getInputStream())).readLine();
        Matcher m = Pattern.compile("listening on (http://127\\.0\\.0\\.1:(\\d+))").matcher(String.valueOf(line));
        if (!m.find()) {
            throw new IOException("stand-in server did not start: " + line);
        }
        url = m.group(1);
        System.setProperty("termin3.middleware.url", url);
        System.setProperty("termin3.sync.protocol", "http");
        // The host is stored as address and port with no scheme, because the scheme is kept in the
        // protocol property.
        System.setProperty("termin3.sync.host", "127.0.0.1:" + m.group(2));
        return url;
    }

    /** A middleware call, its values encoded twice as the app's are. */
    public static JsonObject middleware(String path, String... namesAndValues) throws IOException {
        StringBuilder query = new StringBuilder();
        // Arguments alternate between name and value, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last name; the names themselves are not encoded.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // For example, the value a b becomes a+b after the first pass and a%2Bb after the
            // second.
            query.append(i == 0 ? '?' : '&').append(namesAndValues[i]).append('=').append(
                    URLEncoder.encode(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"), "UTF-8"));
        }
        return request("POST", path + query, null, "");
    }

    /** A call to the sync server as the given account. */
    public static JsonObject couch(String method, String path, String user, String pass, Object body)
            throws IOException {
        String auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes("UTF-8"));
        // A null body sends no content and no Content-Type header.
        return request(method, path, auth, body == null ? null : GSON.toJson(body));
    }

    /** Puts a licence for orgDb into the user database, as only a licence server would. */
    public static void putLicence(String userDb, String pass, String orgDb, Date expiration, int monthlyLimit)
            throws IOException {
        JsonObject licence = new JsonObject();
        licence.addProperty("type", "licence");
        licence.addProperty("db_org", orgDb);
        licence.addProperty("activated", true);
        licence.addProperty("date_start", CouchDbParseUtil.getJSONDate(new Date()));
        licence.addProperty("date_expiration", CouchDbParseUtil.getJSONDate(expiration));
        licence.addProperty("appointments_per_month_limit", monthlyLimit);
        // The database name is also used as the login, so pass must be the password of that
        // account.
        couch("POST", "/" + userDb, userDb, pass, licence);
    }

    private static JsonObject request(String method, String path, String auth, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url() + path).openConnection();
        c.setRequestMethod(method);
        if (auth != null) {
            c.setRequestProperty("Authorization", auth);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        // For statuses of 400 and above the reply is read from the error stream, so a failed call
        // returns the server's JSON error object instead of throwing.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        try (InputStreamReader reader = new InputStreamReader(in, "UTF-8")) {
            return GSON.fromJson(reader, JsonObject.class);
        }
    }
}

package portalhost;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A browser session on the portal: logged in, following redirects, keeping cookies. */
final class PortalClient {

    final String base;
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    PortalClient(int port) throws Exception {
        base = "http://127.0.0.1:" + port;
        get("/pluto/portal");
        post("/pluto/j_security_check", form("j_username", "pluto", "j_password", "pluto"));
    }

    static Map<String, String> form(String... pairs) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            fields.put(pairs[i], pairs[i + 1]);
        }
        return fields;
    }

    HttpResponse<String> get(String path) throws IOException, InterruptedException {
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> post(String path, Map<String, String> fields, String... headers) throws IOException, InterruptedException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> f : fields.entrySet()) {
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(f.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(f.getValue(), StandardCharsets.UTF_8));
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The first group of the pattern's first match in the page, with &amp; undone. */
    static String find(String page, String regex) {
        Matcher m = Pattern.compile(regex).matcher(page);
        if (!m.find()) {
            throw new AssertionError("not in page: " + regex + "\n" + page);
        }
        return m.group(1).replace("&amp;", "&");
    }

    /** Posts the JSF form of that id in the page, with its view state, the fields and the button. */
    HttpResponse<String> submit(String page, String formId, String button, String... fields) throws Exception {
        String id = find(page, "<form id=\"([^\"]*:" + formId + ")\"");
        Map<String, String> values = form(id + "_SUBMIT", "1", id + ":" + button, button);
        values.put("javax.faces.ViewState", find(page, "<form id=\"" + Pattern.quote(id)
                + "\".*?name=\"javax.faces.ViewState\" id=\"[^\"]*\" value=\"([^\"]*)\""));
        for (int i = 0; i < fields.length; i += 2) {
            values.put(id + ":" + fields[i], fields[i + 1]);
        }
        return post(find(page, "<form id=\"" + Pattern.quote(id) + "\"[^>]* action=\"([^\"]*)\""), values);
    }
}

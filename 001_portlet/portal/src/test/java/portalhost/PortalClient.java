package portalhost;

import java.io.File;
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

import org.apache.catalina.startup.Tomcat;

/** A browser session on the portal, which it starts once for all tests: following redirects, keeping cookies. */
final class PortalClient {

    static Tomcat tomcat;

    final String base;
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    /** An anonymous session. */
    PortalClient() throws Exception {
        synchronized (PortalClient.class) {
            if (tomcat == null) {
                tomcat = PortalLauncher.start(0, new File("target/wars"), new File("target/tomcat-test"));
            }
        }
        base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
    }

    /** A session logged in as the portal user. */
    static PortalClient login() throws Exception {
        PortalClient client = new PortalClient();
        client.get("/pluto/portal");
        client.post("/pluto/j_security_check", form("j_username", "pluto", "j_password", "pluto"));
        return client;
    }

    static Map<String, String> form(String... pairs) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            fields.put(pairs[i], pairs[i + 1]);
        }
        return fields;
    }

    HttpResponse<String> get(String path, String... headers) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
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

    /** Posts the fields and one file as multipart/form-data. */
    HttpResponse<String> postMultipart(String path, Map<String, String> fields, String fileField, String fileName, String content)
            throws IOException, InterruptedException {
        String boundary = "----portal" + System.nanoTime();
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> f : fields.entrySet()) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(f.getKey())
                    .append("\"\r\n\r\n").append(f.getValue()).append("\r\n");
        }
        body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fileField)
                .append("\"; filename=\"").append(fileName).append("\"\r\nContent-Type: text/plain\r\n\r\n").append(content)
                .append("\r\n--").append(boundary).append("--\r\n");
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The first group of the pattern's first match in the page, with &amp; undone. */
    static String find(String page, String regex) {
        Matcher m = Pattern.compile(regex).matcher(page);
        if (!m.find()) {
            throw new AssertionError("not in page: " + regex + "\n" + page);
        }
        return m.group(1).replace("&amp;", "&");
    }

    /** The id of the JSF form of that id in the page, which the portlet's namespace comes before. */
    static String formId(String page, String formId) {
        return find(page, "<form id=\"([^\"]*:" + formId + ")\"");
    }

    /** The action URL of the JSF form of that id in the page. */
    static String action(String page, String formId) {
        return find(page, "<form id=\"" + Pattern.quote(formId(page, formId)) + "\"[^>]* action=\"([^\"]*)\"");
    }

    /** The fields that post the JSF form of that id in the page: its view state, the fields given and the button. */
    static Map<String, String> fields(String page, String formId, String button, String... fields) {
        String id = formId(page, formId);
        Map<String, String> values = form(id + "_SUBMIT", "1", id + ":" + button, button);
        values.put("javax.faces.ViewState", find(page, "<form id=\"" + Pattern.quote(id)
                + "\".*?name=\"javax.faces.ViewState\" id=\"[^\"]*\" value=\"([^\"]*)\""));
        for (int i = 0; i < fields.length; i += 2) {
            values.put(id + ":" + fields[i], fields[i + 1]);
        }
        return values;
    }

    /** Posts the JSF form of that id in the page, with its view state, the fields and the button. */
    HttpResponse<String> submit(String page, String formId, String button, String... fields) throws Exception {
        return post(action(page, formId), fields(page, formId, button, fields));
    }
}

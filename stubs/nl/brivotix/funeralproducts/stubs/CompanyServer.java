// Stand-in for the funeral company's server, which can't be had here: answers the app's requests from its own data (company-server-data.json) and keeps what it is sent in memory.
package nl.brivotix.funeralproducts.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the app's requests: it POSTs a JSON body to "name.php" below the base_url setting. Users,
 * companies, locations and external (FT) cases come from company-server-data.json; tokens, user
 * locations, cases and fingerprints live in memory until the server stops. Every request prints
 * one line saying what was done.
 */
public class CompanyServer {

    private static final String[] REQUESTS = {"user_login.php", "user_set_location.php", "get_ft_list.php", "write_case.php", "scan_to_server.php"};

    private final JsonObject mData;
    private final HttpServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, JsonObject> mTokens = new HashMap<>();
    private final Map<Integer, JsonObject> mCases = new LinkedHashMap<>();
    private final Map<Integer, Integer> mCaseCompanies = new HashMap<>();
    private int mNextCaseId = 1001;

    private CompanyServer(int port) throws IOException {
        try (Reader reader = new InputStreamReader(CompanyServer.class.getResourceAsStream("company-server-data.json"), StandardCharsets.UTF_8)) {
            mData = JsonParser.parseReader(reader).getAsJsonObject();
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (final String name : REQUESTS) {
            mServer.createContext("/" + name, exchange -> handle(name, exchange));
        }
        mServer.start();
    }

    /** Binds 127.0.0.1:port and starts serving. */
    public static CompanyServer start(int port) {
        try {
            return new CompanyServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Serves on the port of the app's base_url setting until killed. */
    public static void main(String[] args) throws IOException {
        Path strings = Paths.get("src/main/res/values/strings.xml");
        String text = Files.exists(strings) ? new String(Files.readAllBytes(strings), StandardCharsets.UTF_8) : "";
        Matcher matcher = Pattern.compile("name=\"base_url\"[^>]*>([^<]*)<").matcher(text);
        int port = matcher.find() ? URI.create(matcher.group(1).trim()).getPort() : -1;
        if (port < 0) {
            System.err.println("No base_url with a port in " + strings.toAbsolutePath());
            System.exit(1);
        }
        start(port);
        System.out.println("Company server stand-in serving " + matcher.group(1).trim());
    }

    /** The case stored under this reference number (the last one, if sent twice), or null. */
    public synchronized JsonObject storedCase(String referenceNumber) {
        JsonObject found = null;
        for (JsonObject stored : mCases.values()) {
            if (referenceNumber.equals(stored.get("case_reference_nr").getAsString())) {
                found = stored;
            }
        }
        return found == null ? null : found.deepCopy();
    }

    private synchronized void handle(String name, HttpExchange exchange) throws IOException {
        JsonObject answer;
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            answer = answer(name, JsonParser.parseReader(reader).getAsJsonObject());
        } catch (RuntimeException e) {
            System.out.println(name + ": refused a malformed request (" + e + ")");
            answer = null;
        }
        byte[] body = (answer == null ? "{}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 400 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject answer(String name, JsonObject request) {
        if (name.equals("user_login.php")) {
            return login(request.getAsJsonObject("login"));
        }
        JsonObject user = mTokens.get(string(request, "login_token"));
        JsonObject company = user == null ? null : company(user.get("company_id").getAsInt());
        if (company == null || !company.get("company_code").getAsString().equals(string(request, "company_code"))) {
            System.out.println(name + ": refused an invalid login token");
            JsonObject invalid = new JsonObject();
            invalid.addProperty("login_token", "invalid");
            if (name.equals("scan_to_server.php")) {
                invalid.addProperty("return_code", 1);
            }
            return invalid;
        }
        String who = name + ": " + user.get("login_name").getAsString() + " of " + company.get("login_company").getAsString();
        int companyId = company.get("company_id").getAsInt();
        JsonObject answer = new JsonObject();
        answer.addProperty("login_token", "valid");

        if (name.equals("user_set_location.php")) {
            int locationId = request.get("location_id").getAsInt();
            if (request.get("user_id").getAsInt() != user.get("user_id").getAsInt()) {
                System.out.println(who + " may not set the location of user " + request.get("user_id"));
                answer.addProperty("errorcode", 1);
            } else if (byId(company.getAsJsonArray("locations"), "location_id", locationId) == null) {
                System.out.println(who + " refused location " + locationId + ", not the company's");
                answer.addProperty("errorcode", 2);
            } else {
                user.addProperty("location_id", locationId);
                System.out.println(who + " set location " + locationId);
                answer.addProperty("errorcode", 0);
            }
        } else if (name.equals("get_ft_list.php")) {
            JsonArray cases = company.get("company_ft").getAsString().isEmpty() ? new JsonArray() : company.getAsJsonArray("external_cases").deepCopy();
            System.out.println(who + " got " + cases.size() + " external cases");
            answer.add("external_cases", cases);
        } else if (name.equals("write_case.php")) {
            JsonObject sent = request.getAsJsonObject("cases");
            String referenceNumber = string(sent, "case_reference_nr");
            if (referenceNumber == null || referenceNumber.trim().isEmpty()) {
                System.out.println(who + " refused a case without reference number");
                answer.addProperty("errorcode", 1);
            } else {
                JsonObject stored = sent.deepCopy();
                int caseId = mNextCaseId++;
                stored.addProperty("case_id", caseId);
                mCases.put(caseId, stored);
                mCaseCompanies.put(caseId, companyId);
                System.out.println(who + " stored case " + caseId + " (" + referenceNumber + ")");
                answer.addProperty("case_id", caseId);
            }
        } else {
            answer = scanToServer(who, companyId, request);
        }
        return answer;
    }

    private JsonObject login(JsonObject login) {
        String name = string(login, "login_name");
        String companyName = string(login, "login_company");
        JsonObject answer = new JsonObject();
        JsonObject result = new JsonObject();
        answer.add("login_result", result);
        for (JsonElement element : mData.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            JsonObject company = company(user.get("company_id").getAsInt());
            if (user.get("login_name").getAsString().equals(name)
                    && company.get("login_company").getAsString().equals(companyName)
                    && user.get("login_pswd").getAsString().equals(string(login, "login_pswd"))) {
                mTokens.values().removeIf(tokenUser -> tokenUser == user);
                String token = String.format("%032x", new BigInteger(128, mRandom));
                mTokens.put(token, user);

                result.addProperty("errorcode", 0);
                result.addProperty("login_token", token);
                result.addProperty("company_code", company.get("company_code").getAsString());
                JsonObject userInfo = new JsonObject();
                userInfo.add("locations", company.getAsJsonArray("locations").deepCopy());
                JsonObject details = new JsonObject();
                details.add("user_id", user.get("user_id"));
                details.add("company_id", user.get("company_id"));
                details.add("location_id", user.get("location_id"));
                details.addProperty("company_ft", company.get("company_ft").getAsString());
                userInfo.add("userinfo", details);
                answer.add("user_info", userInfo);
                System.out.println("user_login.php: " + name + " of " + companyName + " logged in, location " + user.get("location_id"));
                return answer;
            }
        }
        System.out.println("user_login.php: refused login of " + name + " of " + companyName);
        result.addProperty("errorcode", 1);
        return answer;
    }

    private JsonObject scanToServer(String who, int companyId, JsonObject request) {
        JsonObject answer = new JsonObject();
        int caseId = request.getAsJsonObject("case_info").get("case_id").getAsInt();
        JsonObject stored = mCases.get(caseId);
        if (stored == null || mCaseCompanies.get(caseId) != companyId) {
            System.out.println(who + " refused prints for unknown case " + caseId);
            answer.addProperty("return_code", 1);
            return answer;
        }
        JsonObject fingerprints = new JsonObject();
        StringBuilder counts = new StringBuilder();
        for (Map.Entry<String, JsonElement> finger : request.getAsJsonObject("fingerprints").entrySet()) {
            JsonArray images = new JsonArray();
            for (JsonElement image : finger.getValue().getAsJsonArray()) {
                String encoded = image.getAsJsonObject().get("filename").getAsString();
                if (!isBase64(encoded)) {
                    System.out.println(who + " refused prints for case " + caseId + ": finger " + finger.getKey() + " holds no base64 image");
                    answer.addProperty("return_code", 2);
                    return answer;
                }
                images.add(encoded);
            }
            fingerprints.add(finger.getKey(), images);
            counts.append(' ').append(finger.getKey()).append(':').append(images.size());
        }
        stored.add("fingerprints", fingerprints);
        System.out.println(who + " stored prints for case " + caseId + " (" + stored.get("case_reference_nr").getAsString() + "), images per finger" + counts);
        answer.addProperty("return_code", 0);
        return answer;
    }

    private JsonObject company(int companyId) {
        return byId(mData.getAsJsonArray("companies"), "company_id", companyId);
    }

    /** The object of the array whose idKey holds this id, or null. */
    private static JsonObject byId(JsonArray objects, String idKey, int id) {
        for (JsonElement object : objects) {
            if (object.getAsJsonObject().get(idKey).getAsInt() == id) {
                return object.getAsJsonObject();
            }
        }
        return null;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** Android's Base64.DEFAULT breaks lines, so white space is dropped before decoding. */
    private static boolean isBase64(String encoded) {
        try {
            return Base64.getDecoder().decode(encoded.replaceAll("\\s", "")).length > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}

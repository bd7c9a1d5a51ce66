/*
 * Keeps all data in memory, loaded from the seed file, so every change is lost on stop, whereas
 * the Sprintly service stores it for good.
 */
package sprintly;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Sprintly API server, which can't be had here. It loads users, products,
 * items, comments, favourites and attachments from a seed JSON file, keeps them in memory and
 * answers the calls the app makes under /api/ (with .json) from that state, on a free localhost
 * port. Users sign in with HTTP Basic: email and api_key from the seed.
 */
public class SprintlyServer {
    private final HttpServer server;
    private final JSONArray users, products, items, comments, favorites, attachments;
    /**
     * New products, comments and favourites take ids from this one counter starting at 1000, and
     * it restarts with each new server.
     */
    private int nextId = 1000;

    /** An answer other than 200: its status and message. */
    private static class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public SprintlyServer(String seedFile) throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
        users = seed.getJSONArray("users");
        products = seed.getJSONArray("products");
        items = seed.getJSONArray("items");
        comments = seed.getJSONArray("comments");
        favorites = seed.getJSONArray("favorites");
        attachments = seed.getJSONArray("attachments");
        // Port 0 picks a free port on the loopback address, so apiUrl gives plain HTTP on
        // localhost, not the HTTPS address of the Sprintly service.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give the app as sprinter.api. */
    public String apiUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if (exchange.getRequestMethod().equals("POST")) {
                params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            }
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                JSONObject a = find(attachments, "id", Long.parseLong(path.substring(7)));
                body = a.getString("content");
            } else {
                if (!path.startsWith("/api/") || !path.endsWith(".json")) {
                    throw new Failure(404, "Not found.");
                }
                JSONObject user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
                String[] parts = path.substring(5, path.length() - 5).split("/");
                body = route(exchange.getRequestMethod(), parts, params, user).toString();
            }
        } catch (Failure f) {
            status = f.code;
            body = error(f.code, f.getMessage());
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = error(400, String.valueOf(e.getMessage()));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String error(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject authenticate(String header) throws JSONException {
        if (header != null && header.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.getJSONObject(i);
                if (pair.length == 2 && u.getString("email").equalsIgnoreCase(pair[0]) && u.getString("api_key").equals(pair[1])) {
                    return u;
                }
            }
        }
        throw new Failure(403, "Invalid or unknown user.");
    }

    private Object route(String method, String[] p, Map<String, String> params, JSONObject user) throws JSONException {
        String call = method + " " + p[0];
        for (int i = 1; i < p.length; i++) {
            call += i % 2 == 1 ? "/{}" : "/" + p[i];
        }
        if (call.equals("GET products")) {
            JSONArray mine = new JSONArray();
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                if (isMember(product, user) && !product.optBoolean("archived")) {
                    mine.put(productJson(product));
                }
            }
            return mine;
        }
        if (call.equals("POST products")) {
            JSONObject product = new JSONObject().put("id", nextId++).put("name", required(params, "name"))
                    .put("members", new JSONArray().put(user.getLong("id")));
            products.put(product);
            return productJson(product);
        }
        JSONObject product = product(p[1], user);
        switch (call) {
            case "POST products/{}":
                product.put("name", required(params, "name"));
                return productJson(product);
            case "DELETE products/{}":
                product.put("archived", true);
                return productJson(product);
            case "GET products/{}/people": {
                JSONArray people = new JSONArray();
                JSONArray members = product.getJSONArray("members");
                for (int i = 0; i < members.length(); i++) {
                    people.put(userJson(members.getLong(i)));
                }
                return people;
            }
            case "GET products/{}/items":
                return listItems(product, params);
            case "POST products/{}/items":
                return createItem(product, params, user);
        }
        JSONObject item = item(product, p[3]);
        long number = item.getLong("number");
        switch (call) {
            case "GET products/{}/items/{}":
                return itemJson(product, item);
            case "POST products/{}/items/{}":
                editItem(item, params);
                return itemJson(product, item);
            case "DELETE products/{}/items/{}":
                item.put("archived", true);
                return itemJson(product, item);
            case "GET products/{}/items/{}/children": {
                JSONArray children = new JSONArray();
                for (JSONObject child : itemsOf(product)) {
                    if (child.optLong("parent") == number) {
                        children.put(itemJson(product, child));
                    }
                }
                return children;
            }
            case "GET products/{}/items/{}/comments":
                return listOf(comments, product, number, "created_by");
            case "POST products/{}/items/{}/comments": {
                JSONObject comment = new JSONObject().put("id", nextId++).put("product", product.getLong("id"))
                        .put("item", number).put("body", required(params, "body")).put("type", "comment")
                        .put("created_by", user.getLong("id")).put("created_at", now());
                comments.put(comment);
                return withUser(comment, "created_by");
            }
            case "DELETE products/{}/items/{}/comments/{}": {
                JSONObject comment = belonging(comments, product, number, p[5]);
                if (comment.getLong("created_by") != user.getLong("id")) {
                    throw new Failure(403, "You can only delete your own comments.");
                }
                remove(comments, comment);
                return withUser(comment, "created_by");
            }
            case "GET products/{}/items/{}/favorites":
                return listOf(favorites, product, number, "user");
            case "POST products/{}/items/{}/favorites": {
                JSONObject favorite = new JSONObject().put("id", nextId++).put("product", product.getLong("id"))
                        .put("item", number).put("user", user.getLong("id"));
                favorites.put(favorite);
                return withUser(favorite, "user");
            }
            case "DELETE products/{}/items/{}/favorites/{}": {
                JSONObject favorite = belonging(favorites, product, number, p[5]);
                remove(favorites, favorite);
                return withUser(favorite, "user");
            }
            case "GET products/{}/items/{}/attachments":
                return listOf(attachments, product, number, "created_by");
        }
        throw new Failure(404, "Not found.");
    }

    private JSONArray listItems(JSONObject product, Map<String, String> params) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject item : itemsOf(product)) {
            if (!params.containsKey("status") || item.getString("status").equals(params.get("status"))) {
                found.add(item);
            }
        }
        if ("favorites".equals(params.get("order_by"))) {
            final Map<Long, Integer> count = new HashMap<Long, Integer>();
            for (JSONObject item : found) {
                count.put(item.getLong("number"), listOf(favorites, product, item.getLong("number"), "user").length());
            }
            found.sort((a, b) -> count.get(b.optLong("number")) - count.get(a.optLong("number")));
        }
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : found.size();
        JSONArray answer = new JSONArray();
        for (int i = 0; i < found.size() && i < limit; i++) {
            answer.put(itemJson(product, found.get(i)));
        }
        return answer;
    }

    private JSONObject createItem(JSONObject product, Map<String, String> params, JSONObject user) throws JSONException {
        String type = required(params, "type");
        JSONObject item = new JSONObject().put("product", product.getLong("id")).put("type", type).put("status", "backlog")
                .put("score", "~").put("created_by", user.getLong("id")).put("created_at", now())
                .put("tags", new JSONArray()).put("description", "");
        long number = 0;
        for (JSONObject other : itemsOf(product)) {
            number = Math.max(number, other.getLong("number"));
        }
        item.put("number", number + 1);
        if (type.equals("story")) {
            required(params, "who");
            required(params, "what");
            required(params, "why");
        } else {
            required(params, "title");
        }
        if (params.containsKey("parent")) {
            item.put("parent", item(product, params.get("parent")).getLong("number"));
        }
        editItem(item, params);
        items.put(item);
        return itemJson(product, item);
    }

    /** Changes the fields sent; assigned_to 0 is nobody, tags a comma list. */
    private void editItem(JSONObject item, Map<String, String> params) throws JSONException {
        for (String field : new String[]{"status", "score", "title", "who", "what", "why", "description"}) {
            if (params.containsKey(field)) {
                item.put(field, params.get(field));
            }
        }
        if (params.containsKey("assigned_to")) {
            long id = Long.parseLong(params.get("assigned_to"));
            item.put("assigned_to", id == 0 ? JSONObject.NULL : id);
        }
        if (params.containsKey("tags")) {
            JSONArray tags = new JSONArray();
            for (String tag : params.get("tags").split(",")) {
                if (tag.trim().length() > 0) {
                    tags.put(tag.trim());
                }
            }
            item.put("tags", tags);
        }
        if (item.getString("type").equals("story")) {
            String who = item.getString("who");
            item.put("title", "As " + (who.matches("(?i)([aeio]|u(?!s|ni)).*") ? "an " : "a ")
                    + who + ", I want " + item.getString("what") + " so that " + item.getString("why"));
        }
    }

    private JSONObject product(String id, JSONObject user) throws JSONException {
        JSONObject product = find(products, "id", Long.parseLong(id));
        if (!isMember(product, user)) {
            throw new Failure(403, "You do not have access to this product.");
        }
        return product;
    }

    private boolean isMember(JSONObject product, JSONObject user) throws JSONException {
        JSONArray members = product.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (members.getLong(i) == user.getLong("id")) {
                return true;
            }
        }
        return false;
    }

    private List<JSONObject> itemsOf(JSONObject product) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getLong("product") == product.getLong("id") && !item.optBoolean("archived")) {
                found.add(item);
            }
        }
        return found;
    }

    private JSONObject item(JSONObject product, String number) throws JSONException {
        for (JSONObject item : itemsOf(product)) {
            if (item.getLong("number") == Long.parseLong(number)) {
                return item;
            }
        }
        throw new Failure(404, "Item not found.");
    }

    /** The entries of a table that belong to an item, with their user field as a user. */
    private JSONArray listOf(JSONArray table, JSONObject product, long number, String userField) throws JSONException {
        JSONArray found = new JSONArray();
        for (int i = 0; i < table.length(); i++) {
            JSONObject o = table.getJSONObject(i);
            if (o.getLong("product") == product.getLong("id") && o.getLong("item") == number) {
                found.put(withUser(o, userField));
            }
        }
        return found;
    }

    private JSONObject belonging(JSONArray table, JSONObject product, long number, String id) throws JSONException {
        JSONObject o = find(table, "id", Long.parseLong(id));
        if (o.getLong("product") != product.getLong("id") || o.getLong("item") != number) {
            throw new Failure(404, "Not found.");
        }
        return o;
    }

    private JSONObject withUser(JSONObject o, String userField) throws JSONException {
        JSONObject copy = new JSONObject(o.toString());
        copy.remove("product");
        copy.remove("item");
        copy.remove("content");
        copy.put(userField, userJson(o.getLong(userField)));
        if (copy.has("href")) {
            copy.put("href", apiUrl().replace("/api/", "/files/") + o.getLong("id"));
        }
        return copy;
    }

    private JSONObject itemJson(JSONObject product, JSONObject item) throws JSONException {
        JSONObject copy = new JSONObject(item.toString());
        copy.put("product", productJson(product));
        copy.put("created_by", userJson(item.getLong("created_by")));
        copy.put("assigned_to", item.isNull("assigned_to") ? JSONObject.NULL : userJson(item.getLong("assigned_to")));
        copy.remove("archived");
        return copy;
    }

    private static JSONObject productJson(JSONObject product) throws JSONException {
        return new JSONObject().put("id", product.getLong("id")).put("name", product.getString("name"))
                .put("archived", product.optBoolean("archived"));
    }

    private JSONObject userJson(long id) throws JSONException {
        JSONObject u = new JSONObject(find(users, "id", id).toString());
        u.remove("api_key");
        return u;
    }

    private static JSONObject find(JSONArray table, String key, long value) throws JSONException {
        for (int i = 0; i < table.length(); i++) {
            if (table.getJSONObject(i).getLong(key) == value) {
                return table.getJSONObject(i);
            }
        }
        throw new Failure(404, "Not found.");
    }

    private static void remove(JSONArray table, JSONObject o) {
        for (int i = 0; i < table.length(); i++) {
            if (table.opt(i) == o) {
                table.remove(i);
                return;
            }
        }
    }

    private static String required(Map<String, String> params, String name) {
        String value = params.get(name);
        if (value == null || value.trim().length() == 0) {
            throw new Failure(400, "Missing required field: " + name);
        }
        return value;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (form != null && form.length() > 0) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

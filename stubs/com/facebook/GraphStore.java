/*
 * Stand-in for the Facebook Graph API server, which cannot be had here: a small in-process server
 * that GraphRequest asks. Its store is seeded from graph-seed.json beside this file (a user, other
 * users, groups with privacy and description, some the user's own, liked pages, posts in feeds)
 * and it answers from the store and changes it:
 *   GET    /{id} (fields), me/groups, me/likes, {id}/feed        (lists: limit, offset, paging)
 *   POST   {id}/feed, {id}/photos, {id}/comments                  (answers the new id)
 *   DELETE /{id}, me/permissions (param "permission")
 * No token, an unknown id or path, a missing permission or a bad parameter answers an error.
 * A request is checked against what its token's user has granted at the time of the call: those
 * granted at sign-in, less those deleted (a token the store did not issue tells it the first time).
 * A token refresh reads the same. Tests read a feed with getFeed and the comments of a post with
 * getComments, and start again from the seed with reset.
 */
package com.facebook;

import android.net.Uri;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class GraphStore {
    private static final String PUBLISH = "publish_actions";

    // Keys the store keeps for itself; they are never answered.
    private static final List<String> PRIVATE_KEYS = Arrays.asList("node", "member", "liked", "target", "parent");

    private static Map<String, JSONObject> objects;
    private static Map<String, Set<String>> grants;
    private static String meId;
    private static int pageSize;
    private static long lastId;

    /** Starts again from the seed: made posts and comments, deletions and grants are forgotten. */
    public static synchronized void reset() {
        try {
            JSONObject seed = new JSONObject(readSeed());
            objects = new LinkedHashMap<>();
            JSONArray list = seed.getJSONArray("objects");
            for (int i = 0; i < list.length(); i++) {
                JSONObject object = list.getJSONObject(i);
                objects.put(object.getString("id"), object);
            }
            grants = new HashMap<>();
            meId = seed.getString("me");
            pageSize = seed.getInt("page_size");
            lastId = seed.getLong("first_new_id");
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("graph-seed.json", e);
        }
    }

    /** The posts in the feed of a user, group or page, newest first, as the store keeps them. */
    public static synchronized List<JSONObject> getFeed(String id) {
        return children("post", "target", id);
    }

    /** The comments on a post, newest first, as the store keeps them. */
    public static synchronized List<JSONObject> getComments(String postId) {
        return children("comment", "parent", postId);
    }

    public static synchronized String getMeId() {
        load();
        return meId;
    }

    public static synchronized String getName(String id) {
        load();
        JSONObject object = objects.get(id);
        return object == null ? null : object.optString("name");
    }

    static synchronized Uri getPictureUri(String id, int width, int height) {
        load();
        JSONObject object = objects.get(id);
        return Uri.parse(object == null ? "" : object.optString("picture"));
    }

    /** Grants permissions to a user on top of those granted before; answers all granted now. */
    public static synchronized Set<String> grantPermissions(String userId, Collection<String> permissions) {
        load();
        Set<String> granted = grants.get(userId);
        if (granted == null) {
            granted = new HashSet<>();
            grants.put(userId, granted);
        }
        granted.addAll(permissions);
        return new HashSet<>(granted);
    }

    static synchronized Set<String> getGrantedPermissions(String userId) {
        load();
        Set<String> granted = grants.get(userId);
        return granted == null ? null : new HashSet<>(granted);
    }

    static synchronized GraphResponse execute(GraphRequest request) {
        load();
        try {
            return new GraphResponse(request, answer(request), null);
        } catch (GraphError e) {
            return new GraphResponse(request, null, new FacebookRequestError(400, e.code, e.type, e.getMessage()));
        } catch (JSONException e) {
            return new GraphResponse(request, null, new FacebookRequestError(500, 1, "GraphMethodException", e.getMessage()));
        }
    }

    private static JSONObject answer(GraphRequest request) throws GraphError, JSONException {
        AccessToken token = request.getAccessToken();
        if (token == null) {
            throw new GraphError(104, "OAuthException", "An access token is required to request this resource.");
        }
        Bundle params = request.getParameters();
        List<String> path = new ArrayList<>();
        for (String part : request.getGraphPath().split("/")) {
            if (part.length() > 0) {
                path.add(part.equals("me") ? token.getUserId() : part);
            }
        }
        if (path.isEmpty() || path.size() > 2) {
            throw new GraphError(100, "GraphMethodException", "Unsupported request: " + request.getGraphPath());
        }
        JSONObject node = find(path.get(0));
        String edge = path.size() > 1 ? path.get(1) : null;
        HttpMethod method = request.getHttpMethod();

        if (edge == null && method == HttpMethod.GET) {
            return render(node, params.getString("fields", "id,name,message,created_time"), token);
        }
        if (edge == null && method == HttpMethod.DELETE) {
            return delete(node, token);
        }
        // A single permission is revoked here through the "permission" parameter, unlike the Graph
        // API, which names it in the path as me/permissions/{name}; this store refuses that longer
        // path.
        if ("permissions".equals(edge) && method == HttpMethod.DELETE && isMe(node, token)) {
            String permission = params.getString("permission");
            Set<String> granted = granted(token);
            if (permission == null) {
                granted.clear();
            } else {
                granted.remove(permission);
            }
            return new JSONObject().put("success", true);
        }
        if (path.size() == 2 && method == HttpMethod.GET) {
            return list(request, edgeList(node, edge, token), params, token);
        }
        if (path.size() == 2 && method == HttpMethod.POST) {
            require(token, PUBLISH);
            if ("comments".equals(edge)) {
                return comment(node, params, token);
            }
            if ("feed".equals(edge) || "photos".equals(edge)) {
                return post(node, "photos".equals(edge), params, token);
            }
        }
        throw new GraphError(100, "GraphMethodException", "Unsupported " + method + " request: " + request.getGraphPath());
    }

    private static List<JSONObject> edgeList(JSONObject node, String edge, AccessToken token) throws GraphError {
        if ("groups".equals(edge) && isMe(node, token)) {
            boolean all = granted(token).contains("user_groups");
            if (!all && !granted(token).contains("user_managed_groups")) {
                throw new GraphError(200, "OAuthException", "(#200) Requires user_groups or user_managed_groups permission");
            }
            List<JSONObject> groups = new ArrayList<>();
            for (JSONObject object : objects.values()) {
                if ("group".equals(object.optString("node")) && object.optBoolean("member")
                        && (all || object.optBoolean("administrator"))) {
                    groups.add(object);
                }
            }
            return groups;
        }
        if ("likes".equals(edge) && isMe(node, token)) {
            require(token, "user_likes");
            List<JSONObject> pages = new ArrayList<>();
            for (JSONObject object : objects.values()) {
                if ("page".equals(object.optString("node")) && object.optBoolean("liked")) {
                    pages.add(object);
                }
            }
            return pages;
        }
        if ("feed".equals(edge) && ("group".equals(node.optString("node")) || "page".equals(node.optString("node")))) {
            return getFeed(node.optString("id"));
        }
        if ("feed".equals(edge) && isMe(node, token)) {
            require(token, "user_posts");
            return getFeed(node.optString("id"));
        }
        throw new GraphError(100, "OAuthException", "(#100) Unknown path components: /" + edge);
    }

    private static JSONObject list(GraphRequest request, List<JSONObject> all, Bundle params, AccessToken token) throws GraphError, JSONException {
        int limit = number(params, "limit", pageSize);
        int offset = number(params, "offset", 0);
        String fields = params.getString("fields", "id,name,message,created_time");
        JSONArray data = new JSONArray();
        for (int i = offset; i < all.size() && i < offset + limit; i++) {
            data.put(render(all.get(i), fields, token));
        }
        JSONObject answer = new JSONObject().put("data", data);
        JSONObject paging = new JSONObject();
        // Paging here is by offset and gives only a "next" link, set only while items remain past
        // this page, unlike the Graph API, whose paging object also carries cursors and a
        // "previous" link.
        if (offset + limit < all.size()) {
            paging.put("next", link(request, params, limit, offset + limit));
        }
        if (paging.length() > 0) {
            answer.put("paging", paging);
        }
        return answer;
    }

    private static String link(GraphRequest request, Bundle params, int limit, int offset) {
        Uri.Builder builder = new Uri.Builder().path(request.getGraphPath());
        for (String key : params.keySet()) {
            if (!key.equals("limit") && !key.equals("offset")) {
                builder.appendQueryParameter(key, String.valueOf(params.get(key)));
            }
        }
        return builder.appendQueryParameter("limit", String.valueOf(limit))
                .appendQueryParameter("offset", String.valueOf(offset)).build().toString();
    }

    private static JSONObject post(JSONObject target, boolean photo, Bundle params, AccessToken token) throws GraphError, JSONException {
        String node = target.optString("node");
        if (node.equals("user") && !isMe(target, token) || !node.equals("user") && !node.equals("group") && !node.equals("page")) {
            throw new GraphError(200, "OAuthException", "(#200) Permissions error: cannot post to " + target.optString("id"));
        }
        if (node.equals("group") && !target.optBoolean("member")) {
            throw new GraphError(200, "OAuthException", "(#200) Permissions error: the user is not a member of " + target.optString("name"));
        }
        JSONObject post = new JSONObject();
        String[] keys = photo ? new String[]{"caption"} : new String[]{"message", "link", "picture", "name", "caption", "description"};
        for (String key : keys) {
            if (params.getString(key) != null) {
                post.put(photo ? "message" : key, params.getString(key));
            }
        }
        if (photo && params.getString("url") == null) {
            throw new GraphError(324, "OAuthException", "(#324) Requires upload file");
        }
        if (!photo && post.length() == 0) {
            throw new GraphError(100, "OAuthException", "(#100) Missing message or attachment");
        }
        String id = target.optString("id") + "_" + (++lastId);
        post.put("id", id).put("node", "post").put("target", target.optString("id")).put("from", token.getUserId())
                .put("type", photo ? "photo" : params.getString("link") != null ? "link" : "status")
                .put("created_time", now());
        if (photo) {
            post.put("picture", params.getString("url"));
        }
        objects.put(id, post);
        // In this stub the photo and its post share one id, unlike the Graph API, which answers
        // the photo's own id beside post_id.
        return photo ? new JSONObject().put("id", id).put("post_id", id) : new JSONObject().put("id", id);
    }

    private static JSONObject comment(JSONObject parent, Bundle params, AccessToken token) throws GraphError, JSONException {
        if (!"post".equals(parent.optString("node"))) {
            throw new GraphError(100, "OAuthException", "(#100) Cannot comment on " + parent.optString("id"));
        }
        String message = params.getString("message");
        String attachment = params.getString("attachment_url");
        if (message == null && attachment == null) {
            throw new GraphError(100, "OAuthException", "(#100) Missing message or attachment");
        }
        String id = parent.optString("id").substring(parent.optString("id").indexOf('_') + 1) + "_" + (++lastId);
        JSONObject comment = new JSONObject().put("id", id).put("node", "comment").put("parent", parent.optString("id"))
                .put("from", token.getUserId()).put("created_time", now());
        if (message != null) {
            comment.put("message", message);
        }
        if (attachment != null) {
            comment.put("attachment_url", attachment);
        }
        objects.put(id, comment);
        return new JSONObject().put("id", id);
    }

    private static JSONObject delete(JSONObject node, AccessToken token) throws GraphError, JSONException {
        String kind = node.optString("node");
        if (!kind.equals("post") && !kind.equals("comment")) {
            throw new GraphError(100, "GraphMethodException", "Unsupported delete request: " + node.optString("id"));
        }
        require(token, PUBLISH);
        if (!token.getUserId().equals(node.optString("from"))) {
            throw new GraphError(200, "OAuthException", "(#200) Permissions error: the user did not make " + node.optString("id"));
        }
        objects.remove(node.optString("id"));
        Iterator<JSONObject> iterator = objects.values().iterator();
        while (iterator.hasNext()) {
            if (node.optString("id").equals(iterator.next().optString("parent"))) {
                iterator.remove();
            }
        }
        return new JSONObject().put("success", true);
    }

    private static JSONObject render(JSONObject object, String fields, AccessToken token) throws JSONException {
        JSONObject answer = new JSONObject().put("id", object.getString("id"));
        for (String field : fields.split(",")) {
            // Field expansion such as from{name} or a .limit(n) modifier is cut back to the bare
            // field, so nested fields and modifiers are ignored, unlike the Graph API, which
            // applies them; "from" then always comes back as just id and name.
            field = field.trim().split("[.{]")[0];
            if (!object.has(field) || PRIVATE_KEYS.contains(field)
                    || field.equals("email") && !granted(token).contains("email")) {
                continue;
            }
            if (field.equals("from")) {
                String from = object.getString("from");
                answer.put("from", new JSONObject().put("id", from).put("name", getName(from)));
            } else {
                answer.put(field, object.get(field));
            }
        }
        return answer;
    }

    private static List<JSONObject> children(String kind, String key, String id) {
        load();
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject object : objects.values()) {
            if (kind.equals(object.optString("node")) && id.equals(object.optString(key))) {
                list.add(object);
            }
        }
        Collections.reverse(list);
        return list;
    }

    private static JSONObject find(String id) throws GraphError {
        JSONObject object = objects.get(id);
        if (object == null) {
            throw new GraphError(803, "OAuthException", "(#803) Some of the aliases you requested do not exist: " + id);
        }
        return object;
    }

    private static boolean isMe(JSONObject node, AccessToken token) {
        return node.optString("id").equals(token.getUserId());
    }

    /** What the token's user has granted now. */
    private static Set<String> granted(AccessToken token) {
        Set<String> granted = grants.get(token.getUserId());
        if (granted == null) {
            granted = token.getPermissions();
            grants.put(token.getUserId(), granted);
        }
        return granted;
    }

    private static void require(AccessToken token, String permission) throws GraphError {
        if (!granted(token).contains(permission)) {
            throw new GraphError(200, "OAuthException", "(#200) Requires extended permission: " + permission);
        }
    }

    private static int number(Bundle params, String key, int fallback) throws GraphError {
        Object value = params.get(key);
        try {
            return value == null ? fallback : Math.max(0, Integer.parseInt(String.valueOf(value)));
        } catch (NumberFormatException e) {
            throw new GraphError(100, "OAuthException", "(#100) Param " + key + " must be a number");
        }
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static void load() {
        if (objects == null) {
            reset();
        }
    }

    private static String readSeed() throws IOException {
        InputStream in = GraphStore.class.getResourceAsStream("graph-seed.json");
        if (in == null) {
            throw new IOException("graph-seed.json is not on the classpath");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static class GraphError extends Exception {
        private final int code;
        private final String type;

        GraphError(int code, String type, String message) {
            super(message);
            this.code = code;
            this.type = type;
        }
    }
}

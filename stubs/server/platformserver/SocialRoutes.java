/*
 * Stand-in for the platform's social server: the player IDs of channel accounts (the session routes' channel links),
 * game invitations (who invited which channel account) and the EveryZalvovan network's profiles and friends, all
 * kept in memory. The host and tests set up EveryZalvovan users and other players' links with the static helpers.
 */
package platformserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SocialRoutes {
    static final Map<String, Map<String, Object>> everyZalvovanUsers = new HashMap<>();
    static final Map<String, Set<String>> everyZalvovanFriends = new HashMap<>();
    /** "channelCode:channelID" of the invited account -> its inviters ({playerID, id, name}). */
    static final Map<String, List<Map<String, Object>>> invitations = new HashMap<>();

    public static void register(PlatformServer server) {
        SessionRoutes.GMC2.put("socialUrl", "{server}/social");
        server.route("/social/players", r -> players(r.form()));
        server.route("/social/invite", r -> invite(r.form()));
        server.route("/social/inviters", r -> inviters(r.form(), false));
        server.route("/social/inviters/delete", r -> inviters(r.form(), true));
        server.route("/social/everyZalvovan/profile", r -> everyZalvovan(r.form(), false));
        server.route("/social/everyZalvovan/friends", r -> everyZalvovan(r.form(), true));
    }

    /** Links a channel account to the player who signed in last, as a channel sign-in would; returns the player ID. */
    public static String linkSignedIn(int channelCode, String channelID) {
        synchronized (SessionRoutes.class) {
            return link(SessionRoutes.players.get(SessionRoutes.lastSignedIn), channelCode, channelID);
        }
    }

    /** Makes another player who plays with this channel account (a friend in the game); returns the player ID. */
    public static String linkNewPlayer(int channelCode, String channelID) {
        synchronized (SessionRoutes.class) {
            SessionRoutes.Player p = new SessionRoutes.Player(SessionRoutes.hex(16).toUpperCase(), "");
            SessionRoutes.players.put(p.id, p);
            return link(p, channelCode, channelID);
        }
    }

    private static String link(SessionRoutes.Player p, int channelCode, String channelID) {
        if (p == null) throw new IllegalStateException("no player has signed in");
        String old = p.channels.put(channelCode, channelID);
        if (old != null) SessionRoutes.channelOwner.remove(channelCode + ":" + old);
        SessionRoutes.channelOwner.put(channelCode + ":" + channelID, p.id);
        return p.id;
    }

    /** Adds an EveryZalvovan user with their friends (comma-separated EveryZalvovan IDs; friendship goes both ways). */
    public static synchronized void addEveryZalvovanUser(String id, String nickname, String profileImageURL, String statusMessage, String friendIDs) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("everyZalvovanID", id);
        user.put("nickname", nickname);
        user.put("profileImageURL", profileImageURL);
        user.put("profileThumbnailImageURL", profileImageURL);
        user.put("statusMessage", statusMessage);
        user.values().removeIf(v -> v == null);
        everyZalvovanUsers.put(id, user);
        for (String f : ids(friendIDs)) {
            everyZalvovanFriends.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(f);
            everyZalvovanFriends.computeIfAbsent(f, k -> new LinkedHashSet<>()).add(id);
        }
    }

    static List<String> ids(String list) {
        return list == null || list.isEmpty() ? List.of() : Arrays.asList(list.split(","));
    }

    /** {"channelID": "playerID"} for the given accounts of one channel that a player has linked. */
    static PlatformServer.Reply players(Map<String, String> f) {
        synchronized (SessionRoutes.class) {
            if (SessionRoutes.authorized(f) == null) return SessionRoutes.error(401, "invalid gameToken");
            Map<String, Object> found = new LinkedHashMap<>();
            for (String id : ids(f.get("channelIDs"))) {
                String owner = SessionRoutes.channelOwner.get(f.get("channelCode") + ":" + id);
                if (owner != null) found.put(id, owner);
            }
            return SessionRoutes.ok(found);
        }
    }

    static PlatformServer.Reply invite(Map<String, String> f) {
        SessionRoutes.Player p;
        synchronized (SessionRoutes.class) { p = SessionRoutes.authorized(f); }
        if (p == null) return SessionRoutes.error(401, "invalid gameToken");
        if (SessionRoutes.isEmpty(f.get("channelID")) || SessionRoutes.isEmpty(f.get("to"))) return SessionRoutes.error(400, "channelID and to are required");
        synchronized (SocialRoutes.class) {
            for (String to : ids(f.get("to"))) {
                List<Map<String, Object>> list = invitations.computeIfAbsent(f.get("channelCode") + ":" + to, k -> new ArrayList<>());
                list.removeIf(i -> p.id.equals(i.get("playerID")));
                list.add(new LinkedHashMap<>(Map.of("playerID", p.id, "id", f.get("channelID"), "name", f.getOrDefault("name", ""))));
            }
        }
        return SessionRoutes.ok(null);
    }

    /** The inviters of the asking player's channel account; delete removes those of the given player IDs. */
    static PlatformServer.Reply inviters(Map<String, String> f, boolean delete) {
        synchronized (SessionRoutes.class) {
            if (SessionRoutes.authorized(f) == null) return SessionRoutes.error(401, "invalid gameToken");
        }
        synchronized (SocialRoutes.class) {
            List<Map<String, Object>> list = invitations.getOrDefault(f.get("channelCode") + ":" + f.get("channelID"), new ArrayList<>());
            if (!delete) return SessionRoutes.ok(Map.of("inviters", list));
            list.removeIf(i -> ids(f.get("playerIDs")).contains(i.get("playerID")));
            return SessionRoutes.ok(null);
        }
    }

    /** The asking player's EveryZalvovan profile, or friends split by whether they play (have a player ID). */
    static PlatformServer.Reply everyZalvovan(Map<String, String> f, boolean friends) {
        String id;
        Map<String, String> owners = new HashMap<>();
        synchronized (SessionRoutes.class) {
            SessionRoutes.Player p = SessionRoutes.authorized(f);
            if (p == null) return SessionRoutes.error(401, "invalid gameToken");
            id = p.channels.get(0);
            SessionRoutes.channelOwner.forEach((k, v) -> { if (k.startsWith("0:")) owners.put(k.substring(2), v); });
        }
        synchronized (SocialRoutes.class) {
            if (id == null || !everyZalvovanUsers.containsKey(id)) return SessionRoutes.ok(null); // no account: nothing to show
            if (!friends) {
                Map<String, Object> me = new LinkedHashMap<>(everyZalvovanUsers.get(id));
                me.put("playerID", owners.get(id));
                return SessionRoutes.ok(me);
            }
            List<Object> app = new ArrayList<>(), nonApp = new ArrayList<>();
            for (String friend : everyZalvovanFriends.getOrDefault(id, Set.of())) {
                Map<String, Object> u = new LinkedHashMap<>(everyZalvovanUsers.getOrDefault(friend, Map.of("everyZalvovanID", friend)));
                if (owners.containsKey(friend)) u.put("playerID", owners.get(friend));
                (owners.containsKey(friend) ? app : nonApp).add(u);
            }
            return SessionRoutes.ok(Map.of("app", app, "nonApp", nonApp));
        }
    }
}

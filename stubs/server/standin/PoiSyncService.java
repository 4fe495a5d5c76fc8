/*
 * Stand-in for the provider's POI sync server (wsfms host) and its resource server (res host),
 * written from what ipoiSyncMLHandler, PoiSyncAdapter and RestClient send and read. It keeps each
 * signed-in user's POIs in memory, answers the client's SyncML Add / Replace / Delete with a Status
 * each, sends the changes other devices made since the client's FP, stores uploaded photos and
 * serves them again from the res host.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import standin.SignInService.User;
import standin.StandInServer.Request;
import standin.StandInServer.Response;

public class PoiSyncService {

    private static final String POI_TAG = "!!tw.com.velrenia.ipoi.ProfilePoiGpsDataData ";
    private static final String ELSEWHERE = "another-device";

    /** One POI as the server keeps it. */
    public static class Poi {
        public final int id;
        public Map<String, Object> data;
        int createdVersion;
        int version;
        String device;
        public boolean deleted;

        Poi(int id) {
            this.id = id;
        }
    }

    /** One user's POIs and the FP of their last change. */
    static class Store {
        final Map<Integer, Poi> pois = new LinkedHashMap<>();
        int fp;
    }

    private final SignInService signIn;
    private final Map<String, Store> stores = new HashMap<>();
    private final Map<String, byte[]> resources = new HashMap<>();
    private int nextId = 5000;

    PoiSyncService(SignInService signIn) {
        this.signIn = signIn;
    }

    /** A file on the res host, as a photo upload stores it. */
    public synchronized void putResource(String name, byte[] content) {
        resources.put(name, content);
    }

    public synchronized byte[] resource(String name) {
        return resources.get(name);
    }

    /** The user's POIs, deleted ones included. */
    public synchronized List<Poi> pois(String username) {
        return new ArrayList<>(store(username).pois.values());
    }

    public synchronized int fp(String username) {
        return store(username).fp;
    }

    /** A change another device of the user synced: a new POI when id is null, else a changed one. */
    public synchronized Poi changeFromElsewhere(String username, Integer id, Map<String, Object> data) {
        Store store = store(username);
        store.fp++;
        Map<String, Object> copy = new LinkedHashMap<>(data);
        if (id == null) return newPoi(store, copy, ELSEWHERE);
        Poi poi = store.pois.get(id);
        poi.data = copy;
        poi.data.put("id", poi.id);
        touch(store, poi, ELSEWHERE);
        return poi;
    }

    public synchronized void deleteFromElsewhere(String username, int id) {
        Store store = store(username);
        store.fp++;
        Poi poi = store.pois.get(id);
        poi.deleted = true;
        touch(store, poi, ELSEWHERE);
    }

    synchronized Response handle(Request request) {
        if (request.host.startsWith("res.")) {
            if (!request.method.equals("GET") || !request.path.startsWith("app/get/res/")) return new Response(404, "text/plain", "");
            String name = request.path.substring("app/get/res/".length());
            name = URLDecoder.decode(URLDecoder.decode(name, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            byte[] content = resources.get(name);
            return content == null ? new Response(404, "text/plain", "") : new Response(200, "image/jpeg", content);
        }
        User user = signIn.userOf(request.cookie);
        if (user == null) return new Response(403, "application/json", "{\"message\":\"Please sign in.\"}");
        if (!user.validated) return new Response(401, "application/json", "{\"message\":\"Please validate your mailbox.\"}");
        if (request.path.equals("20130412/myPois/sync")) return sync(store(user.username), request.text());
        if (request.path.startsWith("20130412/myPois/photoUpload/")) {
            return upload(store(user.username), request.path.substring("20130412/myPois/photoUpload/".length()), request.body);
        }
        return new Response(404, "text/plain", "");
    }

    private Store store(String username) {
        return stores.computeIfAbsent(username, name -> new Store());
    }

    private Poi newPoi(Store store, Map<String, Object> data, String device) {
        Poi poi = new Poi(nextId++);
        poi.data = data;
        poi.data.put("id", poi.id);
        poi.createdVersion = store.fp;
        store.pois.put(poi.id, poi);
        touch(store, poi, device);
        return poi;
    }

    private static void touch(Store store, Poi poi, String device) {
        poi.version = store.fp;
        poi.device = device;
    }

    private Response sync(Store store, String syncml) {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(syncml.getBytes(StandardCharsets.ISO_8859_1)));
        } catch (Exception e) {
            return new Response(400, "application/json", "{\"message\":\"Malformed SyncML.\"}");
        }
        Element header = (Element) document.getElementsByTagName("SyncHdr").item(0);
        String device = header.getAttribute("DeviceID");
        Element source = (Element) header.getElementsByTagName("SourceClientURI").item(0);
        int clientFp = Integer.parseInt(source.getAttribute("FP"));
        if (clientFp > store.fp + 1) {
            return new Response(409, "application/json", "{\"message\":\"Unknown FP, please sync again from the start.\"}");
        }
        List<Element> commands = new ArrayList<>();
        for (Node sync = document.getElementsByTagName("Sync").item(0); sync != null; sync = sync.getNextSibling()) {
            for (Node child = sync.getFirstChild(); child != null; child = child.getNextSibling()) {
                String name = child.getNodeName();
                if (name.equals("Add") || name.equals("Replace") || name.equals("Delete")) commands.add((Element) child);
            }
        }
        // A client with pending changes sends its last FP plus one.
        int base = commands.isEmpty() ? clientFp : clientFp - 1;
        if (!commands.isEmpty()) store.fp++;

        StringBuilder body = new StringBuilder();
        Set<Integer> answered = new HashSet<>();
        for (Element command : commands) {
            String cmd = command.getNodeName();
            String cmdRef = command.getAttribute("CmdID");
            Map<String, Object> data = readPoi(command.getElementsByTagName("Data").item(0).getTextContent());
            Poi poi = data.get("id") == null ? null : store.pois.get(((Number) data.get("id")).intValue());
            boolean changedElsewhere = poi != null && poi.version > base && !poi.device.equals(device);
            String code;
            Poi answer = null;
            if (cmd.equals("Add")) {
                answer = newPoi(store, data, device);
                code = "201";
            } else if (cmd.equals("Replace")) {
                if (poi == null || poi.deleted) {
                    data.remove("id");
                    answer = newPoi(store, data, device);
                    code = "209.1";
                } else if (changedElsewhere) {
                    answer = poi;
                    code = "209.2";
                } else {
                    poi.data = data;
                    touch(store, poi, device);
                    code = "200";
                }
            } else {
                if (poi != null && changedElsewhere && !poi.deleted) {
                    answer = poi;
                    code = "211.2";
                } else {
                    if (poi != null) {
                        poi.deleted = true;
                        touch(store, poi, device);
                    }
                    code = "200";
                }
            }
            if (poi != null) answered.add(poi.id);
            if (answer != null) answered.add(answer.id);
            body.append("<Status Cmd=\"").append(cmd).append("\" Code=\"").append(code)
                    .append("\" CmdRef=\"").append(escape(cmdRef)).append("\">");
            if (answer != null) body.append(item(answer));
            body.append("</Status>");
        }
        StringBuilder changes = new StringBuilder();
        for (Poi poi : store.pois.values()) {
            if (poi.version > base && !poi.device.equals(device) && !answered.contains(poi.id)) {
                String cmd = poi.deleted ? "Delete" : poi.createdVersion > base ? "Add" : "Replace";
                changes.append('<').append(cmd).append('>').append(item(poi)).append("</").append(cmd).append('>');
            }
        }
        if (changes.length() > 0) body.append("<Sync>").append(changes).append("</Sync>");
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML Version=\"2.0\"><SyncHdr>"
                + "<TargetServerURI FP=\"" + store.fp + "\">Acme/myPois</TargetServerURI></SyncHdr><SyncBody>"
                + body + "</SyncBody></SyncML>";
        return new Response(200, "application/xml", xml);
    }

    private Response upload(Store store, String pid, byte[] multipart) {
        Poi poi = store.pois.get(Integer.valueOf(pid));
        if (poi == null || poi.deleted) return new Response(404, "text/plain", "");
        String text = new String(multipart, StandardCharsets.ISO_8859_1);
        int nameStart = text.indexOf("filename=\"") + "filename=\"".length();
        String fileName = text.substring(nameStart, text.indexOf('"', nameStart));
        int start = text.indexOf("\r\n\r\n") + 4;
        int end = text.lastIndexOf("\r\n--", text.length() - 3);
        resources.put(pid + "/" + fileName, java.util.Arrays.copyOfRange(multipart, start, end));
        return new Response(200, "application/xml",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML><SyncBody><Status Cmd=\"Upload\" Code=\"200\" CmdRef=\""
                        + pid + "\"/></SyncBody></SyncML>");
    }

    /** The client's POI YAML without its class tag, as a map. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> readPoi(String yaml) {
        String untagged = yaml.replaceAll("!!(?!(int|str|bool|float|null|map|seq)\\b)[\\w.$]+", "");
        return new LinkedHashMap<>((Map<String, Object>) new Yaml().load(untagged));
    }

    private static String item(Poi poi) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.FLOW);
        options.setWidth(Integer.MAX_VALUE);
        return "<Item><Data>" + escape(POI_TAG + new Yaml(options).dump(poi.data).trim()) + "</Data></Item>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

// Stand-in of the WPS web API server (an outside server), reached in-process. It takes a bookmark
// permission task (JSON: task_id, file {name, url}, bookmarks [{name, editable}]), reads the document
// from this machine's file service by the url's path, writes each bookmark's permission into the
// document's custom properties ("bookmark.<name>": "editable" or "readonly"), and keeps the result for
// download by its download id and route key.
package wpsapi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.UrlUtil;
import kd.bos.host.Files;

public final class WpsWebApiServer {
    private static final Map<String, byte[]> RESULTS = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong();

    private WpsWebApiServer() {
    }

    /** POST /api/bookmark/permission: {"code":0,"data":{"download_id","route_key"}}, or a code and message. */
    public static String post(String api, String body) {
        JSONObject request = JSON.parseObject(body);
        JSONObject response = new JSONObject();
        String path = UrlUtil.getParam(request.getJSONObject("file").getString("url"), "path");
        byte[] source = path == null ? null : Files.STORAGE.bytes(URLDecoder.decode(path, StandardCharsets.UTF_8));
        if (!"/api/bookmark/permission".equals(api) || source == null) {
            response.put("code", 404);
            response.put("message", "file not found");
            return response.toJSONString();
        }
        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(source));
            ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (Object item : request.getJSONArray("bookmarks")) {
                JSONObject bookmark = (JSONObject) item;
                if (bookmark.containsKey("editable")) {
                    String name = "bookmark." + bookmark.getString("name");
                    String permission = bookmark.getBooleanValue("editable") ? "editable" : "readonly";
                    POIXMLProperties.CustomProperties properties = doc.getProperties().getCustomProperties();
                    if (properties.contains(name)) {
                        properties.getProperty(name).setLpwstr(permission);
                    } else {
                        properties.addProperty(name, permission);
                    }
                }
            }
            doc.write(out);
            String downloadId = request.getString("task_id") + "-" + IDS.incrementAndGet();
            String routeKey = "route-" + Integer.toHexString(downloadId.hashCode());
            RESULTS.put(downloadId + "@" + routeKey, out.toByteArray());
            JSONObject data = new JSONObject();
            data.put("download_id", downloadId);
            data.put("route_key", routeKey);
            response.put("code", 0);
            response.put("data", data);
        } catch (IOException | RuntimeException e) {
            response.put("code", 500);
            response.put("message", e.getMessage());
        }
        return response.toJSONString();
    }

    /** GET /api/download: the converted document, or null. */
    public static byte[] download(String downloadId, String routeKey) {
        return RESULTS.get(downloadId + "@" + routeKey);
    }
}

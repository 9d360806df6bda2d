/*
 * Sends bookmark permissions to the WPS document service and fetches the document it builds.
 * syncBookMarkPermission posts a JSON request and returns the two keys that download then needs,
 * so callers run them in that order.
 */
package kd.conc.conbs.business.helper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import wpsapi.WpsWebApiServer;

/**
 * WPS 文档中台接口帮助类
 */
public class WpsWebApiHelper {
    private static final Log log = LogFactory.getLog(WpsWebApiHelper.class);

    /**
     * 同步书签编辑权限：中台按书签权限生成新文档
     *
     * @param taskId      任务id（附件uid）
     * @param fileName    文件名
     * @param fileUrl     文件下载地址
     * @param permissions 书签权限，每项 name：书签名，editable：是否可编辑
     * @return downloadId、routeKey；失败时为空
     */
    public static Map<String, String> syncBookMarkPermission(String taskId, String fileName, String fileUrl,
            List<Map<String, Object>> permissions) {
        // The request body is {task_id, file:{name, url}, bookmarks}, and the permission list is
        // sent as given.
        JSONObject file = new JSONObject();
        file.put("name", fileName);
        file.put("url", fileUrl);
        JSONObject request = new JSONObject();
        request.put("task_id", taskId);
        request.put("file", file);
        request.put("bookmarks", permissions);
        JSONObject response = JSON.parseObject(WpsWebApiServer.post("/api/bookmark/permission", request.toJSONString()));
        Map<String, String> result = new HashMap<>(2);
        // Any code other than 0 logs the message and returns the empty map, so callers tell
        // failure from success with isEmpty.
        if (response.getIntValue("code") != 0) {
            log.error("书签权限同步失败：" + response.getString("message"));
            return result;
        }
        JSONObject data = response.getJSONObject("data");
        // The service's snake_case keys are renamed to camelCase here; these are the same values
        // download expects.
        result.put("downloadId", data.getString("download_id"));
        result.put("routeKey", data.getString("route_key"));
        return result;
    }

    /**
     * 下载中台生成的文档，不存在时返回 null
     */
    public static InputStream download(String downloadId, String routeKey) {
        byte[] bytes = WpsWebApiServer.download(downloadId, routeKey);
        // A null byte array becomes a null stream; otherwise the whole document is held in memory.
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }
}

/*
 * Service result that is itself a HashMap, so it serializes as a plain map with status, msg and
 * any extra entries put by the caller.
 */
package kd.conc.conbs.common.pojo;

import java.util.HashMap;

/**
 * 服务调用结果：status状态、msg提示，其余为结果数据
 */
public class Result extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public Result(String status, String msg) {
        put("status", status);
        put("msg", msg);
    }

    public Object getStatus() {
        return get("status");
    }

    public String getMsg() {
        // The cast throws ClassCastException if something other than a String was put under "msg".
        return (String) get("msg");
    }
}

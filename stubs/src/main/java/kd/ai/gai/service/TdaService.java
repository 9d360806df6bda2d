// Stand-in of the AI service (an outside server): finds the element (variable) sites of a contract in
// the text it is given. A site is a label followed by a colon and a blank of underscores, such as
// "甲方：________"; its number is the label, and it runs from the colon to the end of the blank, as
// offsets in the text of the paragraphs joined by line breaks.
package kd.ai.gai.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

public class TdaService {
    private static final Pattern SITE = Pattern.compile("([^\\s:：_,，。;；]+)\\s*([:：]\\s*_+)");

    public List<Map<String, Object>> extractVariablesSite(String xDocument) {
        JSONArray paragraphs = JSON.parseObject(xDocument).getJSONArray("paragraphs");
        String text = paragraphs == null ? "" : String.join("\n", paragraphs.toJavaList(String.class));
        List<Map<String, Object>> sites = new ArrayList<>();
        Matcher matcher = SITE.matcher(text);
        while (matcher.find()) {
            Map<String, Object> site = new HashMap<>();
            site.put("number", matcher.group(1));
            site.put("start", matcher.start(2));
            site.put("end", matcher.end(2));
            sites.add(site);
        }
        return sites;
    }
}

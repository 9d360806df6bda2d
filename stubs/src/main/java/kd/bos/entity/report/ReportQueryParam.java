// Stand-in of the host platform (kd.bos): the parameter of a report query, with the custom parameters
// the report form's plug-ins hand to the data plug-in (kept as they are put).
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam {
    private final Map<String, Object> customParam = new HashMap<>();

    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}

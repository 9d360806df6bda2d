// Stand-in of outside code (kd.bplat report engine): the context of a report query: the parameters
// the report form put into the query (its custom parameters, as they are).
package kd.bplat.scmc.report.core;

import java.util.Map;

public class ReportDataCtx {
    private final Map<String, Object> params;

    public ReportDataCtx(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}

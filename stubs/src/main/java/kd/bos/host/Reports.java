// Stand-in host: a report form as the platform runs it. The query (the form's query button) asks the
// report plug-ins verifyQuery (a false stops it), lets them fill the query's parameters (beforeQuery),
// runs the data plug-in the form's metadata names ("report"."data") and puts the rows it gives back into
// the report list.
package kd.bos.host;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public final class Reports {
    private Reports() {
    }

    /** The query: false when a plug-in stopped it; else the report list holds the rows. */
    public static boolean query(FormView view) {
        ReportQueryParam param = new ReportQueryParam();
        for (IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) plugin).verifyQuery(param)) {
                return false;
            }
        }
        view.each(plugin -> {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).beforeQuery(param);
            }
        });
        AbstractReportListDataPlugin data =
            (AbstractReportListDataPlugin) Operations.instance(view.getMeta().getJSONObject("report").getString("data"));
        data.setFormId(view.getFormShowParameter().getFormId());
        list(view).getReportModel().setData(data.query(param, null));
        return true;
    }

    /** The report list of the form (the control its metadata declares as a ReportList). */
    public static ReportList list(FormView view) {
        JSONObject controls = view.getMeta().getJSONObject("controls");
        for (String key : controls.keySet()) {
            if ("ReportList".equals(controls.getString(key))) {
                return view.getControl(key);
            }
        }
        throw new IllegalStateException("no report list");
    }

    /** A click on a hyperlink cell of the report list: its hyperlink listeners. */
    public static void hyperlink(FormView view, String fieldName, int row) {
        ReportList list = list(view);
        HyperLinkClickEvent event = new HyperLinkClickEvent(list, fieldName, row);
        list.getHyperClickListeners().forEach(l -> l.hyperLinkClick(event));
    }
}

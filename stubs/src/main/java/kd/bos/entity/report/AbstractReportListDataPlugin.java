// Stand-in of the host platform (kd.bos): the data plug-in of a report form ("report"."data" of the
// form's metadata): it runs the query and gives back the rows of the report list.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    private String formId;

    /** The report form the query is for. */
    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj);
}

// Stand-in of the host platform (kd.bos): the rows a report list shows, as its last query gave them.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class ReportListModel {
    private final List<Row> rows = new ArrayList<>();

    public void setData(DataSet data) {
        rows.clear();
        data.forEach(rows::add);
    }

    public int getRowCount() {
        return rows.size();
    }

    public Object getValue(int row, String field) {
        return rows.get(row).get(field);
    }
}

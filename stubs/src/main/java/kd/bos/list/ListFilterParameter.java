// Stand-in of the host platform (kd.bos): the filters a list or picker is opened with.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The list's filter (kept beside the other filters). */
    public void setFilter(QFilter filter) {
        qFilters.add(filter);
    }
}

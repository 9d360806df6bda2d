// Stand-in of the host platform (kd.bos): the main data source, the records printed, in order.
package kd.bos.print.core.data.datasource;

import java.util.List;

public class MainDataSource extends PrtDataSource {
    private final List<Object> sortPKIds;

    public MainDataSource(String dsName, String pageId, List<Object> sortPKIds) {
        super(DsType.MAIN, dsName, pageId);
        this.sortPKIds = sortPKIds;
    }

    public List<Object> getSortPKIds() {
        return sortPKIds;
    }
}

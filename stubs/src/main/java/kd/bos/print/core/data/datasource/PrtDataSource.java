// Stand-in of the host platform (kd.bos): a data source of a print template.
package kd.bos.print.core.data.datasource;

public class PrtDataSource {
    private final DsType dsType;
    private final String dsName;
    private final String pageId;

    public PrtDataSource(DsType dsType, String dsName, String pageId) {
        this.dsType = dsType;
        this.dsName = dsName;
        this.pageId = pageId;
    }

    public DsType getDsType() {
        return dsType;
    }

    public String getDsName() {
        return dsName;
    }

    public String getPageId() {
        return pageId;
    }
}

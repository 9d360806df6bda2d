// Stand-in of the host platform (kd.bos): a data source whose rows the print plug-in supplies.
package kd.bos.print.core.data.datasource;

public class CustomDataSource extends PrtDataSource {
    public CustomDataSource(String dsName, String pageId) {
        super(DsType.CUSTOM, dsName, pageId);
    }
}

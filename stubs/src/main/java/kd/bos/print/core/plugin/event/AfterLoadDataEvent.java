// Stand-in of the host platform (kd.bos): fired after a data source of the print is loaded.
package kd.bos.print.core.plugin.event;

import kd.bos.print.core.data.datasource.PrtDataSource;

public class AfterLoadDataEvent extends BeforeLoadDataEvent {
    public AfterLoadDataEvent(PrtDataSource dataSource) {
        super(dataSource);
    }
}

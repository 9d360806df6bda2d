// Stand-in of the host platform (kd.bos): the filter of the source rows a draw offers to its target bill.
package kd.bos.entity.botp.plugin.args;

import kd.bos.orm.query.QFilter;

public class AfterBuildDrawFilterEventArgs {
    private final Object targetDataEntity;
    private QFilter plugFilter;

    public AfterBuildDrawFilterEventArgs(Object targetDataEntity) {
        this.targetDataEntity = targetDataEntity;
    }

    public Object getTargetDataEntity() {
        return targetDataEntity;
    }

    public QFilter getPlugFilter() {
        return plugFilter;
    }

    public void setPlugFilter(QFilter plugFilter) {
        this.plugFilter = plugFilter;
    }
}

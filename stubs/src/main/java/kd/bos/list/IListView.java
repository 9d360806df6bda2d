// Stand-in of the host platform (kd.bos): an open list as its plug-ins see it.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    ListSelectedRow getCurrentSelectedRowInfo();

    ControlFilters getControlFilters();
}

// Stand-in of the host platform (kd.bos): the fields an operation loads.
package kd.bos.entity.plugin;

import java.util.List;

public class PreparePropertysEventArgs {
    private List<String> fieldKeys;

    public PreparePropertysEventArgs(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }

    public void setFieldKeys(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }
}

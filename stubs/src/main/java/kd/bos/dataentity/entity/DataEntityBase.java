// Stand-in of the host platform (kd.bos): the base of a data record, with its pk and change state.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    private final DataEntityState state = new DataEntityState();

    public abstract Object getPkValue();

    public DataEntityState getDataEntityState() {
        return state;
    }
}

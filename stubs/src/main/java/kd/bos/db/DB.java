// Stand-in of the host platform (kd.bos): ids are global longs, so an id finds its record.
package kd.bos.db;

import kd.bos.host.Store;

public class DB {
    public static long genLongId(String tableName) {
        return Store.nextId();
    }

    public static long genGlobalLongId() {
        return Store.nextId();
    }
}

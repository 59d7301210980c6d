// Stand-in for the host platform's database access: ids from the store's sequence.
package kd.bos.db;

import host.Store;

public class DB {

    public static long genLongId(String tableName) {
        return Store.nextId();
    }

    public static long genGlobalLongId() {
        return Store.nextId();
    }
}

// Stand-in of the host platform (kd.bos): hands out entity types read from the app metadata.
package kd.bos.entity;

import kd.bos.host.Metadata;

public class EntityMetadataCache {
    /** The entity's operations: each a map with its key, type, permission (item ids, comma list), ... */
    public static java.util.List<java.util.Map<String, Object>> getDataEntityOperate(String entityName) {
        return new java.util.ArrayList<>(Metadata.get(entityName).getOperations().values());
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.get(entityName);
    }
}

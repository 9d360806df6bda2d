// Stand-in of the host platform (kd.bos): entity types from the app metadata.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Metadata;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityId) {
        return Metadata.get(entityId);
    }
}

// Stand-in of the host platform (kd.bos): the records of a conversion, found by entity key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> entities = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public void add(String entityKey, ExtendedDataEntity entity) {
        entities.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(entity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return entities.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }
}

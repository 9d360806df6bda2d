// Stand-in of the host platform (kd.bos): the type of a main entity (a bill or base data) with the
// operations, operation plug-ins and validators that the app metadata binds to it.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private final Map<String, Map<String, Object>> operations = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    /** The operation's metadata: key, type (its own effect), plugins and validators (class names). */
    public Map<String, Object> getOperation(String key) {
        return operations.get(key);
    }

    /** This entity and the row types of its entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (DynamicProperty p : getProperties()) {
            if (p instanceof EntryProp && p.getItemType() instanceof EntityType) {
                all.put(p.getName(), (EntityType) p.getItemType());
            }
        }
        return all;
    }

    public Map<String, Map<String, Object>> getOperations() {
        return operations;
    }
}

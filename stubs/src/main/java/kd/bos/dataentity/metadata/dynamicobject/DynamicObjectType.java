// Stand-in of the host platform (kd.bos): the type of a DynamicObject, an entity or an entry row.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final DataEntityPropertyCollection ordered = new DataEntityPropertyCollection(this);

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addProperty(DynamicProperty property) {
        if (properties.put(property.getName(), property) == null) {
            property.setOrdinal(ordered.size());
            ordered.add(property);
        }
    }

    public DynamicProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public DataEntityPropertyCollection getProperties() {
        return ordered;
    }

    @Override
    public String toString() {
        return name;
    }
}

// Stand-in of the host platform (kd.bos): a combo field with its items (value and display name).
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {
    private final Map<String, String> items = new LinkedHashMap<>();

    /** items: "A:name|B:name" (a value without a name is its own name). */
    public ComboProp(String name, String items, Object defaultValue) {
        super(name, "combo", null, defaultValue, null);
        if (items != null) {
            for (String item : items.split("\\|")) {
                String[] parts = item.split(":", 2);
                this.items.put(parts[0], parts.length > 1 ? parts[1] : parts[0]);
            }
        }
    }

    /** The display name of the item with this value, or null. */
    public String getItemByName(String value) {
        return items.get(value);
    }
}

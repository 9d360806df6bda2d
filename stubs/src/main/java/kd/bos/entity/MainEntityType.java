// Stand-in of the host platform (kd.bos): the type of a main entity (a bill or base data) with the
// operations, operation plug-ins and validators that the app metadata binds to it.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Metadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private final Map<String, Map<String, Object>> operations = new LinkedHashMap<>();
    private LocaleString displayName;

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

    /** The app the entity belongs to: "app" of its metadata, or null. */
    public String getAppId() {
        JSONObject form = Metadata.form(getName());
        return form == null ? null : form.getString("app");
    }

    /** The entity's name as users read it (the metadata's "name"; else its number). */
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(getName()) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }
}

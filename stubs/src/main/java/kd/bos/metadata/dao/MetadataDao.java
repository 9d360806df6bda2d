// Stand-in of the host platform (kd.bos): the design metadata store. A form's runtime metadata holds
// its controls, as the app metadata's "controls" name them (a web-office control is a WebOfficeAp).
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Metadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.WebOfficeAp;

public class MetadataDao {
    /** The form's metadata id (its number here), or null when there is none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return Metadata.form(number) == null ? null : number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        FormMetadata meta = new FormMetadata();
        JSONObject controls = Metadata.form(id).getJSONObject("controls");
        if (controls != null) {
            for (String key : controls.keySet()) {
                ControlAp<?> ap = "WebOffice".equals(controls.getString(key)) ? new WebOfficeAp() : new ControlAp<>();
                ap.setKey(key);
                meta.getItems().add(ap);
            }
        }
        return meta;
    }
}

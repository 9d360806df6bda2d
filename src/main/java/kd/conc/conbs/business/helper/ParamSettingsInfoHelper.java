/*
 * Reads one custom application parameter from mscon_paramsettings through the cached loader. It
 * matches the row whose number equals the key and returns that row's value as a string, or null
 * when no row matches.
 */
package kd.conc.conbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 参数设置帮助类：读取应用的自定义参数
 */
public class ParamSettingsInfoHelper {
    private static final String PARAM_SETTINGS = "mscon_paramsettings";

    /**
     * 自定义参数的值，未设置时为null
     *
     * @param key 参数标识
     */
    public static Object getDefineParameter(String key) {
        DynamicObject param = BusinessDataServiceHelper.loadSingleFromCache(PARAM_SETTINGS, "number,value",
                new QFilter("number", "=", key).toArray());
        return param == null ? null : param.getString("value");
    }
}

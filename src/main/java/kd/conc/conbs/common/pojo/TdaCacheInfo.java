/*
 * Smart-drafting attachment cache entry: a name with its list of TdaAttachInfo records.
 */
package kd.conc.conbs.common.pojo;

import java.util.List;

/**
 * 智能起草的附件缓存：名称及附件列表
 */
public class TdaCacheInfo {
    private String name;
    /**
     * Null until setData is called; no empty list is made by default.
     */
    private List<TdaAttachInfo> data;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<TdaAttachInfo> getData() {
        return data;
    }

    public void setData(List<TdaAttachInfo> data) {
        this.data = data;
    }
}

/*
 * Review item group for the risk panel, with an id and an item list that only grows.
 */
package kd.conc.conbs.common.pojo.inspect.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 审查项分组
 */
public class Group {
    private String id;
    /**
     * Starts empty and has no setter; addItems appends, so repeated calls add up.
     */
    private List<InspectItemVo> items = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<InspectItemVo> getItems() {
        return items;
    }

    public void addItems(List<InspectItemVo> items) {
        this.items.addAll(items);
    }
}

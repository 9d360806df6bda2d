/*
 * One review item as shown in the risk panel: its id, name and the text of each risk found.
 */
package kd.conc.conbs.common.pojo.inspect.vo;

import java.util.List;

/**
 * 审查项结果（风险面板展示）：审查项id、名称、风险点数量及各风险点的文本
 */
public class InspectItemVo {
    private String id;
    private String name;
    /**
     * Null until setRisks is called.
     */
    private List<String> risks;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getRisks() {
        return risks;
    }

    public void setRisks(List<String> risks) {
        this.risks = risks;
    }
}

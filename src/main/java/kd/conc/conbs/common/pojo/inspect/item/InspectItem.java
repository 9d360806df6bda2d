/*
 * Review item definition with its id, name, owning group id, and the tool code, such as llm or
 * sensitive, that runs the check.
 */
package kd.conc.conbs.common.pojo.inspect.item;

/**
 * 审查项：id、名称、分组及审查工具（llm大模型，sensitive敏感词）
 */
public class InspectItem {
    private String id;
    private String name;
    /**
     * Matches Group.id when items are gathered into panel groups.
     */
    private String groupId;
    private String inspectTool;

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

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getInspectTool() {
        return inspectTool;
    }

    public void setInspectTool(String inspectTool) {
        this.inspectTool = inspectTool;
    }
}

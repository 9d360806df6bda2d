/*
 * Risk panel payload: the review task id, the method that tells the panel whether to init or
 * update, and the grouped item results.
 */
package kd.conc.conbs.common.pojo.inspect.vo;

import java.util.List;

/**
 * 风险面板数据：审查任务id、方法（init初始化，update更新）及分组数据
 */
public class TaskResult {
    private String taskId;
    private String method;
    /**
     * Null until setData is called.
     */
    private List<Group> data;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public List<Group> getData() {
        return data;
    }

    public void setData(List<Group> data) {
        this.data = data;
    }
}

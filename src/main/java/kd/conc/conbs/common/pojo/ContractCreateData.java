/*
 * Carries the data needed to create a contract: the sample contract's attachment field and key,
 * whether to extract contract elements, and the uploaded attachment panel files. Other values ride
 * in the free-form data map, which the constructors never fill, so it stays null until setData.
 */
package kd.conc.conbs.common.pojo;

import java.util.List;
import java.util.Map;

/**
 * 合同创建数据：上传的合同文件（附件面板数据）、范本合同文件以及是否智能起草
 */
public class ContractCreateData {
    /** 范本合同的附件字段文件 */
    private String modelContFiled;
    /** 范本合同主键 */
    private String modelContId;
    /** 是否智能起草（提取合同要素） */
    private boolean extractFiled;
    /** 附件面板的文件：uid、name、url、relativeUrl */
    private List<Map<String, Object>> attachmentList;
    /** 其他数据 */
    private Map<String, Object> data;

    /**
     * Leaves every field null and extractFiled false; set each one by its setter.
     */
    public ContractCreateData() {
    }

    /**
     * Shorthand for the full constructor with extractFiled false, so element extraction is off.
     */
    public ContractCreateData(String modelContFiled, String modelContId, List<Map<String, Object>> attachmentList) {
        this(modelContFiled, modelContId, false, attachmentList);
    }

    public ContractCreateData(String modelContFiled, String modelContId, boolean extractFiled,
            List<Map<String, Object>> attachmentList) {
        this.modelContFiled = modelContFiled;
        this.modelContId = modelContId;
        this.extractFiled = extractFiled;
        // The list is stored as passed, so changes the caller later makes to it show through
        // getAttachmentList.
        this.attachmentList = attachmentList;
    }

    public String getModelContFiled() {
        return modelContFiled;
    }

    public void setModelContFiled(String modelContFiled) {
        this.modelContFiled = modelContFiled;
    }

    public String getModelContId() {
        return modelContId;
    }

    public void setModelContId(String modelContId) {
        this.modelContId = modelContId;
    }

    public boolean isExtractFiled() {
        return extractFiled;
    }

    public void setExtractFiled(boolean extractFiled) {
        this.extractFiled = extractFiled;
    }

    public List<Map<String, Object>> getAttachmentList() {
        return attachmentList;
    }

    public void setAttachmentList(List<Map<String, Object>> attachmentList) {
        this.attachmentList = attachmentList;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}

/*
 * Holds the data of a supplier monitoring callback: a change type, the supplier name and a list of
 * risk entries. Each entry has a risk type number, a type name and a risk payload of any object
 * type. There are only plain getters and setters, and the list is stored and returned as given,
 * with no copy or null check.
 */
package kd.conc.cons.common.pojo;

import java.util.List;

/**
 * @Description 供方监控回调实体
 */
public class SupplierMonitorCallBackInfo {
    /**
     * 操作类型
     */
    private String changeType;

    /**
     * 供应商名称
     */
    private String supplierName;


    /**
     * 风险信息列表
     */
    private List<SupplierRiskInfo> riskInfoList;

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    public List<SupplierRiskInfo> getRiskInfoList() {
        return riskInfoList;
    }

    public void setRiskInfoList(List<SupplierRiskInfo> riskInfoList) {
        this.riskInfoList = riskInfoList;
    }

    /**
     * A static nested class, so risk entries can be built without an outer instance. riskInfo is
     * typed Object, so readers must check its runtime type before use.
     */
    public static class SupplierRiskInfo {
        private String riskTypeNumber;
        private String riskTypeName;
        private Object riskInfo;

        public String getRiskTypeNumber() {
            return riskTypeNumber;
        }

        public void setRiskTypeNumber(String riskTypeNumber) {
            this.riskTypeNumber = riskTypeNumber;
        }

        public String getRiskTypeName() {
            return riskTypeName;
        }

        public void setRiskTypeName(String riskTypeName) {
            this.riskTypeName = riskTypeName;
        }

        public Object getRiskInfo() {
            return riskInfo;
        }

        public void setRiskInfo(Object riskInfo) {
            this.riskInfo = riskInfo;
        }
    }
}

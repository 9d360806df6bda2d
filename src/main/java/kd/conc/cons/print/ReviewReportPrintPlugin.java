/*
 * Feeds a review task's print template with the contract it reviewed and the AI review results.
 * beforeLoadData uses the first review task id of the main data source to fill the plugin's
 * fields. loadCustomData then builds the contract_info rows from these fields, and beforeOutputRow
 * reads the party C flag. The fields therefore have to be filled in beforeLoadData before the
 * later events use them. When one data source contains both the contract row and the AI term rows,
 * the two kinds of data share the leading rows.
 */
package kd.conc.cons.print;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.DsType;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.DecimalField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputRowEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.ReviewTaskHelper;
import kd.conc.conbs.common.utils.BigDecimalUtil;

public class ReviewReportPrintPlugin extends AbstractPrintPlugin {

    /**
     * Print field values keyed by template binding name, filled once in prepareContractInfo and
     * copied into one contract_info row.
     */
    private final Map<String, Field<?>> data = new HashMap<>();

    /**
     * Set when the contract has no party C name, so template rows bound to partc are suppressed.
     */
    private boolean isHiddenPartC = false;

    /**
     * AI审查结果
     */
    private List<Map<String, Object>> aiCheckResult;

    @Override
    public void beforeLoadData(BeforeLoadDataEvent evt) {
        PrtDataSource dataSource = evt.getDataSource();
        // Only the main data source of review tasks is handled; other data sources and other main
        // entities are left unchanged.
        if(dataSource.getDsType() != DsType.MAIN || !"mscon_reviewtask".equals(dataSource.getDsName())){
            return;
        }
        MainDataSource mainDataSource = (MainDataSource)dataSource;
        List<Object> sortPkIds = mainDataSource.getSortPKIds();
        if(sortPkIds == null || sortPkIds.isEmpty()){
            return;
        }
        // Only the first sorted id is used, so a batch print of several review tasks shows the
        // contract and AI data of the first task on every page.
        prepareContractInfo(sortPkIds.get(0));
    }

    @Override
    public void afterLoadData(AfterLoadDataEvent evt) {

    }

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        CustomDataSource dataSource = evt.getDataSource();
        List<DataRowSet> customDataRows = evt.getCustomDataRows();
        String dsName = dataSource.getDsName();
        if("contract_info".equals(dsName)){
            // The contract row is added only if prepareContractInfo found a contract; otherwise
            // the AI terms start at row zero.
            if(!data.isEmpty()){
                DataRowSet conInfoDataRowSet = getConInfoDataRowSet();
                customDataRows.add(conInfoDataRowSet);
            }
            completeAiInfo(customDataRows, dataSource.getPageId());
        }
    }

    @Override
    public void beforeOutputRow(BeforeOutputRowEvent evt) {
        if(isHiddenPartC){
            // Scans the cells of the row being output; when any cell is bound to partc, the whole
            // row is cancelled instead of printing an empty party C line.
            int cellCount = evt.getCellCount();
            for (int i = 0; i < cellCount; i++) {
                if("partc".equals(evt.getCell(i).getBindField())){
                    evt.setCancleOutput(true);
                    return;
                }
            }
        }
    }

    /**
     * 准备合同信息
     * @param reviewTaskId 审查任务单id
     */
    private void prepareContractInfo(Object reviewTaskId){
        DynamicObject reviewTask = BusinessDataServiceHelper.loadSingle(reviewTaskId, "mscon_reviewtask", "id,reviewsourceentity,reviewsourceid,modiflevel,similarity");
        if(reviewTask == null){
            return;
        }
        // The AI results are taken before the source checks, so they still print when the reviewed
        // contract cannot be found.
        aiCheckResult = ReviewTaskHelper.getAiCheckNewResult(reviewTask);
        String reviewSourceEntity = reviewTask.getString("reviewsourceentity");
        long reviewSourceId = reviewTask.getLong("reviewsourceid");
        // A zero id or an empty entity name means the task has no reviewed source, so no contract
        // fields are filled and data stays empty.
        if(reviewSourceId == 0 || StringUtils.isEmpty(reviewSourceEntity)){
            return;
        }
        // The contract is loaded from the entity named on the task, so this works for any source
        // entity that has these fields.
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(reviewSourceEntity, "id,settlecurrency,parta.name,partb.name,partc.name,partd.name," +
                        "signallamount,totalallamount,project.name,modelcontract.id,modelcontract.name",
                new QFilter("id", "=", reviewSourceId).toArray());
        if(contract == null){
            return;
        }
        data.put("parta", new TextField(contract.getString("parta.name")));
        data.put("partb", new TextField(contract.getString("partb.name")));
        String partC = contract.getString("partc.name");
        // The empty partc value is still stored below, so the binding resolves; the flag set here
        // only hides its row.
        if(StringUtils.isEmpty(partC)){
            isHiddenPartC = true;
        }
        data.put("partc", new TextField(partC));
        data.put("partd", new TextField(contract.getString("partd.name")));
        data.put("project", new TextField(contract.getString("project.name")));
        data.put("modelsource", new TextField(contract.getString("modelcontract.name")));
        // The amount is taken from signallamount. When a settlement currency exists, it receives
        // that currency's precision and symbol, so an amtprecision of 2 prints two decimal places
        // with the currency sign.
        DecimalField totalAllAmount = new DecimalField(contract.getBigDecimal("signallamount"));
        DynamicObject settleCurrency = contract.getDynamicObject("settlecurrency");
        if(settleCurrency != null){
            totalAllAmount.setScale(settleCurrency.getInt("amtprecision"));
            totalAllAmount.setSymbol(settleCurrency.getString("sign"));
        }
        data.put("amount", totalAllAmount);
        String modifyLevelDisplayName = getIsModelModifyDisplayName(reviewTask);
        final BigDecimal similarity = reviewTask.getBigDecimal("similarity");
        if(StringUtils.isNotEmpty(modifyLevelDisplayName)){
            data.put("ismodifyredterm", new TextField(modifyLevelDisplayName));
        }
        if(BigDecimalUtil.isNotBlank(similarity)){
            // Similarity is printed with two decimals and a percent sign; for example, 87.456
            // becomes "87.46%".
            data.put("modelsimilarity", new TextField(String.format("%.2f%%", similarity.doubleValue())));
        }
    }

    /**
     * 获取是否模板修改翻译名称
     * @param reviewTask 审查任务单
     * @return 是否模板修改翻译名称
     */
    private String getIsModelModifyDisplayName(DynamicObject reviewTask){
        String modifyLevel = reviewTask.getString("modiflevel");
        if(StringUtils.isEmpty(modifyLevel)) {
            return null;
        }
        // The stored combo value is turned into its display text through the modiflevel combo
        // property's item lookup; if the property is absent, null is returned and the field is not
        // added.
        ComboProp isModelModify = (ComboProp) reviewTask.getDataEntityType().getProperties().get("modiflevel");
        if(isModelModify != null){
            return isModelModify.getItemByName(modifyLevel);
        }
        return null;
    }

    /**
     * 补充ai审查信息，需要的话添加数据行
     * @param customDataRows 数据行
     * @param pageId 页面id
     */
    private void completeAiInfo(List<DataRowSet> customDataRows, String pageId){
        if(aiCheckResult != null){
            int termSize = aiCheckResult.size();
            // Pads the row list so that each AI term has a row; existing rows, including the
            // contract row, are reused from index zero.
            int addSize = getAddSize(customDataRows.size(), termSize);
            for (int i = 0; i < addSize; i++) {
                customDataRows.add(new DataRowSet());
            }
            for (int i = 0; i < termSize; i++) {
                // Term i is written into row i. With one contract row and three terms, two rows
                // are added and the first term shares row zero with the contract fields.
                DataRowSet dataRowSet = customDataRows.get(i);
                Map<String, Object> map = aiCheckResult.get(i);
                String termType = (String)map.get("termtype");
                // Missing term values are skipped rather than put as null, which leaves those
                // cells empty.
                if(termType != null){
                    dataRowSet.put("termtype", new TextField(termType));
                }
                String termName = (String)map.get("termname");
                if(termName != null){
                    dataRowSet.put("termname", new TextField(termName));
                }
                String termResult = (String)map.get("termresult");
                if(termResult != null){
                    dataRowSet.put("termresult", new TextField(termResult));
                }
            }
        }
    }

    private int getAddSize(int dataSize, int termSize){
        // Returns how many rows are missing: dataSize 1 with termSize 3 gives 2, while dataSize 4
        // with termSize 3 gives 0.
        if(termSize > dataSize){
            return termSize - dataSize;
        }
        return 0;
    }

    /**
     * 构造合同信息数据行
     * @return 合同信息数据行
     */
    private DataRowSet getConInfoDataRowSet(){
        // Copies every prepared field into a new row under its binding name, so the template reads
        // the contract values as one record.
        DataRowSet dataRowSet = new DataRowSet();
        for (Map.Entry<String, Field<?>> entry : data.entrySet()) {
            dataRowSet.put(entry.getKey(), entry.getValue());
        }
        return dataRowSet;
    }

}

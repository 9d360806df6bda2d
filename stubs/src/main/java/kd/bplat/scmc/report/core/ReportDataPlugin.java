// Stand-in of outside code (kd.bplat report engine): the data plug-in of a report form. Its setup is
// "report" of the form's metadata: the hook ("handle"), the report columns ("columns") and the source
// blocks ("blocks": entity to report column to source field). It builds the blocks, lets the hook set
// up the columns and blocks, queries each block's entity in the store with the block's filter, and
// gives back the rows under the report columns.
package kd.bplat.scmc.report.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.host.Metadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

public class ReportDataPlugin extends AbstractReportListDataPlugin {
    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        JSONObject conf = Metadata.form(getFormId()).getJSONObject("report");
        ReportDataCtx ctx = new ReportDataCtx(queryParam.getCustomParam());
        IReportDataHandle handle;
        try {
            handle = (IReportDataHandle) Class.forName(conf.getString("handle")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(conf.getString("handle"), e);
        }
        Set<String> repoCols = new LinkedHashSet<>(conf.getJSONArray("columns").toJavaList(String.class));
        handle.handleBigtableCols(repoCols, ctx);
        List<SrcBlockConf> blocks = new ArrayList<>();
        JSONObject blockConfs = conf.getJSONObject("blocks");
        for (String entity : blockConfs.keySet()) {
            blocks.add(new SrcBlockConf(entity, blockConfs.getJSONObject(entity).toJavaObject(Map.class)));
        }
        handle.modifyBlocks(blocks, ctx);
        List<Row> rows = new ArrayList<>();
        for (SrcBlockConf block : blocks) {
            handle.handleBlockDataSelectCols(repoCols, block, ctx);
            List<String> select = new ArrayList<>();
            for (String col : repoCols) {
                String src = block.getRepoColFullSrcColMap().get(col);
                if (src != null) {
                    select.add(src + " " + col);
                }
            }
            QFilter[] filters = block.getDataFs() == null ? null : block.getDataFs().toArray();
            QueryServiceHelper.queryDataSet("report", block.getSrcEntity(), String.join(",", select), filters, null)
                .forEach(rows::add);
        }
        return new DataSet(rows);
    }
}

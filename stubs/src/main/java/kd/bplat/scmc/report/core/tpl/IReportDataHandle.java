// Stand-in of outside code (kd.bplat report engine): the hook of a report: it picks the report columns,
// maps a block's columns and sets up the blocks (their filters) before the engine queries them.
package kd.bplat.scmc.report.core.tpl;

import java.util.List;
import java.util.Set;

import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;

public interface IReportDataHandle {
    void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx);

    void handleBlockDataSelectCols(Set<String> repoColFilter, SrcBlockConf blockConf, ReportDataCtx ctx);

    void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx);
}

/*
 * Plugs into the report engine's data hooks to adapt blocks whose source entity is mscon_contract:
 * it maps the report's _c columns to contract fields and appends conditions built from the query
 * parameters to each such block's data filter. modifyBlocks builds the condition list once from
 * the context parameters, then fills the column map for every block and, for contract blocks only,
 * ANDs each condition into the block filter. Each parameter is optional, and an absent or empty
 * one adds no condition.
 */
package kd.conc.cons.report.synthesis;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.conc.cons.report.helper.MultiOrgHelper;
import kd.conc.cons.report.helper.SynthesisRptHelper;

public class SynthesisReportHandle implements IReportDataHandle {
	
	@Override
	public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
		// Requests id_c among the report columns; contract blocks map it to the contract id below.
		repoColFilter.add("id_c");
	}
	
	@Override
	public void handleBlockDataSelectCols(Set<String> repoColFilter, SrcBlockConf blockConf, ReportDataCtx ctx) {
		String srcEntity = blockConf.getSrcEntity();
		handleBlockDataSelectCols(blockConf);
		if ("mscon_contract".equals(srcEntity)) {
		}
	}
	
	private void handleBlockDataSelectCols(SrcBlockConf blockConf) {
		String srcEntity = blockConf.getSrcEntity();
		if ("mscon_contract".equals(srcEntity)) {
			Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
			// putIfAbsent keeps any mapping already configured, so the repeated calls from both
			// hooks are harmless; for example parta_c reads the source field parta.
			repoColFullSrcColMap.putIfAbsent("id_c", "id");
			repoColFullSrcColMap.putIfAbsent("patype_c", "patype");
			repoColFullSrcColMap.putIfAbsent("parta_c", "parta");
			repoColFullSrcColMap.putIfAbsent("pbtype_c", "pbtype");
			repoColFullSrcColMap.putIfAbsent("partb_c", "partb");
			repoColFullSrcColMap.putIfAbsent("pctype_c", "pctype");
			repoColFullSrcColMap.putIfAbsent("partc_c", "partc");
			repoColFullSrcColMap.putIfAbsent("pdtype_c", "pdtype");
			repoColFullSrcColMap.putIfAbsent("partd_c", "partd");
		}
	}

	@Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector,ReportDataCtx ctx) {

        //全局参数过滤条件
        Map<String, Object> params = ctx.getParams();
        // Built once per call and shared across all contract blocks.
        List<QFilter> generalFs = this.getGeneralFilter(params);

        for (SrcBlockConf srcBlockConf : blockCollector) {
			handleBlockDataSelectCols(srcBlockConf);
            String srcEntity = srcBlockConf.getSrcEntity();
            QFilter dataFs = srcBlockConf.getDataFs();
            // A block without a filter gets an always-true one stored on it first, so conditions
            // added below land on the object the block holds.
            if (dataFs == null){
                dataFs = QFilter.of("1=1");
                srcBlockConf.setDataFs(dataFs);
            }
            if ("mscon_contract".equals(srcEntity)) {
                for (QFilter ctxFixedFs : generalFs) {
                    dataFs.and(ctxFixedFs);
                }
            }
        }
    }

    private List<QFilter> getGeneralFilter(Map<String, Object> params) {
        List<QFilter> list = new ArrayList<>();

        // Multi-select parameters are collections of rows referencing base data; their primary
        // keys feed "in" conditions.
        DynamicObjectCollection org = (DynamicObjectCollection) params.get("orgid");
        if (org != null && !org.isEmpty()) {
            List<Object> ids = MultiOrgHelper.getBaseDataIds(org);
            list.add(new QFilter("org", "in", ids));
        }

		//合同类别
		DynamicObjectCollection conttypeid = (DynamicObjectCollection) params.get("conttypeid");
		if (conttypeid != null && !conttypeid.isEmpty()) {
			List<Object> conttypeids = MultiOrgHelper.getBaseDataIds(conttypeid);
			list.add(new QFilter("conttype", "in", conttypeids));
		}

		//模型
		DynamicObjectCollection modelcontractid = (DynamicObjectCollection) params.get("modelcontractid");
		if (modelcontractid != null && !modelcontractid.isEmpty()) {
			List<Object> modelcontractids = MultiOrgHelper.getBaseDataIds(modelcontractid);
			list.add(new QFilter("modelcontract", "in", modelcontractids));
		}

		Set<String> set= new HashSet<>();
		set.add("bd_customer");
		set.add("bd_supplier");

		//甲方类型
		String patype = (String) params.get("patype");
		// A blank or missing party type skips both the type and the party conditions; parties are
		// only read when a type is chosen.
		if (patype != null && !patype.trim().equals("")) {
			list.add(new QFilter("patype", "=", patype));
			//甲方
			DynamicObjectCollection parta = (DynamicObjectCollection) params.get("parta");
			if (parta != null && !parta.isEmpty()) {
				List<Object> partaids = getBaseDataIdsForCS(parta,patype);
				// For customer or supplier types the ids are master ids, and a contract matches
				// when either its party's masterid or the party itself is among them; other types
				// compare party keys directly.
				if (set.contains(patype)) {
					list.add(new QFilter("parta.masterid", "in", partaids).or("parta", "in", partaids));
				}else {
					list.add(new QFilter("parta", "in", partaids));
				}
			}
		}

		//乙方类型
		String pbtype = (String) params.get("pbtype");
		if (pbtype != null && !pbtype.trim().equals("")) {
			list.add(new QFilter("pbtype", "=", pbtype));
			//乙方
			DynamicObjectCollection partb = (DynamicObjectCollection) params.get("partb");
			if (partb != null && !partb.isEmpty()) {
				List<Object> partbids = getBaseDataIdsForCS(partb,pbtype);
				if (set.contains(pbtype)) {
					list.add(new QFilter("partb.masterid", "in", partbids).or("partb", "in", partbids));
				}else {
					list.add(new QFilter("partb", "in", partbids));
				}
			}
		}

		//提交人
		DynamicObjectCollection applyid = (DynamicObjectCollection) params.get("applyid");
		if (applyid != null && !applyid.isEmpty()) {
			List<Object> applyids = MultiOrgHelper.getBaseDataIds(applyid);
			list.add(new QFilter("user", "in", applyids));
		}

		//合同状态
		DynamicObjectCollection contstatusid = (DynamicObjectCollection) params.get("contstatusid");
		if (contstatusid != null && !contstatusid.isEmpty()) {
			List<Object> contstatusids = MultiOrgHelper.getBaseDataIds(contstatusid);
			list.add(new QFilter("contstatus", "in", contstatusids));
		}

		DynamicObjectCollection billnoid = (DynamicObjectCollection) params.get("billnoid");
		if (billnoid != null && !billnoid.isEmpty()) {
			// Bill numbers are matched as number strings taken from the selected records, not as
			// keys.
			List<Object> billnoids = SynthesisRptHelper.getBaseDataIdsForBillNo(billnoid);
			list.add(new QFilter("billno", "in", billnoids));
		}

		Date startdate = (Date) params.get("startdate");
		Date enddate = (Date) params.get("enddate");
		// The date range applies only when both ends are given, and includes both; a single bound
		// is ignored.
		if (startdate != null && enddate != null) {
			list.add(new QFilter("biztime", ">=", startdate).and(new QFilter("biztime", "<=", enddate)));
		}
        return list;
    }


	/**
	 * 获取基础资料ID列表：客户、供应商取masterid，其余取Pkvalue
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> getBaseDataIdsForCS(DynamicObjectCollection dys,String type){
		Set<String> set= new HashSet<>();
		set.add("bd_customer");
		set.add("bd_supplier");
		List<T> ids = new ArrayList<>(20);
		if(dys!=null) {
			for (DynamicObject dy: dys) {
				// The type is the same for every row; customer and supplier rows contribute the
				// referenced record's masterid, others its primary key. A null collection yields
				// an empty list.
				if (set.contains(type)) {
					ids.add((T) dy.getDynamicObject("fbasedataid").get("masterid"));
				}else {
					ids.add((T) dy.getDynamicObject("fbasedataid").getPkValue());
				}
			}
		}
		return ids;
	}
    

}

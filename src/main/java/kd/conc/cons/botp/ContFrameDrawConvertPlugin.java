/*
 * While the frame source list is built for a pull, limits candidates to the frame ids that
 * ConFrameOrgScopeHelper returns for the target bill, ANDed onto any existing plugin filter. On a
 * draw it also records a per-session marker in the app cache.
 */
package kd.conc.cons.botp;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.orm.query.QFilter;
import kd.conc.conbs.business.helper.ConFrameOrgScopeHelper;
import kd.conc.conbs.business.helper.MsconAppCacheHelper;

/**
 * 拉单时按权限范围过滤框架的转换插件
 */
public class ContFrameDrawConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs e) {
        super.afterBuildDrawFilter(e);
        DynamicObject dataEntity = (DynamicObject) e.getTargetDataEntity();
        // 获取当前用户的权限范围 并将id过滤框架当中
        List<Long> frameIdList = ConFrameOrgScopeHelper.getFrameIdList(dataEntity);
        QFilter filter = new QFilter("id", "in", frameIdList);
        QFilter plugFilter = e.getPlugFilter();
        if (plugFilter == null) {
            e.setPlugFilter(filter);
        } else {
            e.getPlugFilter().and(filter);
        }

        //拉单时在缓存中按会话放入标记
        if (ConvertOpType.Draw.getValue() == getOpType().getValue()) {
            MsconAppCacheHelper.put("con_draw_" + RequestContext.get().getGlobalSessionId(), "true");
        }
    }
}

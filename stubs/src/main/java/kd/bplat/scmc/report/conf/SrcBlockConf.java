// Stand-in of outside code (kd.bplat report engine): a source block of a report: the entity it reads,
// its report columns mapped to source fields, and its data filter.
package kd.bplat.scmc.report.conf;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class SrcBlockConf {
    private final String srcEntity;
    private final Map<String, String> repoColFullSrcColMap;
    private QFilter dataFs;

    public SrcBlockConf(String srcEntity, Map<String, String> repoColFullSrcColMap) {
        this.srcEntity = srcEntity;
        this.repoColFullSrcColMap = new LinkedHashMap<>(repoColFullSrcColMap);
    }

    public String getSrcEntity() {
        return srcEntity;
    }

    public Map<String, String> getRepoColFullSrcColMap() {
        return repoColFullSrcColMap;
    }

    public QFilter getDataFs() {
        return dataFs;
    }

    public void setDataFs(QFilter dataFs) {
        this.dataFs = dataFs;
    }
}

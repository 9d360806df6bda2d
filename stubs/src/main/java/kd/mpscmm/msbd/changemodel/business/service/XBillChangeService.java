// Stand-in of outside code (kd.mpscmm change framework): the base of a change service; the framework
// reads the entries a change bill may change, and their toolbar and fields, from getXBillEntryAndOp.
package kd.mpscmm.msbd.changemodel.business.service;

import java.util.HashMap;
import java.util.Map;

public class XBillChangeService {
    public Map<String, Map<String, String>> getXBillEntryAndOp() {
        return new HashMap<>();
    }
}

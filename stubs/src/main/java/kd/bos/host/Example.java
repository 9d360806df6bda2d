// Stand-in host: the README's start example. Puts two versions of a model contract into the store,
// audits the new one through the driver and prints which version stays enabled.
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Stores a type and versions V1, V2 of MB-001, audits V2 and prints both versions' status and
 * enable; then saves MB-002 with the type entered twice, printing the result.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) {
        Driver.reset();
        DynamicObject type = Driver.put("mscon_type", "number", "T01", "name", "采购合同");
        DynamicObject v1 = Driver.record("mscon_modelcontract", "number", "MB-001", "name", "采购合同范本",
            "version", "V1", "status", "C", "enable", "1");
        v1.getDynamicObjectCollection("applytypeentry").addNew().set("entrycontype", type);
        Driver.put(v1);
        DynamicObject v2 = Driver.put("mscon_modelcontract", "number", "MB-001", "name", "采购合同范本",
            "version", "V2", "mainmodelcontractid", v1.getPkValue());

        OperationResult result = Driver.invoke("mscon_modelcontract", "audit", null, v2.getPkValue());
        System.out.println("audit V2: " + (result.isSuccess() ? "success" : result.getMessage()));
        for (Object pk : new Object[] {v1.getPkValue(), v2.getPkValue()}) {
            DynamicObject version = Driver.load("mscon_modelcontract", pk);
            System.out.println(version.getString("version") + ": status " + version.getString("status")
                + ", enable " + version.getString("enable"));
        }

        DynamicObject copy = Driver.record("mscon_modelcontract", "number", "MB-002", "name", "重复类型");
        copy.getDynamicObjectCollection("applytypeentry").addNew().set("entrycontype", type);
        copy.getDynamicObjectCollection("applytypeentry").addNew().set("entrycontype", type);
        result = Driver.invoke("mscon_modelcontract", "save", null, copy);
        System.out.println("save MB-002: " + (result.isSuccess() ? "success" : result.getMessage()));
    }
}

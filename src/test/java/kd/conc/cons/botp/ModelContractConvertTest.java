/*
 * Covers the mscon_modelcontract_template rule pushing from an audited model contract. Once
 * something has been pushed from the template, it may no longer be unaudited, and each push copies
 * the template's attachments. setUp stores the template with status C and one bos_attachment row
 * in the modelattachment panel, whose ffileid is the uploaded file's path.
 */
package kd.conc.cons.botp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileItem;
import kd.bos.host.Driver;
import kd.bos.host.Files;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ModelContractConvertTest {
    private static final String ENTITY = "mscon_modelcontract";
    private static final String RULE = "mscon_modelcontract_template";
    private DynamicObject model;

    @Before
    public void setUp() {
        Driver.reset();
        model = Driver.put(ENTITY, "number", "MB-001", "name", "采购合同范本", "status", "C");
        String path = Files.STORAGE.upload(new FileItem("范本.docx", "mscon/范本.docx",
            new ByteArrayInputStream("范本正文".getBytes(StandardCharsets.UTF_8))));
        Driver.put("bos_attachment", "fnumber", "u1", "fbilltype", ENTITY, "finterid", model.getPkValue(),
            "fattachmentpanel", "modelattachment", "fattachmentname", "范本.docx", "fattachmentsize", 12, "ffileid", path);
    }

    private DynamicObject[] attachments(String entity, Object pk) {
        // The query filters by entity, bill key and panel, so the same helper reads the source's
        // attachment and each target's copies.
        return BusinessDataServiceHelper.load("bos_attachment", "ffileid,fattachmentname",
            new QFilter("fbilltype", "=", entity).and("finterid", "=", pk).and("fattachmentpanel", "=", "modelattachment").toArray());
    }

    @Test
    public void unauditIsRefusedOnceTheTemplateHasBillsMadeFromIt() {
        DynamicObject other = Driver.put(ENTITY, "number", "MB-002", "status", "C");
        // A second audited template that nothing was pushed from unaudits normally, which shows
        // that the refusal below comes from the push and not from the unaudit itself.
        assertTrue(Driver.invoke(ENTITY, "unaudit", null, other.getPkValue()).isSuccess());
        Driver.push(RULE, null, model.getPkValue());

        OperationResult result = Driver.invoke(ENTITY, "unaudit", null, model.getPkValue());

        assertFalse(result.isSuccess());
        assertEquals("合同范本已变更，不允许反审核。", result.getMessage());
        assertEquals("C", Driver.load(ENTITY, model.getPkValue()).getString("status"));
    }

    @Test
    public void pushMakesTheTemplateTheSourceAsksForWithItsAttachments() {
        OperateOption option = OperateOption.create();
        // The option variable bizchangesrc B makes the first push produce mscon_modelcontract_if;
        // the option is then dropped, and the same rule produces mscon_modelcontrac_layout.
        option.setVariableValue("bizchangesrc", "B");
        for (String target : new String[] {"mscon_modelcontract_if", "mscon_modelcontrac_layout"}) {
            DynamicObject bill = Driver.push(RULE, option, model.getPkValue()).targets.get(0);
            option = null;

            assertEquals(target, bill.getDataEntityType().getName());
            assertEquals("MB-001", Driver.load(target, bill.getPkValue()).getString("number"));
            DynamicObject[] copies = attachments(target, bill.getPkValue());
            assertEquals(1, copies.length);
            assertEquals("范本.docx", copies[0].getString("fattachmentname"));
            // The copy gets its own file id, distinct from the source's, but reading it returns
            // the same bytes.
            assertNotEquals(attachments(ENTITY, model.getPkValue())[0].getString("ffileid"), copies[0].getString("ffileid"));
            assertEquals("范本正文", new String(Files.STORAGE.bytes(copies[0].getString("ffileid")), StandardCharsets.UTF_8));
        }
    }
}

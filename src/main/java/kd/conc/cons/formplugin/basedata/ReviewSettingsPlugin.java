/*
 * Form plugin for review settings. On new data it makes the current user the promoter and sets
 * dept to that user's main org. It narrows F7 pickers so contract types and reviewers already in
 * the entries are not offered again, and limits department pickers to the departments of the
 * chosen user. It keeps department fields in step when the promoter or a reviewer changes. Before
 * each save it writes two summary strings, joined with "、", built from reviewer names and contract
 * type names. registerListener wires the picker hook that beforeF7Select serves, and
 * beforeF7Select reads the live model entries each time a picker opens.
 */
package kd.conc.cons.formplugin.basedata;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.conc.conbs.business.helper.ConEntityTplHelper;
import kd.conc.conbs.common.utils.CommonUtils;

/**
 * @description 预审设置插件
 */
public class ReviewSettingsPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Length cap shared by both summary strings, participants and suitconttype. It is tested
     * before each name is added, and once a name would reach it "..." is appended and the loop
     * stops.
     */
    private static final int MAX_PARTICIPANTS_LENGTH = 500;

    @Override
    public void registerListener(EventObject e) {
        // Each control is looked up and null-checked, so a layout lacking any of these four fields
        // simply gets no picker hook for it.
        BasedataEdit contype = getControl("entrycontype");
        if(contype != null) {
            contype.addBeforeF7SelectListener(this);
        }

        BasedataEdit reviewer = getControl("reviewer");
        if(reviewer != null) {
            reviewer.addBeforeF7SelectListener(this);
        }

        BasedataEdit dept = getControl("dept");
        if(dept != null) {
            dept.addBeforeF7SelectListener(this);
        }

        BasedataEdit entrydept = getControl("entrydept");
        if(entrydept != null) {
            entrydept.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The promoter's main org id from UserServiceHelper becomes the default dept.
        long currUserId = RequestContext.get().getCurrUserId();
        this.getModel().setValue("promoter", currUserId);
        Long deptId = UserServiceHelper.getUserMainOrgId(currUserId);
        this.getModel().setValue("dept", deptId);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The field name picks the filter. The first two cases exclude ids already used through a
        // custom QFilter. The last two add an "id in" list filter built from one user's
        // departments.
        String key = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();

        switch (key) {
            case "entrycontype": {
                Set<Object> conTypeIds = new HashSet<>();
                // 去重复筛选
                DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("applytypeentry");
                for (DynamicObject entry : entrys) {
                    DynamicObject conType = entry.getDynamicObject("entrycontype");
                    if (conType != null) {
                        conTypeIds.add(conType.getPkValue());
                    }
                }
                // The filter is added only when something is already chosen. For example, rows
                // holding types 11 and 12 give "id not in (11, 12)", so neither appears in the
                // picker.
                if (conTypeIds.size() > 0) {
                    evt.addCustomQFilter(new QFilter("id", "not in", conTypeIds));
                }
                break;
            }
            case "reviewer": {
                Set<Object> reviewIds = new HashSet<>();
                // 去重复筛选
                DynamicObject promoter = (DynamicObject) this.getModel().getValue("promoter");
                DynamicObjectCollection reviewerentrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("reviewerentry");
                for (DynamicObject entry : reviewerentrys) {
                    DynamicObject reviewer = entry.getDynamicObject("reviewer");
                    if (reviewer != null) {
                        reviewIds.add(reviewer.getPkValue());
                    }
                }
                // The promoter joins the excluded set, so the promoter can never also be picked as
                // a reviewer.
                if (promoter != null) {
                    reviewIds.add(promoter.getPkValue());
                }
                if (reviewIds.size() > 0) {
                    evt.addCustomQFilter(new QFilter("id", "not in", reviewIds));
                }
                break;
            }
            case "dept": {
                // With no promoter set, no restriction is added and every department is offered.
                DynamicObject user = (DynamicObject) this.getModel().getValue("promoter");
                if (user != null) {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ConEntityTplHelper.getUserDeptIds(user)));
                }
                break;
            }
            case "entrydept": {
                // Limits entrydept to the departments of the user read from "reviewer"; when that
                // value is null, the picker is unrestricted.
                DynamicObject reviewer = (DynamicObject) this.getModel().getValue("reviewer");
                if (reviewer != null) {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ConEntityTplHelper.getUserDeptIds(reviewer)));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only "save" gets extra work. Both summaries are rebuilt on every save, so they follow
        // any entry edits made since the last save.
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (key) {
            case "save":
                updateParticipants();
                updateApplyTypeEntry();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Skips the whole event when the first change is not a real change per
        // CommonUtils.isRealChanged. Every change in the set is still checked again one by one
        // below.
        if (!CommonUtils.isRealChanged(e.getChangeSet()[0])) {
            return;
        }

        ChangeData[] changeSet = e.getChangeSet();
        String name = e.getProperty().getName();
        for (ChangeData changeData : changeSet) {
            if (CommonUtils.isRealChanged(changeData)) {
                // The row index of the change lets entrydept be written on the same entry row as
                // the reviewer that changed.
                int rowIndex = changeData.getRowIndex();
                Object newValue = changeData.getNewValue();

                switch (name) {
                    case "reviewer":
                        // A new reviewer fills entrydept with that user's main org, and clearing
                        // the reviewer clears entrydept. The primary key is cast to Long.
                        getModel().setValue("entrydept", newValue == null ? null : getReviewerMainDept((Long) ((DynamicObject) newValue).getPkValue()), rowIndex);
                        break;
                    case "promoter":
                        getModel().setValue("dept", newValue == null ? null : getReviewerMainDept((Long) ((DynamicObject) newValue).getPkValue()), rowIndex);
                        break;
                    case "suitalltype":
                        // Boolean.TRUE.equals keeps a null value from unboxing.
                        changeSuitAllType((Boolean)newValue);
                        break;
                    case "dept":
                        changeDept((DynamicObject)newValue);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Clearing dept resets isapplysubdept to false. Picking a dept leaves that flag as it was.
     */
    private void changeDept(DynamicObject newValue) {
        if (newValue == null) {
            this.getModel().setValue("isapplysubdept", Boolean.FALSE);
        }
    }

    /**
     * Switching suitalltype on deletes every applytypeentry row and adds one blank row. Switching
     * it off changes nothing.
     */
    private void changeSuitAllType(Boolean newValue) {
        if (Boolean.TRUE.equals(newValue)) {
            this.getModel().deleteEntryData("applytypeentry");
            this.getModel().createNewEntryRow("applytypeentry");
        }
    }

    /**
     * @description 更新表头参与人字段
     */
    private void updateParticipants() {
        // Walks the reviewer rows, skips rows without a reviewer, and joins names with "、". The
        // check uses joiner.length() before the separator is added. For example, at length 495 a
        // 4-char name passes (499 < 500) and the joiner grows to 500; a following 1-char name
        // fails (501), so "..." is added and the loop ends. A reviewer whose name is null also
        // ends the list with "...".
        DynamicObjectCollection reviewerEntry = this.getModel().getEntryEntity("reviewerentry");
        StringJoiner joiner = new StringJoiner("、", "", "");
        if(reviewerEntry != null) {
            for(DynamicObject row : reviewerEntry) {
                DynamicObject reviewer = row.getDynamicObject("reviewer");
                if(reviewer == null) {
                    continue;
                }

                String name = reviewer.getString("name");
                if(name != null && joiner.length() + name.length() < MAX_PARTICIPANTS_LENGTH) {
                    joiner.add(name);
                } else {
                    joiner.add("...");
                    break;
                }
            }
        }
        // With no entry or no reviewers, participants is set to an empty string.
        this.getModel().setValue("participants", joiner.toString());
    }
    /**
     * Same joining and cap as updateParticipants, applied to the contract type names in
     * applytypeentry and written to suitconttype.
     */
    private void updateApplyTypeEntry() {
        DynamicObjectCollection applyTypeEntry = this.getModel().getEntryEntity("applytypeentry");
        StringJoiner joiner = new StringJoiner("、", "", "");
        if(applyTypeEntry != null) {
            for(DynamicObject row : applyTypeEntry) {
                DynamicObject conType = row.getDynamicObject("entrycontype");
                if(conType == null) {
                    continue;
                }

                String name = conType.getString("name");
                if(name != null && joiner.length() + name.length() < MAX_PARTICIPANTS_LENGTH) {
                    joiner.add(name);
                } else {
                    joiner.add("...");
                    break;
                }
            }
        }
        this.getModel().setValue("suitconttype", joiner.toString());
    }

    /**
     * Returns the user's main org id. Used when either the promoter or a reviewer changes.
     */
    private static Long getReviewerMainDept(Long reviewerId) {
        return UserServiceHelper.getUserMainOrgId(reviewerId);
    }

}

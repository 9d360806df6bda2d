/*
 * Trims a list's common filters. For the base-data filter column on contstatus.name, it drops the
 * combo item whose value equals one fixed id and keeps the rest in their original order. Other
 * filter columns are left as they are.
 */
package kd.conc.cons.formplugin.bills;

import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractListPlugin;

public class XContractListPlugin extends AbstractListPlugin {
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Holds the items kept for the matched column. It is installed with setComboItems once
        // that column has been scanned.
        List<ComboItem> nowItems = new ArrayList<>();
        for (FilterColumn filterColumn:commonFilterColumns
             ) {
            if(filterColumn instanceof CommonBaseDataFilterColumn){
                String fieldName = filterColumn.getFieldName();
                if("contstatus.name".equals(fieldName)){
                    CommonBaseDataFilterColumn commonBaseDataFilterColumn = (CommonBaseDataFilterColumn) filterColumn;
                    List<ComboItem> items = commonBaseDataFilterColumn.getComboItems();
                    for (ComboItem item: items) {
                        String value = item.getValue();
                        // The value is compared as a string, so only an exact match is dropped.
                        if(!"1746464604441137152".equals(value)){
                            nowItems.add(item);
                        }
                    }
                    commonBaseDataFilterColumn.setComboItems(nowItems);
                }
            }
        }
    }
}

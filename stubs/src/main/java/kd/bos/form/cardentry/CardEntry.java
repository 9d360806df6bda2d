// Stand-in of the host platform (kd.bos): an entry shown as cards: cell clicks, and the controls of a
// card row shown or hidden row by row (the view keeps them: FormView.isVisible("child#row")).
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.host.FormView;

public class CardEntry extends EntryGrid {
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public void cellClick(String fieldKey, int row) {
        CellClickEvent event = new CellClickEvent(this, fieldKey, row);
        new ArrayList<>(cellClickListeners).forEach(l -> l.cellClick(event));
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            getView().setVisible(visible, key + "#" + row);
        }
    }

    public boolean isChildVisible(int row, String key) {
        return ((FormView) getView()).isVisible(key + "#" + row);
    }

    /** Hidden by design (the form's "hidden" keys), whatever the code later shows or hides. */
    public boolean isInvisible() {
        JSONArray hidden = ((FormView) getView()).getMeta().getJSONArray("hidden");
        return hidden != null && hidden.contains(getKey());
    }
}

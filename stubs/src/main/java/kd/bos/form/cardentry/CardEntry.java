// Stand-in of the host platform (kd.bos): a card entry; the view keeps which child of which row shows
// (FormView.isVisible("child#row")).
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            getView().setVisible(visible, key + "#" + row);
        }
    }
}

// Stand-in of the host platform (kd.bos): a tab container; it keeps its active page.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {
    private String currentTab;

    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }
}

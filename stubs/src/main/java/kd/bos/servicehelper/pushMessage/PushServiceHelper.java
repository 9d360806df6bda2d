// Stand-in of the host platform (kd.bos): pushes a message to an open page; the page's client receives
// it among its form actions ("push <content>").
package kd.bos.servicehelper.pushMessage;

import kd.bos.dataentity.message.PushMessage;
import kd.bos.host.FormView;
import kd.bos.host.Forms;

public class PushServiceHelper {
    public static void push(PushMessage message) {
        FormView view = Forms.opened(message.getPageId());
        if (view != null) {
            view.getActions().add("push " + message.getContent());
        }
    }
}

// Stand-in of the host platform (kd.bos): the web-office control. The document server is not rebuilt:
// the control holds the open document (its bytes, or a new blank one) and tells its data listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.model.WebOfficeFileType;

public class WebOffice extends Control {
    private final List<WebOfficeDataListener> dataListeners = new ArrayList<>();
    private WebOfficeFileType newFileType;
    private byte[] document;
    private boolean readOnly;

    public void addDataListener(WebOfficeDataListener listener) {
        dataListeners.add(listener);
    }

    public List<WebOfficeDataListener> getDataListeners() {
        return dataListeners;
    }

    /** Opens a new blank document of the type. */
    public void openNew(WebOfficeFileType type) {
        newFileType = type;
        document = new byte[0];
    }

    public WebOfficeFileType getNewFileType() {
        return newFileType;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public byte[] getDocument() {
        return document;
    }

    public void setDocument(byte[] document) {
        this.document = document;
    }

    /** Asks whether the document is open; the answer comes back to the data listeners. */
    public void sendOpenStatus() {
        for (WebOfficeDataListener listener : dataListeners) {
            listener.onSendOpenStatus(new WebOfficeOpenStatusEvent(this));
        }
    }
}

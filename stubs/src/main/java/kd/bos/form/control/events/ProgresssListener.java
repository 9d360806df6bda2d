// Stand-in of the host platform (kd.bos): polled by a running progress bar (the name is the platform's).
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent evt);
}

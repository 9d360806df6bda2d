// Stand-in of the host platform (kd.bos): the revision tracking modes of the web-office control.
package kd.bos.form.control.model;

public enum WebOfficeTrackingType {
    TRACKING_EDIT, TRACKING_CURRENT_EDIT, NO_TRACE
}

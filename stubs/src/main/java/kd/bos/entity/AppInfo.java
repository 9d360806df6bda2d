// Stand-in of the host platform (kd.bos): an app of the platform, by its id and number.
package kd.bos.entity;

public class AppInfo {
    private final String number;

    public AppInfo(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

// Stand-in of the host platform (kd.bos): an item of a list box.
package kd.bos.entity;

public class ListboxItem {
    private String id;
    private String content;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setContent(String content) {
        this.content = content;
    }
}

// Stand-in for the host platform's list view.
package kd.bos.list;

public interface IListView {
    void refresh();
}

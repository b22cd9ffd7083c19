// Stand-in for the host platform's change state of a data entity.
package kd.bos.dataentity.entity;

public class DataEntityState {

    private boolean bizChanged;

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }
}

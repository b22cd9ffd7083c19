// Stand-in for the host platform's form operation status.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT
}

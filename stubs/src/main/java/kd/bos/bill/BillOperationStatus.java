// Stand-in for the host platform's bill operation status.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW
}

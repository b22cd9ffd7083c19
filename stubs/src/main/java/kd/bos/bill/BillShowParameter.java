// Stand-in for the host platform's parameter of a bill form to show.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    /** The operation status (setStatus) decides how the bill opens here. */
    public void setBillStatus(BillOperationStatus billStatus) {
    }
}

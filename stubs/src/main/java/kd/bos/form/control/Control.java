// Stand-in for the host platform's form control: a key on a view.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    private final String key;
    protected final IFormView view;

    public Control(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }
}

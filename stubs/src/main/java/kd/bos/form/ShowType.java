// Stand-in for the host platform's way a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, Floating, MainNewTabPage
}

// Stand-in for the host platform's result of a draw check: success, message and the source filter.
package kd.bos.entity.botp.runtime;

public class BeforeDrawOpResult {
    private final boolean success;
    private final String message;
    private final String drawFilter;

    public BeforeDrawOpResult(boolean success, String message, String drawFilter) {
        this.success = success;
        this.message = message;
        this.drawFilter = drawFilter;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getDrawFilter() {
        return drawFilter;
    }
}

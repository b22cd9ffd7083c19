// Stand-in for the host platform's result of an operation: success, the ids it succeeded on, messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<String> getMessages() {
        return messages;
    }

    @Override
    public String toString() {
        return (success ? "success " : "failed ") + successPkIds + (messages.isEmpty() ? "" : " " + messages);
    }
}

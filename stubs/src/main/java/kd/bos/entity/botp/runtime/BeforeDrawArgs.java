// Stand-in for the host platform's arguments of a draw check.
package kd.bos.entity.botp.runtime;

public class BeforeDrawArgs {
    private final String ruleId;

    public BeforeDrawArgs(String sourceEntityNumber, String targetEntityNumber, String ruleId, String targetPageId) {
        this.ruleId = ruleId;
    }

    public String getRuleId() {
        return ruleId;
    }
}

// Stand-in for the base module's list show parameter wrapper: its settings travel as custom parameters.
package kd.occ.ocbase.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.ListShowParameter;

public class LspWapper {

    private final ListShowParameter parameter;

    public LspWapper(ListShowParameter parameter) {
        this.parameter = parameter;
    }

    /**
     * The list opens without the list form's own plugins.
     */
    public void clearPlugins() {
        parameter.setCustomParam("clearplugins", Boolean.TRUE);
    }

    /**
     * Adds a client script plugin to the list.
     */
    @SuppressWarnings("unchecked")
    public void registerScript(String scriptKey) {
        List<String> scripts = (List<String>) parameter.getCustomParam("scripts");
        if (scripts == null) {
            scripts = new ArrayList<>();
            parameter.setCustomParam("scripts", scripts);
        }
        scripts.add(scriptKey);
    }

    /**
     * Whether the list merges the rows of one bill.
     */
    public void setMergeRow(boolean mergeRow) {
        parameter.setCustomParam("mergerow", mergeRow);
    }
}

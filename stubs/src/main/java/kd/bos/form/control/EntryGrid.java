// Stand-in for the host platform's entry grid: the selected rows of an entry.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void setSelectRows(int[] selectRows) {
        this.selectRows = selectRows;
    }
}

// Stand-in of the host platform (kd.bos): fired before a template row is printed; it may cancel the row.
package kd.bos.print.core.plugin.event;

import java.util.List;

public class BeforeOutputRowEvent {
    /** A cell of the row; a bound cell names the field it prints. */
    public static class Cell {
        private final String bindField;

        public Cell(String bindField) {
            this.bindField = bindField;
        }

        public String getBindField() {
            return bindField;
        }
    }

    private final List<Cell> cells;
    private boolean cancleOutput;

    public BeforeOutputRowEvent(List<Cell> cells) {
        this.cells = cells;
    }

    public int getCellCount() {
        return cells.size();
    }

    public Cell getCell(int index) {
        return cells.get(index);
    }

    public boolean isCancleOutput() {
        return cancleOutput;
    }

    public void setCancleOutput(boolean cancleOutput) {
        this.cancleOutput = cancleOutput;
    }
}

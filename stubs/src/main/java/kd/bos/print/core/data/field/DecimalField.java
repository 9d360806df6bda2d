// Stand-in of the host platform (kd.bos): a printed number with its scale and currency sign.
package kd.bos.print.core.data.field;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DecimalField extends Field<BigDecimal> {
    private int scale = -1;
    private String symbol;

    public DecimalField(BigDecimal value) {
        super(value);
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    @Override
    public String toString() {
        if (value == null) {
            return "";
        }
        BigDecimal shown = scale < 0 ? value : value.setScale(scale, RoundingMode.HALF_UP);
        return (symbol == null ? "" : symbol) + shown.toPlainString();
    }
}

package weaver.monitor.infracore.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Arithmetic the upgrade states use for their progress figures, shown with a fixed number of decimals.
 */
public class MathUtil {

    /**
     * dividend / divisor as a float (0 when divisor is 0), e.g. a server's share of a batch.
     */
    public static float floatDivide(int dividend, int divisor) {
        return divisor == 0 ? 0f : (float) dividend / divisor;
    }

    /**
     * The value rounded half up to the given number of decimals.
     */
    public static float floatFormat(float value, int scale) {
        return new BigDecimal(Float.toString(value)).setScale(scale, RoundingMode.HALF_UP).floatValue();
    }
}

package weaver.monitor.infracore.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Numbers of the upgrade centre: the progress percentages shown with a fixed number of decimals.
 */
public class MathUtil {

    /**
     * The value rounded half up to the given number of decimals.
     */
    public static float floatFormat(float value, int scale) {
        return new BigDecimal(Float.toString(value)).setScale(scale, RoundingMode.HALF_UP).floatValue();
    }
}

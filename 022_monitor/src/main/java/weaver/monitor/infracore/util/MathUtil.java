package weaver.monitor.infracore.util;

/**
 * Arithmetic the upgrade states use for their progress figures.
 */
public class MathUtil {

    /**
     * dividend / divisor as a float (0 when divisor is 0), e.g. a server's share of a batch.
     */
    public static float floatDivide(int dividend, int divisor) {
        return divisor == 0 ? 0f : (float) dividend / divisor;
    }
}

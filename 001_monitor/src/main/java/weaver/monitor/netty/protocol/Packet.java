package weaver.monitor.netty.protocol;

import java.io.Serializable;

/**
 * Base of every packet on the robot-monitor connection.
 */
public abstract class Packet implements Serializable {

    /**
     * The packet's type code, one of {@link Command}.
     */
    public abstract Byte getCommand();
}

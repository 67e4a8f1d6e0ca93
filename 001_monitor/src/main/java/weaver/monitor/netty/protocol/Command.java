package weaver.monitor.netty.protocol;

/**
 * Type codes of the packets robot and monitor exchange; every packet's JSON carries its code as
 * "command", which DeserializeDecoder reads to pick the class.
 */
public interface Command {
    Byte LOGIN_REQUEST = 1;
    Byte LOGIN_RESPONSE = 2;
    Byte DATA = 3;
    Byte FILE = 4;
    Byte CALL_BACK = 5;
}

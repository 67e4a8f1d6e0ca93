package weaver.monitor.netty.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import weaver.monitor.netty.NettyCallBackBase;

/**
 * Java serialization of objects sent as bytes, such as callbacks; bytes are read back only as a
 * callback.
 */
public class ObjConverUtil {

    public static byte[] javaObj2binary(Object obj) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(obj);
        }
        return bos.toByteArray();
    }

    public static Object binary2javaObj(byte[] bytes) throws IOException, ClassNotFoundException {
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            ois.setObjectInputFilter(info -> info.serialClass() == null || NettyCallBackBase.class.isAssignableFrom(info.serialClass())
                    ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED);
            return ois.readObject();
        }
    }
}

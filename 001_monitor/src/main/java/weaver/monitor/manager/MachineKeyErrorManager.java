/*
 * Keeps one process-wide, thread-safe set of IP addresses flagged with a machine key error,
 * reached through a lazily created singleton.
 */
package weaver.monitor.manager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 管理机器密钥错误状态的管理器
 */

public class MachineKeyErrorManager {

    //单例
    private MachineKeyErrorManager(){
    }

    /**
     * The holder class, and with it the instance, is initialised on the first getInstance call;
     * JVM class initialisation makes this thread-safe.
     */
    private static class MachineKeyErrorManagerHolder {
        private final static MachineKeyErrorManager HOLDER = new MachineKeyErrorManager();
    }

    public static MachineKeyErrorManager getInstance(){
        return MachineKeyErrorManagerHolder.HOLDER;
    }

    /**
     * 存储密钥错误IP的线程安全集合
     */
    private final Set<String> errorIps = ConcurrentHashMap.newKeySet();

    /**
     * 添加密钥错误的IP
     * 
     * @param ip 密钥错误的IP地址
     */
    public void addErrorIp(String ip) {
        if (ip != null && !ip.isEmpty()) {
            errorIps.add(ip);
        }
    }

    /**
     * 移除密钥错误的IP
     * 
     * @param ip 密钥已修复的IP地址
     */
    public void removeErrorIp(String ip) {
        // The null checks matter because sets backed by ConcurrentHashMap throw
        // NullPointerException on null.
        if (ip != null) {
            errorIps.remove(ip);
        }
    }

    /**
     * 检查指定IP是否密钥错误
     * 
     * @param ip 要检查的IP地址
     * @return 如果IP对应的机器密钥错误返回true，否则返回false
     */
    public boolean isErrorIp(String ip) {
        return ip != null && errorIps.contains(ip);
    }

    /**
     * 获取所有密钥错误的IP集合
     * 
     * @return 密钥错误的IP集合
     */
    public Set<String> getErrorIps() {
        // Returns the live set rather than a copy, so callers see later changes and their own
        // changes alter the stored state.
        return errorIps;
    }
}

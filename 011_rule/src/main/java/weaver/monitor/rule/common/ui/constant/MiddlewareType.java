package weaver.monitor.rule.common.ui.constant;

/**
 * 中间件类型枚举
 * 定义系统中支持的中间件类型及其对应的类型标识和升级成功消息
 */
public enum MiddlewareType {

    /**
     * Tomcat中间件
     */
    TOMCAT("tomcat", "Tomcat升级成功"),

    /**
     * JDK中间件
     */
    JDK("jdk", "JDK升级成功"),

    /**
     * Nacos中间件
     */
    NACOS("nacos", "Nacos升级成功"),

    /**
     * Redis中间件
     */
    REDIS("redis", "Redis升级成功"),

    /**
     * Nginx中间件
     */
    NGINX("nginx", "Nginx升级成功");

    /** 中间件类型标识 */
    private final String type;

    /** 升级成功消息 */
    private final String successMessage;

    /**
     * 构造函数
     * @param type 中间件类型标识
     * @param successMessage 升级成功消息
     */
    MiddlewareType(String type, String successMessage) {
        this.type = type;
        this.successMessage = successMessage;
    }

    /**
     * 根据中间件类型标识获取对应的枚举实例
     * @param type 中间件类型标识
     * @return 对应的中间件枚举实例,如果未找到则抛出异常
     * @throws IllegalArgumentException 当传入的类型不存在时抛出异常
     */
    public static MiddlewareType fromType(String type) {
        // Exact, case-sensitive match against the lowercase identifiers, so "Tomcat" is rejected.
        // A null type matches no constant and also ends in the exception. Unknown types are never
        // returned as null.
        for (MiddlewareType middlewareType : values()) {
            if (middlewareType.getType().equals(type)) {
                return middlewareType;
            }
        }
        throw new IllegalArgumentException("不支持的中间件类型: " + type);
    }

    /**
     * 获取中间件类型标识
     * @return 中间件类型标识
     */
    public String getType() {
        return type;
    }

    /**
     * 获取升级成功消息
     * @return 升级成功消息
     */
    public String getSuccessMessage() {
        return successMessage;
    }

}

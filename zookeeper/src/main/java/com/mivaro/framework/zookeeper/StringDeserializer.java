/*
 * Turns bytes into a UTF-8 string, shared through one stateless static instance.
 */
package com.mivaro.framework.zookeeper;

/**
 * <p>
 * 该类以UTF-8字符编码把字节转换为字符串
 * </p>
 *
 */
public class StringDeserializer implements Deserializer<String> {
    /**
     * <p>
     * 该类的线程安全的单例实例.
     * </p>
     */
    public static final StringDeserializer INSTANCE = new StringDeserializer();

    @Override
    public String deserialize(byte[] data) {
        try {
            // Null or empty input gives null, not an empty string; encoding errors become
            // unchecked exceptions.
            return (data == null || data.length == 0) ? null : new String(data, "UTF-8");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}

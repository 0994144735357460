package com.mivaro.framework.zookeeper;

/**
 * <p>
 * 数据内容反序列化(序列化)接口.
 * 该接口的具体逻辑实现类在应用运行期间应保持为单例.
 * </p>
 *
 * @param <T> 存放和取得字节的通用类型
 */
public interface Deserializer<T> {

    /**
     * <p>
     * 反序列化,把数据内容按照一定的规律解析成对应指定类型的实例.
     * </p>
     *
     * @param data 字节数组
     * @return 反序列化后对应类型的实例
     */
    public T deserialize(byte[] data);

}

package com.mivaro.framework.zookeeper;

/**
 * <p>
 * 监听器表示一个回调函数,它在特定时间(这里指源操作被执行时)被调用.
 * </p>
 *
 * @param <T> 与源操作相关的数据类型
 */
public interface DataListener<T> {

    /**
     * <p>
     * 当源操作引起新数据放入时,该方法将被调用
     * </p>
     *
     * @param oldData 源操作之前的数据
     * @param newData 源操作成功后新放入的数据
     */
    
    public void dataChanged(T oldData, T newData);
}

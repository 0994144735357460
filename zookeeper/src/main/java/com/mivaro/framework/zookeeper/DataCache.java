package com.mivaro.framework.zookeeper;

import com.mivaro.framework.zookeeper.exception.DataException;

/**
 * <p>
 * 该接口定义了远程数据缓存的一些操作规范.
 * </p>
 *
 * @param <T> 缓存的数据类型
 */
public interface DataCache<T> {
	
	/**
	 * Returns the local copy of the data that sync keeps in step with the remote side.
	 */
	public T getData() ;
	
	/**
     * 同步远程数据,使本地缓存和远程主控端数据一致
     */
    public void sync(boolean retryUntilSuccess) throws DataException;

    /**
     * 设置客户端的意向数据，以及数据改变通知
     *
     * @param currentExpectData 客户端当前的的意向数据，监听器将只在与该数据不相同的情况下会被调用
     * @param dataListener      监听器，将在监控的目标数据改变时被调用
     */
    public void monitor(T currentExpectData, DataListener<T> dataListener) ;
    
	public void destroy();
}

/*
 * Dispatches ZooKeeper watch events to per-path callbacks: each WatcherFilter is stored under an
 * exact node path, and process hands an event to the filter whose key equals the event's path.
 * Matching is exact, so events on child or parent paths do not reach a filter.
 */
package com.talromex.eap.zookeeper;

import java.util.HashMap;
import java.util.Map;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

/**
 * zk事件监听默认实现
 */
class DefaultClientWatcher implements Watcher {

    Map<String, WatcherFilter> filters = new HashMap<String, WatcherFilter>();

    void addFilter(String path, WatcherFilter filter) {
        filters.put(path, filter);
    }

    boolean exists(String path) {
        return filters.containsKey(path);
    }
    
    @Override
    public void process(WatchedEvent event) {
        // 根据路径的不同，进行不同的事件处理
        for (Map.Entry<String, WatcherFilter> filter : filters.entrySet()) {
            // Connection-state events carry a null path, so they reach no filter.
            if (event.getPath() != null) {
                if (event.getPath().equals(filter.getKey())) {
                    filter.getValue().filter(filter.getKey(), event);
                    System.out.println(event.getPath() + " 事件被触发");
                }
            }
        }
    }

}

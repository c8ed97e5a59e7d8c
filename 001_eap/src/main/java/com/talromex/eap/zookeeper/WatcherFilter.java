/*
 * Callback contract receiving the registered path and the triggering ZooKeeper event.
 */
package com.talromex.eap.zookeeper;

import org.apache.zookeeper.WatchedEvent;

/**
 * zookeeper 监听过滤器
 */
public interface WatcherFilter {

    public void filter(String filterPath, WatchedEvent event);
}

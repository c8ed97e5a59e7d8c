/*
 * A service run in this process, called with an argument array.
 */
package com.talromex.eap.pico;

/**
 * 可本地机上运行的服务
 *
 */
public interface ILocalComponent {
    Object invoke(Object[] args) throws Exception;
}

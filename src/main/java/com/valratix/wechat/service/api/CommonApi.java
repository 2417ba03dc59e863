/*
 * Declares one accessor that returns the application's configured name.
 */
package com.valratix.wechat.service.api;

public interface CommonApi {
    
    String getAppName();
    
}

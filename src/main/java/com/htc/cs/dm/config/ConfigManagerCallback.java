package com.htc.cs.dm.config;

import com.htc.cs.util.service.ServiceCallback;

/**
 * Callback for ConfigManager requests.
 */
public abstract class ConfigManagerCallback implements ServiceCallback {
    
}

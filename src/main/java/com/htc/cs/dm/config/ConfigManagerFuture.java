package com.htc.cs.dm.config;

import android.os.Bundle;

import com.htc.cs.util.service.ServiceFuture;

import java.util.concurrent.TimeUnit;

/**
 * Represents the future result of an operation to get Configurations by a ConfigManager.
 * 
 * @see ConfigManager#getConfig()
 */
public interface ConfigManagerFuture extends ServiceFuture {

    /**
     * Blocks while waiting for the operation to complete and returns the result when completed.
     * Also cancels the operation if not finished.
     * 
     * @param timeout the maximum time to wait, in {@link TimeUnit} units. If null then the timeout
     *            will be ignored and the call will block indefinitely.
     * @param unit indicates the unit that timeout param means
     * @return a Bundle with the Configurations available on DM
     * @throws DMException if the operation fails or is canceled
     */
    Bundle getResult(Long timeout, TimeUnit unit) throws DMException;

}

package com.htc.cs.dm.config.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.htc.cs.dm.config.ConfigManagerCallback;
import com.htc.cs.dm.config.ConfigManagerFuture;
import com.htc.cs.dm.config.DMException;
import com.htc.cs.dm.config.OperationCanceledException;
import com.htc.cs.dm.config.UnauthorizedException;
import com.htc.cs.dm.config.UnavailableException;
import com.htc.cs.dm.session.ClientSessionController;
import com.htc.cs.util.service.BoundServiceTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task that encapsulates the process of getting a ConfigManager instance.
 * 
 * @hide
 */
public abstract class ConfigManagerBoundServiceTask
extends BoundServiceTask<IConfigManager> implements ConfigManagerFuture {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(ConfigManagerBoundServiceTask.class);

    private String bindServicePackage;
    private String bindServiceAction;

    /**
     * Class initializer for a ConfigManagerBoundServiceTask instance. The passed in
     * parameters are then used by the BoundServiceTask super-class.
     * 
     * @param ctx the Context used by the BoundServiceTask
     * @param r the callback used by the BoundServiceTask
     * @param h the Handler used by the BoundServiceTask
     */
    public ConfigManagerBoundServiceTask(Context ctx,
            ConfigManagerCallback r, Handler h) {
        super(ctx, r, h);
        // The package and action come from the session that is current when the task is built.
        // Later session changes do not affect this task.
        bindServicePackage = ClientSessionController.get(ctx).getCurrent().getTargetPackageName();
        bindServiceAction = ClientSessionController.get(ctx).getCurrent().getBindConfigServiceAction();
    }

    /**
     * Returns the IConfigManager instance backing this task
     * 
     * @param binder the binder the task is externally bound to
     * @return the IConfigManager represented by binder
     */
    @Override
    protected IConfigManager asInterface(IBinder binder) {
        return IConfigManager.Stub.asInterface(binder);
    }

    /**
     * Returns the package need to bind
     * @return the package name which the task want to bind
     */
    @Override
    protected String bindServicePackage() {
        return bindServicePackage;
    }

    /**
     * Returns service needs to bind with action intent
     * @return the intent action of the service what task want to bind
     */
    @Override
    protected String bindServiceAction() {
        return bindServiceAction;
    }


    /**
     * Gets the result of the task, will block until available.
     * 
     * @param timeout
     *            the maximum time to wait, in {@link TimeUnit} units. If null
     *            then the timeout will be ignored and the call will block
     *            indefinitely.
     * @param unit
     *            indicates the unit that timeout param means
     * @return the Configuration result Bundle
     * @throws DMException
     */
    @Override
    public Bundle getResult(Long timeout, TimeUnit unit) throws DMException {

        LOGGER.debug("getResult: timeout={} unit={}", timeout, unit);

        // The finally block cancels the task on every exit, including success and timeout. A
        // caller that gives up waiting therefore also ends the operation.
        try {
            // A null timeout waits without limit, and unit is then ignored.
            if (timeout == null) {
                return get();
            } else {
                return get(timeout, unit);
            }
        } catch (CancellationException ex) {
            // Cancellation and interruption both surface as OperationCanceledException, so callers
            // handle a single type for an aborted request.
            throw new OperationCanceledException("Operation canceled", ex);
        } catch (TimeoutException ex) {
            throw new com.htc.cs.dm.config.TimeoutException("Operation timeout", ex);
        } catch (InterruptedException ex) {
            throw new OperationCanceledException("Operation interrupted", ex);
        } catch (ExecutionException ex) {
            // A failure raised inside the task is unwrapped. Unchecked exceptions and errors are
            // rethrown unchanged, and DMException keeps its subtype. Anything else becomes
            // IllegalStateException.
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            }
            if (cause instanceof Error) {
                throw (Error)cause;
            }
            if (cause instanceof DMException) {
                throw (DMException)cause;
            }
            throw new IllegalStateException(
                    "Unknown exception type thrown when getting result", ex);
        } finally {
            // always make sure we cancel the future
            cancel(true);
        }
    }

    /**
     * This method should convert any app-specific error codes/opcodes to the corresponding
     * Exception to be returned as the result of the object
     * 
     * @param opCode the error code we received
     * @param errorData the bundle with any error details
     * @return the Exception corresponding to the error
     */
    @Override
    protected Exception convertErrorToException(int opCode, Bundle errorData) {

        LOGGER.debug("convertErrorToException: opCode={} errorData={}", opCode,
                errorData);

        switch (opCode) {
            // 201: unavailable, 202: unauthorized
            case 201:
            case 202: {

                // errorData is read without a null check, so codes 201 and 202 need a non-null
                // bundle. A missing key yields a null message or reasonJson, or a reasonCode of 0.
                String message = errorData
                        .getString("errorMessage");

                int reasonCode = errorData
                        .getInt("reasonCode");

                String reasonJson = errorData
                        .getString("reasonJson");

                switch (opCode) {

                    case 201:
                        return new UnavailableException(reasonCode, reasonJson, message);

                    case 202:
                        return new UnauthorizedException(reasonCode, reasonJson, message);
                    // This cannot be reached, because the outer switch only enters this block for
                    // 201 and 202.
                    default:
                        return new IllegalStateException("Unknown core service error opCode: "
                                + opCode);
                }
            }

            default:
                return super.convertErrorToException(opCode, errorData);
        }
    }

}

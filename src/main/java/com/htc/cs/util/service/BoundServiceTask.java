/*
 * Binds to a remote Android service chosen by package and action; when the connection arrives, it
 * turns the binder into a typed proxy and passes it, with a local response binder, to the
 * subclass's withConnectedService. The remote side answers through the ServiceResponse binder.
 * onResult either reruns withConnectedService when asked to retry or resolves the shared future
 * with the bundle. onError either cancels the task or resolves the future with an exception. After
 * connection, the result, error and failure paths call ensureUnbind, and bind() must be called
 * first, returning this task as a future that completes asynchronously.
 */
package com.htc.cs.util.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BoundServiceTask<ServiceType extends IInterface> extends ServiceTask implements
        ServiceConnection {
    private static final Logger LOGGER = LoggerFactory.getLogger(BoundServiceTask.class);
    private ServiceType serviceProxy;
    /**
     * One response binder per task, reused for every retry so the remote side replies to the same
     * object.
     */
    private IServiceResponse serviceResponse = new ServiceResponse();

    public BoundServiceTask(Context context, ServiceCallback callback, Handler handler) {
        super(context, callback, handler);
    }

    /**
     * Returns immediately; a false return from bindService resolves the future with
     * BindServiceException right away instead of waiting for a connection that will not arrive.
     */
    public ServiceFuture bind() {
        LOGGER.debug(String.format(
                "Binding to remote service. bindServicePackage: [%s] bindServiceAction: [%s]",
                bindServicePackage(), bindServiceAction()));
        Intent serviceIntent = new Intent();
        serviceIntent.setPackage(bindServicePackage());
        serviceIntent.setAction(bindServiceAction());
        if (!context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)) {
            String message = String.format(
                    "Unable to bind to remote service: targetPackage=%s, action=%s",
                    bindServicePackage(), bindServiceAction());
            LOGGER.error(message);
            futureTask.resolveFutureWithException(new BindServiceException(message));
        }

        return this;
    }

    /**
     * Unbinds only while a proxy exists and its binder is alive; clearing serviceProxy afterwards
     * makes repeated calls from several paths do nothing.
     */
    public void ensureUnbind() {
        LOGGER.trace("enter");
        if (serviceProxy != null && serviceProxy.asBinder().isBinderAlive()) {
            LOGGER.debug("Unbinding remote service: connection={}", this);
            context.unbindService(this);
            serviceProxy = null;
        }
    }

    @Override
    public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        LOGGER.debug("onServiceConnected: componentName={} connection={}", componentName, this);
        LOGGER.debug("onServiceConnected: binder={}", binder);
        // The subclass turns the raw binder into the typed proxy that later retries reuse.
        serviceProxy = asInterface(binder);
        LOGGER.debug("onServiceConnected: serviceProxy={}", serviceProxy);
        // Exceptions thrown synchronously by the subclass resolve the future with that exception
        // and release the binding; normal results arrive later through serviceResponse.
        try {
            withConnectedService(serviceProxy, serviceResponse);
        } catch (RemoteException e) {
            LOGGER.debug("Service invocation failure: serviceProxy={}", serviceProxy);
            futureTask.resolveFutureWithException(e);
            ensureUnbind();
        } catch (Throwable e) {
            LOGGER.error("Error in remote service method: {}", e);
            futureTask.resolveFutureWithException(e);
            ensureUnbind();
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName componentName) {
        LOGGER.debug("onServiceDisconnected: componentName={} connection={}", componentName, this);
        // Only the proxy is cleared; the future is not resolved here.
        serviceProxy = null;
    }

    public abstract void withConnectedService(ServiceType service, IServiceResponse response)
            throws RemoteException;

    protected abstract ServiceType asInterface(IBinder binder);

    protected abstract String bindServiceAction();

    protected abstract String bindServicePackage();

    private class ServiceResponse extends IServiceResponse.Stub {
        public void onResult(final Bundle resultData) {
            LOGGER.debug("onResult: bundle={}", resultData);
            // A true "retry" flag calls withConnectedService again with the current proxy and this
            // same response object; a missing key reads as false, so the bundle resolves the
            // future.
            final boolean shouldRetry = resultData.getBoolean("retry");
            if (shouldRetry) {
                try {
                    withConnectedService(serviceProxy, this);
                } catch (RemoteException e) {
                    LOGGER.error("Remote exception during retry: {}", e);
                    futureTask.resolveFutureWithException(e);
                    ensureUnbind();
                }
            } else {
                LOGGER.debug("Resolve the future: bundle={}", resultData);
                futureTask.resolveFuture(resultData);
                ensureUnbind();
            }
        }

        public void onError(final int opCode, final Bundle errorData) {
            LOGGER.debug("onError: opCode={} errorData={}", opCode, errorData);
            // opCode 400 cancels the task instead of failing it
            final boolean shouldCancel = (opCode == 400);
            // Cancelling through ServiceTask.cancel sets isCancelled() as well as cancelling the
            // underlying future.
            if (shouldCancel) {
                cancel(true);
                ensureUnbind();
            } else {
                // Any other opCode is mapped by convertErrorToException, e.g. 11 becomes
                // IllegalArgumentException.
                futureTask.resolveFutureWithException(convertErrorToException(opCode, errorData));
                ensureUnbind();
            }
        }
    }
}

package com.htc.cs.util.service;

import android.os.Bundle;

import java.util.concurrent.Future;

/**
 * The future result of a call to a bound remote service, delivered as a {@link Bundle}.
 */
public interface ServiceFuture extends Future<Bundle> {
}

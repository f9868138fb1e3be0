/*
 * Turns every HTTP error response from the virtual account service into a
 * VirtualAccountServiceException that carries only the status code, without reading the headers or
 * error body.
 */
package com.htc.cs.identity.restservice;

import com.htc.cs.identity.exception.VirtualAccountServiceException;
import com.htc.lib1.cs.httpclient.HttpConnection;
import com.htc.lib1.cs.httpclient.HttpException;

import java.io.BufferedInputStream;
import java.util.List;
import java.util.Map;

public class VirtualAccountErrorStreamReader implements HttpConnection.HttpErrorStreamReader {
	@Override
	public HttpException readFrom(int statusCode, Map<String, List<String>> headerFields,
			BufferedInputStream errorStream) {
		return new VirtualAccountServiceException(statusCode);
	}
}

/*
 * An OkHttp interceptor that times each request. It starts a PerformanceLogger time stamp labelled
 * with the URL, logs the outgoing request, passes it down the chain, then ends the stamp with the
 * response's X-Cache header and status code.
 */
package com.elvifen.library.utils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

 public class LoggingInterceptor implements Interceptor {

     @Override
     public Response intercept(Chain chain) throws IOException {

         Response response;
         Request request = chain.request();

         long t1 = System.nanoTime();

         // Start the Logging Time Stamp
         PerformanceLogger.startTimeStamp("NETWORK_REQUEST", "Network Log" + PerformanceLogger.URL + request.url());
         // chain.connection() is null when this interceptor is registered as an application
         // interceptor, so the log then shows "null".
         PerformanceLogger.addNetworkLog("Sending request "+request.url()+" on "+ chain.connection() +" "+ request.headers()+"\n");

         // Execute
         response = chain.proceed(request);

         long t2 = System.nanoTime();

         // End the Logging Time Stamp
         PerformanceLogger.endTimeStamp("NETWORK_REQUEST", "Network Log" + PerformanceLogger.URL + request.url(),
                         response.headers().get("X-Cache"), response.code());
         // Dividing by 1e6d turns nanoseconds into fractional milliseconds, for example 2,500,000
         // ns becomes 2.5.
         PerformanceLogger.addNetworkLog("Received response for "+ response.request().url() +" in "+(t2-t1)/1e6d+" "+response.headers()+"\n");
         

         return response;
     }
 }

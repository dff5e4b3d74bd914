/*
 * Obtains a cellular data route and reports the outcome through a ResultCallback, with one path
 * per Android version. On Lollipop and later, requestNetwork registers a CellularCallback for a
 * cellular, internet-capable network and starts a RouteTimer alongside it, both holding this
 * manager and the caller's callback. Earlier versions instead submit a RouteTask to a
 * single-thread executor, and enableHostRoute is the pre-Lollipop routing step. The lazily created
 * singleton keeps the current connectivity manager, callback, timer and executor; each new request
 * replaces the old ones, and release tears them all down.
 */
package com.unicom.xiaowo.login.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CellularNetworkManager {
  /**
   * Volatile so the double-checked locking in getInstance never hands another thread a partly
   * constructed instance.
   */
  private static volatile CellularNetworkManager instance = null;
  private ConnectivityManager.NetworkCallback networkCallback = null;
  private ConnectivityManager connectivityManager = null;
  /**
   * Volatile so a replacement or clearing made on one thread is seen by others; package-private so
   * package classes given this manager can reach it.
   */
  volatile RouteTimer timeoutTask = null;
  private ExecutorService executor = null;

  public static CellularNetworkManager getInstance() {
    if (instance == null) {
      synchronized (CellularNetworkManager.class) {
        if (instance == null) {
          instance = new CellularNetworkManager();
        }
      }
    }
    return instance;
  }

  /**
   * Android 5.0以下
   */
  final boolean enableHostRoute(Context context, String hosturl) {
    try {
      connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivityManager == null) {
        return false;
      }

      // A null NetworkInfo here throws, and the outer catch turns that into false.
      NetworkInfo.State state = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState();
      if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
        return true;
      }

      int result = connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,
          "enableHIPRI");
      if (-1 == result) {
        return false;
      }

      if (result == 0) {
        return true;
      } else {
        // resolve the host first, fall back to the given value
        String hostAddress = HostResolver.resolveHost(hosturl);
        if (TextUtils.isEmpty(hostAddress)) {
          hostAddress = hosturl;
        }
        // A -1 address skips the route request and falls through to return false.
        int hostAddressInt = HostResolver.toRouteAddress(hostAddress);
        if (-1 != hostAddressInt) {
          int count = 0;
          try {
            // Polls at most three times, one second apart, so it waits about three seconds; the
            // route is requested even if still not connected.
            while (count < 3
                && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState() != NetworkInfo.State.CONNECTED) {
              Thread.sleep(1000);
              ++count;
            }
          } catch (InterruptedException e) {
          }
          // An interrupt only ends the wait early; the route request still runs.
          return connectivityManager.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI,
              hostAddressInt);
        }
      }
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * 请求数据网络，异步执行，不阻塞请求线程
   */
  public final void requestNetwork(Context context,String hostUrl, final ResultCallback callback) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      try {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        //设置NetworkRequest的Transport，Capability属性
        NetworkRequest.Builder builder;
        NetworkRequest request;
        builder = new NetworkRequest.Builder();
        //设置可用的网络
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        request = builder.build();
        //设置回调监听, 先注销上一次请求的回调
        if (networkCallback != null) {
          // Drops the previous registration so only the latest request's callback stays
          // registered.
          connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        networkCallback=new CellularCallback(this, callback);

        // Cancels the earlier timer so it cannot fire the previous request's callback.
        if (timeoutTask != null){
          timeoutTask.cancel();
          timeoutTask = null;
        }
        timeoutTask = new RouteTimer(this, callback);
        timeoutTask.start();
        // The timer is already running before registration, so a request that never resolves is
        // still bounded.
        connectivityManager.requestNetwork(request, networkCallback);
      } catch (Exception e) {
        // Any failure while building or registering reports false with no result.
        if (callback != null)
          callback.onResult(false,null);
      }
    } else {
      if (executor != null) {
        // Interrupts a still-running earlier task before the new one is queued.
        executor.shutdownNow();
      }
      executor = Executors.newSingleThreadExecutor();
      executor.submit(new RouteTask(this, context,hostUrl, callback));
    }
  }

  /**
   * 释放相关资源
   */
  public final void release() {
    // Unregisters the callback only on Lollipop and later, since only that path registers one;
    // exceptions during cleanup are swallowed.
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        if (connectivityManager != null){
          if (networkCallback != null){
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
          }
          connectivityManager = null;
        }
      } else if (connectivityManager != null) {
        connectivityManager = null;
      }

      if (timeoutTask != null)
      {
        timeoutTask.cancel();
        timeoutTask = null;
      }

      if (executor != null){
        executor.shutdownNow();
        executor = null;
      }
    } catch (Exception e) {
    }
  }
}

/*
 * Keeps a process-wide map from Bluetooth devices to their print threads and sends a text job to
 * all of them. connect starts one thread per device and registers a DevicePrinter for it with
 * PrinterConnectionManager. disconnect and disconnectAll close threads and unregister them by
 * address. print sets pendingCount to the number of devices and gives each connected thread a
 * one-shot callback that lowers the count. onFinished fires when the count reaches zero or below,
 * and onFailed is reported for each failing device. The count is guarded by the PrinterManager
 * class lock, which the callbacks from print threads also take.
 */
package com.melvaren.app.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import com.melvaren.app.printer.PrinterConnectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 打印机连接管理 */
public class PrinterManager {

  /** 当前连接的蓝牙对象 */
  private Map<BluetoothDevice, BluetoothPrintThread> connectedDevices;

  private static PrinterManager instance;

  /**
   * Number of devices in the current job that have not reported yet. It is set from the map size
   * when a job starts.
   */
  private int pendingCount;

  private PrinterManager() {
    connectedDevices = new HashMap<>();
    pendingCount = 0;
  }

  /**
   * Synchronized so concurrent first calls create only one instance.
   */
  public static synchronized PrinterManager getInstance() {

    if (instance == null) {
      instance = new PrinterManager();
    }

    return instance;
  }

  /** 打印连接接口 */
  public interface ConnectListener {
    void onFinished();

    void onFailed(BluetoothDevice device);
  }

  /**
   * Spins until the previous job's count reaches zero or below, then claims a new count equal to
   * the number of devices. Both steps happen under the class lock, so no callback can lower the
   * count between the check and the reset.
   */
  private void waitForPendingTasks() {
    while (true) {
      synchronized (PrinterManager.class) {
        if (pendingCount <= 0) {
          pendingCount = connectedDevices.size();
          return;
        }
      }
    }
  }

  /**
   * 关闭连接
   */
  public void disconnect(BluetoothDevice device) {
    BluetoothPrintThread thread = connectedDevices.get(device);
    if (thread != null) {
      thread.close();
      connectedDevices.remove(device);
      PrinterConnectionManager.getInstance().unregister(device.getAddress());
    }
  }

  /**
   * 连接打印机
   *
   * @param device 蓝牙设备
   */
  public boolean connect(BluetoothDevice device, Context context) {
    //关闭系统的搜索， 暂停搜索
    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

    // A device already in the map counts as connected, and no second thread is started.
    if (connectedDevices.get(device) != null) {
      return true;
    }

    try {
      // An exception while creating or starting the thread returns false before anything is
      // stored.
      BluetoothPrintThread thread = new BluetoothPrintThread(device);
      thread.start();
      connectedDevices.put(device, thread);
      PrinterConnectionManager.getInstance().register(new DevicePrinter(context, device, thread));
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * 打印
   */
  public void print(final String content, final ConnectListener listener) {
    // Null or empty content returns at once without touching pendingCount.
    if (TextUtils.isEmpty(content)) {
      return;
    }

    waitForPendingTasks();
    final Set<BluetoothDevice> devices = connectedDevices.keySet();
    for (final BluetoothDevice device : devices) {
      final BluetoothPrintThread thread = connectedDevices.get(device);
      // An unconnected device is skipped and counted as done, but only when
      // PrinterConnectionManager has a current connection. Example: with two devices and one
      // disconnected, the count starts at 2 and drops to 1 here, and the other device's callback
      // brings it to 0 and fires onFinished.
      if (!thread.isConnected() && PrinterConnectionManager.getInstance().getCurrentConnection() != null) {
        synchronized (PrinterManager.class) {
          pendingCount--;

          if (pendingCount <= 0 && listener != null) {
            listener.onFinished();
          }
        }
        continue;
      }

      thread.setCallback(new BluetoothPrintThread.PrintCallback() {
        @Override
        public void onPrintFinished(BluetoothDevice device) {
          // One-shot: the callback removes itself, so later reports from this thread do not touch
          // this job's count.
          thread.setCallback(null);

          synchronized (PrinterManager.class) {
            pendingCount--;
            if (pendingCount <= 0 && listener != null) {
              listener.onFinished();
            }
          }
        }

        @Override
        public void onPrintFailed(BluetoothDevice device) {
          thread.setCallback(null);

          // A failure is reported for the device and still counts toward completion, so onFinished
          // follows even if every device fails.
          if (listener != null) {
            listener.onFailed(device);
          }
          synchronized (PrinterManager.class) {
            pendingCount--;
            if (pendingCount <= 0 && listener != null) {
              listener.onFinished();
            }
          }
        }
      });

      // The callback is installed before print, so a report that arrives quickly is not missed.
      thread.print(content);
    }
  }

  /**
   * 关闭所有的打印连接
   */
  public void disconnectAll() {
    final Set<BluetoothDevice> devices = connectedDevices.keySet();
    for (BluetoothDevice device : devices) {
      BluetoothPrintThread thread = connectedDevices.get(device);
      thread.close();
      PrinterConnectionManager.getInstance().unregister(device.getAddress());
    }

    // Threads are closed and unregistered before the map is emptied, as disconnect does.
    connectedDevices.clear();
  }

  /**
   * Returns a new list, so callers can iterate while connections change.
   */
  public List<BluetoothDevice> getConnectedDevices() {
    return new ArrayList<>(connectedDevices.keySet());
  }
}

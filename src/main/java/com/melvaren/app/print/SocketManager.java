/*
 * Manages a raw TCP connection to a network printer at the given host and port. Each send opens a
 * new socket, writes the data and closes the socket in a finally block. connectAsync does the same
 * as a one-off test that also checks whether the printer answers a status query. A successful send
 * or test starts a single heartbeat on a separate socket, which polls until it fails or is
 * cancelled, and its end is reported to the listener as a disconnection. socket, outputStream and
 * the heartbeat start are guarded by the instance lock, so a print and a connection test never
 * overlap.
 */
package com.melvaren.app.print;

import android.util.Log;

import com.melvaren.app.task.BackgroundTask;
import com.melvaren.app.printer.ReceiptCommands;
import com.melvaren.app.utils.ByteUtils;
import com.melvaren.lib.common.log.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * wifi Socket连接管理, 供网络的连接,并处理打印相关的命令
 */
public class SocketManager {

  private Socket socket = null;

  private OutputStream outputStream = null;

  private String host = "192.168.1.151";

  private int port = 9100;

  private ConnectionListener callback;

  /**
   * Set by connectAsync from the status probe. When false, checkAsbStatus skips the probe and
   * reports success.
   */
  private boolean asbSupported = true;

  /**
   * Non-null while a heartbeat task exists. It is cleared when the task finishes or when
   * disconnect() cancels it.
   */
  private volatile BackgroundTask heartbeatTask;

  SocketManager(String host, int port) {
    this.host = host;
    this.port = port;
  }

  /**
   * 打开网络连接
   *
   * @return 结果
   */
  private synchronized boolean connectSocket() {
    try {
      // Any earlier socket is closed first, so at most one print connection is open. The connect
      // waits at most 30 seconds.
      closeStreams();
      socket = new Socket();
      socket.connect(new InetSocketAddress(this.host, this.port), 30000);
      outputStream = socket.getOutputStream();
    } catch (IOException e) {
      // After a failed connect both fields are null again, so later callers see no half-open
      // socket.
      closeStreams();
      LogUtils.error("网络打印机连接失败", e);
      return false;
    }
    return true;
  }

  /**
   * A failed close is logged and tried once more. Each field is set to null only after its close
   * succeeds.
   */
  private synchronized void closeStreams() {
    if (outputStream != null) {
      try {
        outputStream.close();
        outputStream = null;
      } catch (IOException e) {
        LogUtils.error("output stream close fail (1)", e);
        try {
          outputStream.close();
          outputStream = null;
        } catch (IOException e1) {
          LogUtils.error("output stream close fail (2)", e1);
        }
      }
    }

    if (socket != null) {
      try {
        socket.close();
        socket = null;
      } catch (IOException e) {
        LogUtils.error("socket close fail (1)", e);
        try {
          socket.close();
          socket = null;
        } catch (IOException e1) {
          LogUtils.error("socket close fail (2)", e1);
        }
      }
    }
  }

  /**
   * 异步连接打印机,并检查异常
   */
  public void connectAsync() {

    // This is only a connection test. The socket is closed in finally whatever the outcome, and
    // the heartbeat has its own socket. It holds the lock that sendData holds, so a print never
    // shares its socket.
    new BackgroundTask() {

      @Override
      public boolean doInBackground() {
        synchronized (SocketManager.this) {
          try {
            // connectSocket takes the same lock, which this thread already holds, so the call does
            // not block.
            if (!connectSocket()) {
              return false;
            }

            // Reset before probing, because checkAsbStatus skips the probe whenever an earlier
            // test left this false.
            asbSupported = true;
            if (!checkAsbStatus()) {
              Log.d("SocketManager", "not support asb");
              asbSupported = false;
            }

            startHeartbeat();
            return true;
          } finally {
            closeStreams();
          }
        }
      }

      @Override
      public void onPostExecute(Boolean connected) {
        if (callback != null) {
          callback.onConnectionChanged(connected);
        }
      }
    }.execute();
  }

  void setCallback(ConnectionListener callback) {
    this.callback = callback;
  }

  /**
   * 发送打印数据
   *
   * @param data  待打印的数据
   * @param index 发送数据序号
   */
  boolean print(byte[] data, int index) {
    // The heartbeat starts only after a successful send. A failed send returns false, so
    // NetworkPrinter's loop retries.
    if (sendData(data, index)) {
      startHeartbeat();
      return true;
    }

    return false;
  }

  /**
   * 检测打印机的状态
   */
  private boolean checkAsbStatus() {

    // With the probe disabled the status counts as fine, so sendData goes on.
    if (!asbSupported) {
      Log.e("PrintApp", "not support asb cmd");
      return true;
    }

    if (socket == null) {
      return false;
    }

    try {
      // The 10-second timeout stops read from blocking forever. A timeout raises an IOException,
      // which returns false.
      socket.setSoTimeout(10000);
      // 检查ASB状态的指令。
      outputStream.write(new byte[]{29, 97, 15});
      outputStream.flush();

      InputStream inputStream = socket.getInputStream();
      byte[] cmd = new byte[4];
      inputStream.read(cmd);
      // The reply must be exactly these four bytes. Any other reply, or a short read that leaves
      // zeros in the buffer, returns false.
      if (cmd[0] == 20 && cmd[1] == 0 && cmd[2] == 0 && cmd[3] == 15) {
        return true;
      }
      return false;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * 断开网络连接
   */
  public void disconnect() {
    closeStreams();

    if (heartbeatTask != null) {
      heartbeatTask.cancel(true);
      heartbeatTask = null;
    }
  }

  /**
   * 在发送了打印数据、连接成功后需要进行轮询，查询打印机的状态
   */
  private synchronized void startHeartbeat() {
    // Only one heartbeat runs at a time. Calls made while one exists do nothing.
    if (heartbeatTask == null) {
      heartbeatTask = new BackgroundTask() {
        @Override
        public boolean doInBackground() {
          Socket socket = null;
          try {
            // Uses its own socket on a separate port instead of the print connection, so polling
            // does not hold the print socket.
            socket = new Socket(host, 4000);
            socket.setSoTimeout(10000);
            OutputStream os = socket.getOutputStream();
            InputStream is = socket.getInputStream();

            byte[] cmd = new byte[4];

            // Each round writes a query, reads up to four bytes and sleeps half a second, until
            // the task is cancelled. A timeout or I/O error ends the loop.
            while (!isCancelled()) {
              os.write(new byte[]{27, 'v'});
              os.flush();

              is.read(cmd);
              Thread.sleep(500);
            }
          } catch (IOException ignore) {
          } catch (InterruptedException ignore) {
          }

          if (socket != null) {
            try {
              socket.close();
            } catch (IOException ignore) {
            }
          }

          // Always returns false. onPostExecute reports a disconnection however the loop ended and
          // clears the field, so a later send can start a new heartbeat.
          return false;
        }

        @Override
        public void onPostExecute(Boolean aBoolean) {
          heartbeatTask = null;
          if (callback != null) {
            callback.onConnectionChanged(false);
          }
        }
      };
      heartbeatTask.start();
    }
  }

  /**
   * 发送数据
   */
  private synchronized boolean sendData(byte[] data, int index) {
    try {
      // 检测连接是否正常, 不正常不能打印
      if (!connectSocket()) {
        return false;
      }

      // 设置打印超时的时间为10s
      socket.setSoTimeout(10000);

      // 数据分装之后, 结尾的cutLength个字节是一个cut指令, 需要分开发
      int cutLength = ReceiptCommands.getCutLength(data);
      // With a trailing cut, the body and the cut are written separately with a status probe
      // between them, and a failed probe returns false before the cut bytes are written. Example:
      // 120 bytes with cutLength 4 writes bytes 0 to 115, probes, then writes bytes 116 to 119.
      if (cutLength != 0) {
        // 第一段发送数据
        outputStream.write(ReceiptCommands.getSpacingCommand(1).getBytes());
        // The serial number header is printed before the body, so each piece on paper carries its
        // sequence number.
        outputStream.write(ByteUtils.toBytes("#### 打印流水号: " + index + "\n\n"));
        outputStream.write(data, 0, data.length - cutLength);

        // 在两段数据发送中需要检测一下打印机的状态
        if (!checkAsbStatus()) {
          LogUtils.error("打印内容后状态异常");
          return false;
        }

        // 第二端数据发送切刀指令
        outputStream.write(ReceiptCommands.getSpacingCommand(1).getBytes());
        outputStream.write(ByteUtils.toBytes("#### 打印结束,流水号: " + index + "\n"));
        outputStream.write(data, data.length - cutLength, cutLength);

        outputStream.flush();
        return true;
      } else {
        // 发送数据
        outputStream.write(data);
        outputStream.flush();
        return true;
      }

    } catch (IOException e) {
      LogUtils.error("网络打印机打印失败", e);
      return false;
    } finally {
      // 每次发送数据完成后，一定要closeSocket
      closeStreams();
    }
  }

  /**
   * Receives true after a successful connection test and false when a test fails or the heartbeat
   * ends.
   */
  interface ConnectionListener {
    void onConnectionChanged(boolean isConnect);
  }

}

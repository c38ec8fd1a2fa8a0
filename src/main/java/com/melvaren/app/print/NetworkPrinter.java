/*
 * Sends print jobs to a network printer through SocketManager on a dedicated HandlerThread, so
 * socket work stays off the caller's thread. printBytes posts the raw bytes as a message.
 * PrintHandler splits them first after each cut command and then after each segment separator, and
 * sends the pieces in order with a running sequence number. A failed piece is retried until it
 * succeeds or stop() clears the handler. Results are posted to the main looper for the listener,
 * and connection changes from SocketManager register this printer with PrinterConnectionManager
 * and are passed to the listener.
 */
package com.melvaren.app.print;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.melvaren.app.printer.BluetoothEventListener;
import com.melvaren.app.printer.PrinterConnectionManager;
import com.melvaren.app.printer.ReceiptCommands;
import com.melvaren.app.utils.ByteUtils;
import com.melvaren.lib.common.util.IpUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class NetworkPrinter extends DevicePrinter implements SocketManager.ConnectionListener {

  private String host = "";
  private int port = 9100;

  private SocketManager socketManager;

  /**
   * Volatile because stop() clears it on the caller's thread while the retry loop on handlerThread
   * reads it to decide whether to keep trying.
   */
  private volatile Handler handler;
  private Handler mainHandler;
  private HandlerThread handlerThread;

  /**
   * No connection is opened here. Each send opens its own socket, and connect() only runs the
   * asynchronous check.
   */
  public NetworkPrinter(Context context, String address, String name, String host, int port) {
    this.context = context;
    // 2: 网络连接
    this.connectionType = 2;
    this.address = address;
    this.name = name;
    this.host = host;
    this.port = port;

    // 初始化连接管理
    socketManager = new SocketManager(host, port);
    socketManager.setCallback(this);

    // 初始化打印管理
    handlerThread = new HandlerThread(this.name);
    handlerThread.start();
    // start() must come before getLooper(), otherwise there is no looper for the handler.
    // handleMessage therefore runs on handlerThread.
    handler = new PrintHandler(handlerThread.getLooper());
    mainHandler = new Handler(Looper.getMainLooper());
  }

  @Override
  public void print(String content) {
    print(content, null);
  }

  @Override
  public void print(String content, BluetoothEventListener listener) {
    printBytes(ByteUtils.toBytes(content), listener);
  }

  @Override
  public void printBytes(byte[] data, BluetoothEventListener listener) {

    if (listener != null) {
      printListener = listener;
    }

    // This class's constructor sets 2, so the Bluetooth branch only applies if connectionType is
    // changed elsewhere.
    if (connectionType == 2) {
      // 发送到打印线程处理
      Message message = handler.obtainMessage();
      message.obj = data;
      // Messages are queued, so jobs sent one after another are processed one at a time, in order.
      handler.sendMessage(message);
    } else if (connectionType == 1) {
      super.printBytes(data, listener);
    }

  }

  /**
   * 停止打印请求
   */
  @Override
  public void stop() {
    if (connectionType == 2) {
      // quit() drops queued jobs that have not started. Clearing handler makes a retry loop that
      // is already running exit after its current attempt.
      handlerThread.quit();
      socketManager.disconnect();
      handler = null;
    } else {
      super.stop();
    }
  }

  /**
   * 测试打印
   */
  public void printTest() {
    // The test receipt ends with a cut command, so it goes through the cut-splitting path in the
    // handler.
    String content = "print test! \n" + "打印测试! \n";

    content += ReceiptCommands.getQrCommand("http://www.printer-test.example");
    content += "\n";
    content += ReceiptCommands.getBarcodeCommand("C123456789123-00000-12345");
    content += ReceiptCommands.getCutCommand();

    print(content);
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  @Override
  public void onConnectionChanged(boolean isConnect) {
    if (isConnect) {
      // Only a successful connection is registered. A disconnection is only reported to the
      // listener.
      PrinterConnectionManager.getInstance().register(this);
    }

    if (printListener != null) {
      printListener.showConnectionChange(this, isConnect);
    }
  }

  public void connect() {
    if (socketManager != null) {
      socketManager.connectAsync();
    }
  }

  private final class PrintHandler extends Handler {

    /**
     * A sequence number that keeps counting across jobs. It labels the results and is printed as
     * the serial number for each piece.
     */
    int index = 1;

    PrintHandler(Looper looper) {
      super(looper);
    }

    /**
     * Decodes the data as GBK and cuts after each occurrence of tag, so the tag stays at the end
     * of its piece, then re-encodes each piece. For "A<tag>B" the pieces are "A<tag>" and "B". If
     * tag never appears, the whole text becomes one piece.
     */
    private List<byte[]> splitPrintData(byte[] data, String tag) {
      List<byte[]> segment = new ArrayList<>();
      try {
        String subData = new String(data, "GBK");
        while (true) {
          int index = subData.indexOf(tag);
          if (index != -1) {
            segment.add(subData.substring(0, index + tag.length()).getBytes("GBK"));
            subData = subData.substring(index + tag.length());
          } else {
            segment.add(subData.getBytes("GBK"));
            break;
          }

          if (!IpUtils.isNotEmpty(subData)) {
            break;
          }
        }

      } catch (UnsupportedEncodingException e) {
        // If GBK is unavailable, the original bytes are sent unsplit as a single piece.
        segment.clear();
        segment.add(data);
      }
      return segment;
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);

      byte[] srcData = (byte[]) msg.obj;
      String cutCommand = ReceiptCommands.getCutCommand();

      // Two passes keep the original order: cut commands first, then segment separators inside
      // each cut piece.
      List<byte[]> cutSegments = splitPrintData(srcData, cutCommand);

      List<byte[]> segments = new ArrayList<>();
      for (byte[] data : cutSegments) {
        List<byte[]> subs = splitPrintData(data, ReceiptCommands.getSegmentSeparator());
        segments.addAll(subs);
      }

      for (byte[] data : segments) {
        // 发送失败的重试机制：
        boolean canRetry = true;
        byte[] subData = data;
        // There is no attempt limit. The loop ends only on success or when stop() nulls the outer
        // handler.
        while (NetworkPrinter.this.handler != null) {
          if (socketManager.print(subData, index)) {
            notifyResult(true, name + "(" + index + ")");
            break;
          } else {
            // Only the first failure of a piece is reported and gets the reprint notice, so a
            // piece that fails many times carries the notice once.
            if (canRetry) {
              notifyResult(false, name + "(" + index + ")");

              // 打印异常提示
              String prefix = ReceiptCommands.getFeedCommand(1);
              prefix += ReceiptCommands.getSpacingCommand(2);
              prefix += "打印异常后重打\n";
              prefix += "请核查打印流水号！\n\n";
              subData = ByteUtils.concat(ByteUtils.toBytes(prefix), subData);
              canRetry = false;
            }
            // 重试前稍等, 打印机不可达时不空转
            SystemClock.sleep(1000);
          }
        }

        // The index moves on even when the loop ended because of stop().
        index++;
      }
    }

    /**
     * Posts to the main looper so listener calls run on the UI thread. printListener is read when
     * the Runnable runs, so a listener swapped in meanwhile receives the result.
     */
    private void notifyResult(final boolean isSuccess, final String title) {

      // 切换到主线程
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          if (printListener != null) {
            if (isSuccess) {
              printListener.showPrintFinished(title);
            } else {
              printListener.showPrintFailed(title);
            }
          }
        }
      });
    }
  }
}

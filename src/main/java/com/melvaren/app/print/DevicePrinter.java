/*
 * Wraps one Bluetooth device and its BluetoothPrintThread as a PrinterConnection. The constructor
 * copies the device's address and name and makes itself the thread's callback, so finish and
 * failure reports reach whichever listener was set last. Text is turned into bytes, any trailing
 * cut command is stripped, three newlines are appended, and the result goes to the thread.
 * Equality and hashing use only the address, so two wrappers for the same device compare equal.
 */
package com.melvaren.app.print;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;

import com.melvaren.app.printer.BluetoothEventListener;
import com.melvaren.app.printer.PrinterConnection;
import com.melvaren.app.printer.ReceiptCommands;
import com.melvaren.app.utils.ByteUtils;

import java.util.Arrays;

/** 蓝牙打印机 */
public class DevicePrinter implements BluetoothPrintThread.PrintCallback, PrinterConnection {

  /**
   * Set by the constructors, 1 here and 2 in NetworkPrinter, and returned unchanged by getType.
   */
  protected int connectionType;

  protected String address;

  protected String name;

  protected Context context;

  protected BluetoothEventListener printListener;

  /**
   * Cleared by stop(), so printBytes can only be used before stop() is called.
   */
  private BluetoothPrintThread printer;

  /** default constructor, it is unusable for invoker */
  protected DevicePrinter() {
  }

  public DevicePrinter(@NonNull Context context, @NonNull BluetoothDevice device,
                       @NonNull BluetoothPrintThread printer) {
    this.context = context;
    // 1: 蓝牙连接
    this.connectionType = 1;
    this.address = device.getAddress();
    this.name = device.getName();
    this.printer = printer;
    // From here on, the thread's reports arrive in onPrintFinished and onPrintFailed.
    // PrinterManager.print replaces this callback with its own for each job and sets it to null
    // when that job reports.
    this.printer.setCallback(this);
  }

  @Override
  public String getAddress() {
    return address;
  }

  @Override
  public void onPrintFinished(BluetoothDevice device) {

    if (printListener != null) {
      printListener.showPrintFinished(device.getName());
    }

  }

  @Override
  public void setPrintListener(BluetoothEventListener listener) {
    this.printListener = listener;
  }

  public void print(String content) {
    print(content, null);
  }

  @Override
  public void print(String content, BluetoothEventListener listener) {
    // A null listener keeps the one set earlier instead of clearing it.
    if (listener != null) {
      printListener = listener;
    }

    byte[] data = ByteUtils.toBytes(content);
    printBytes(data, listener);
  }

  public void printBytes(byte[] data, BluetoothEventListener listener) {
    if (listener != null) {
      printListener = listener;
    }
    // 去掉结尾的切刀指令
    int cutLength = ReceiptCommands.getCutLength(data);
    // If data is 20 bytes and getCutLength reports 3, the first 17 bytes are kept. If it reports
    // 0, the whole array is copied.
    byte[] content = Arrays.copyOf(data, data.length - cutLength);
    byte[] feed = ByteUtils.toBytes("\n\n\n");

    // The thread receives the trimmed bytes followed by the three newline bytes.
    printer.print(ByteUtils.concat(content, feed));
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void onPrintFailed(BluetoothDevice device) {

    if (printListener != null) {
      printListener.showPrintFailed(device.getName());
    }

  }

  @Override
  public String getModel() {
    return null;
  }

  @Override
  public int getType() {
    return connectionType;
  }

  @Override
  public void stop() {
    if (printer != null) {
      // The field is nulled after the interrupt, so a second stop() does nothing.
      printer.interrupt();
      printer = null;
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }

    DevicePrinter device = (DevicePrinter) obj;
    // The address must be non-null. It comes from device.getAddress() or from the NetworkPrinter
    // constructor argument.
    return this.address.equals(device.address);
  }

  @Override
  public int hashCode() {
    return address.hashCode();
  }
}

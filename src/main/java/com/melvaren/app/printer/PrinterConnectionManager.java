/*
 * Keeps one process-wide registry of printer connections, keyed by address. Registration order
 * matters: the most recently registered connection is treated as the current one. All methods
 * synchronize on the single instance, and callers receive a snapshot list rather than the live
 * map.
 */
package com.melvaren.app.printer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述：已连接打印机的登记表, 按地址登记; 最后登记的为当前连接
 */
public class PrinterConnectionManager {

    private static PrinterConnectionManager instance;

    /**
     * LinkedHashMap keeps insertion order, and getCurrentConnection relies on that order to find
     * the newest entry.
     */
    private final Map<String, PrinterConnection> connections = new LinkedHashMap<>();

    private PrinterConnectionManager() {
    }

    public static synchronized PrinterConnectionManager getInstance() {
        if (instance == null) {
            instance = new PrinterConnectionManager();
        }
        return instance;
    }

    public synchronized void register(PrinterConnection connection) {
        // Removing first moves a re-registered address to the end of the order. Re-registering A
        // in the order A, B gives B, A, so A becomes current again; a plain put would keep A in
        // its old place.
        connections.remove(connection.getAddress());
        connections.put(connection.getAddress(), connection);
    }

    public synchronized void unregister(String address) {
        connections.remove(address);
    }

    /**
     * Walks to the last value in insertion order; returns null when nothing is registered.
     */
    public synchronized PrinterConnection getCurrentConnection() {
        PrinterConnection current = null;
        for (PrinterConnection connection : connections.values()) {
            current = connection;
        }
        return current;
    }

    public synchronized List<PrinterConnection> getConnections() {
        return new ArrayList<>(connections.values());
    }

    public synchronized PrinterConnection getConnection(String address) {
        return connections.get(address);
    }
}

package com.melvaren.app.printer;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：已连接的打印机, 按地址登记; 最后登记的为当前打印机
 */
public class PrinterConnectionManager {

    private static final PrinterConnectionManager INSTANCE = new PrinterConnectionManager();

    private final List<PrinterConnection> connections = new ArrayList<>();

    public static PrinterConnectionManager getInstance() {
        return INSTANCE;
    }

    public synchronized void register(PrinterConnection connection) {
        unregister(connection.getAddress());
        connections.add(connection);
    }

    public synchronized void unregister(String address) {
        PrinterConnection connection = getConnection(address);
        if (connection != null) {
            connections.remove(connection);
        }
    }

    public synchronized PrinterConnection getCurrentConnection() {
        return connections.isEmpty() ? null : connections.get(connections.size() - 1);
    }

    public synchronized List<PrinterConnection> getConnections() {
        return new ArrayList<>(connections);
    }

    public synchronized PrinterConnection getConnection(String address) {
        for (PrinterConnection connection : connections) {
            if (connection.getAddress() != null && connection.getAddress().equals(address)) {
                return connection;
            }
        }
        return null;
    }
}

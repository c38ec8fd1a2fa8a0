/*
 * Turns a manifest into print jobs for the printers bound to the current book and sends each job
 * to that printer's connection from PrinterConnectionManager. It also lays out fixed-width profit,
 * purchase and inventory reports, which go out through PrinterManager instead. print merges the
 * current connection into the printer list and picks printers by template type. It then expands
 * and filters lines by category for each printer, formats one job per printer and only then
 * dispatches them all. The shared instance keeps the book id, the printer list and a weak
 * application context. Connection and print outcomes return through the BluetoothEventListener
 * methods as toasts and local broadcasts.
 */
package com.melvaren.app.print;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.printer.BluetoothEventListener;
import com.melvaren.app.printer.ConnectionListener;
import com.melvaren.app.printer.PrinterConnection;
import com.melvaren.app.printer.PrinterConnectionManager;
import com.melvaren.app.util.MoneyFormatter;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modcore.model.InventoryReport;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.PrinterInfo;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.ProfitReport;
import com.melvaren.lib.modcore.model.PurchaseShipmentReport;
import com.melvaren.useragent.bean.PrintTemplate;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 打印管理器，用来帮助打印小票
 */
public class ReceiptPrintManager implements BluetoothEventListener {

    /**
     * One shared instance holds the printer list of the current book and is passed to each
     * connection in print() to receive its connection and print callbacks.
     */
    private static ReceiptPrintManager instance = null;

    /**
     * Compared in setBookAndContext to decide whether to clear the printer list, and used as the
     * key when getTemplate reads saved templates.
     */
    private String bookId = "";
    /**
     * Read only when print gets a null book, as the name on the placeholder BookInfo.
     */
    private String bookName = "";
    /**
     * External observer told of every connection change before the toast and broadcast; when null
     * that step is skipped.
     */
    private ConnectionListener listener;
    /**
     * Printers of the current book in job-building order. setPrinters replaces the list,
     * addPrinter and addConnectedPrinter add to it, and a book change clears it. Each entry's mac
     * selects its connection, and its templates and categoryUUIDs select what it prints.
     */
    private List<PrinterInfo> printers = new ArrayList<>();
    /**
     * Holds the application context only weakly and is empty until setBookAndContext runs, so
     * get() can return null.
     */
    private WeakReference<Context> contextRef = new WeakReference<>(null);

    /**
     * Private, so instances come only from getInstance.
     */
    private ReceiptPrintManager() {
    }

    /**
     * Creates the instance on the first call. The lock on the class makes concurrent first calls
     * share one object.
     */
    public static synchronized ReceiptPrintManager getInstance() {
        if (instance == null) {
            instance = new ReceiptPrintManager();
        }
        return instance;
    }

    /**
     * Switching to a different book drops the printer list, since bindings belong to one book.
     * Calling again with the same book keeps the list and only replaces the context. context must
     * not be null.
     */
    public void setBookAndContext(String bookId, Context context) {
        // Example: bound to book A with three printers, a call with B empties the list and stores
        // B. The next print then sees only printers added for B plus the current connection.
        if (!this.bookId.equals(bookId)) {
            printers.clear();
            this.bookId = bookId;
        }
        // The application context is stored, so an Activity passed in is never the one held.
        this.contextRef = new WeakReference<Context>(context.getApplicationContext());
    }

    /**
     * Sends the same text to every connection with no callback listener. Returns true when at
     * least one connection exists, not when printing succeeds.
     */
    public boolean sendToAll(String string) {
        boolean result = false;
        // Targets every open connection rather than the printers list, so bound templates,
        // categories and paper size play no part.
        List<PrinterConnection> connections = PrinterConnectionManager.getInstance().getConnections();
        // With no connections nothing is sent and false is returned.
        if (connections.size() != 0) {
            for (PrinterConnection connection : connections) {
                // Unlike print, no listener is passed, so this manager is not made the listener
                // for these jobs.
                connection.print(string, null);
            }
            result = true;
        }
        return result;
    }

    public void addPrinter(PrinterInfo printerInfo) {

        // A null entry is dropped, so this method never puts null into the list.
        if (printerInfo == null) {
            // 如果为空则返回
            return;
        }

        // An empty list takes the entry directly, without the equality lookup.
        if (printers.size() == 0) {
            printers.add(printerInfo);
        } else {
            // An equal entry is removed and added again, so it is replaced by the new object and
            // moved to the end. There is never more than one equal entry from this path.
            if (!printers.remove(printerInfo)) {
                printers.add(printerInfo);
            } else {
                printers.add(printerInfo);
            }
        }
    }

    /**
     * Copies the given entries into the internal list; later changes to infolist do not affect it.
     */
    public void setPrinters(List<PrinterInfo> infolist) {
        // Clearing also drops any current-connection entry merged by an earlier print; the next
        // print merges it again. infolist must not be null, since addAll reads it.
        printers.clear();
        printers.addAll(infolist);
    }


    /**
     * Synchronized so that two prints do not build and dispatch jobs at the same time.
     */
    public synchronized boolean print(int type, BookInfo book, Manifest manifest, final String accountName, Manifest.ManifestTransaction[] transactions) {
        // Each pair holds a connection and the content built for it, a String for text receipts or
        // a byte[] for labels. The dispatch loop below picks the send call by that runtime type.
        List<Pair<PrinterConnection, Object>> printJobs = new ArrayList<>();
        // Without a book, a placeholder carrying only bookName is used for the header.
        if (book == null) {
            book = new BookInfo();
            book.setBookName(bookName);
        }
        // The current connection is merged into the list first, so it prints even if it was never
        // added through addPrinter or setPrinters.
        addConnectedPrinter();
        // Entries are visited in list order, so jobs are built and later sent in that order.
        // templates must not be null on any entry, since its length is read.
        for (PrinterInfo info : printers) {
            // Example: templates {} with type 0 prints, and templates {} with type 4 is skipped.
            // Templates {0, 1} with type 1 matches at the second entry and queues one job.
            if (info.templates.length == 0) {
                // A printer with no bound templates prints every type except 4, the label type.
                // Labels only go to printers that list 4 explicitly.
                if (type == 4) continue;
                printTemplate(type, book, manifest, accountName, transactions, printJobs, info);
            } else {
                for (int templateType : info.templates) {
                    if (templateType == type) {
                        printTemplate(type, book, manifest, accountName, transactions, printJobs, info);
                        // Stop at the first match so a template listed twice does not queue two
                        // jobs for the same printer.
                        break;
                    }
                }
            }
        }

        // Jobs are gathered for every printer first and sent afterwards. A printer that is skipped
        // or filtered to nothing produces no job and no output.
        for (Pair<PrinterConnection, Object> job : printJobs) {
            PrinterConnection printer = job.first;
            Object content = job.second;

            // Content of any other type is ignored.
            if (content instanceof String) {
                // Passing this makes this manager the job's BluetoothEventListener, whose methods
                // are the show* overrides further down.
                printer.print((String) content, this);
            } else if (content instanceof byte[]) {
                // Byte content, the label data, is sent only to DevicePrinter connections. On any
                // other connection type a byte job is dropped without notice.
                if (printer instanceof DevicePrinter) {
                    ((DevicePrinter) printer).printBytes((byte[]) content, this);
                }
            }
        }

        // True means at least one job was handed to a connection, not that anything printed.
        // Results arrive later through the show* callbacks.
        return !printJobs.isEmpty();
    }

    /**
     * Runs at the start of every print, so a printer connected after setPrinters still gets jobs.
     * With no current connection the list is left as it is.
     */
    private void addConnectedPrinter() {
        PrinterConnection connection = PrinterConnectionManager.getInstance().getCurrentConnection();
        if (connection != null) {
            PrinterInfo printerInfo = getOrCreatePrinterInfo(connection);
            // The contains check relies on PrinterInfo equality, so the current connection is
            // added at most once per equal record.
            if (!printers.contains(printerInfo)) {
                printers.add(printerInfo);
            }
        }
    }

    /**
     * Once an inner printer is saved, that stored record is returned for every later connection;
     * its fields are not refreshed from the connection passed in.
     */
    private PrinterInfo getOrCreatePrinterInfo(PrinterConnection connection) {
        // AppPreferences keeps a single inner printer record. A null result means none has been
        // saved yet, and this call then builds one from the connection and saves it.
        PrinterInfo innerPrinter = AppPreferences.getInnerPrinter();
        if (innerPrinter == null) {
            innerPrinter = new PrinterInfo();
            innerPrinter.model = connection.getModel();
            innerPrinter.name = connection.getName();
            // mac is what printTemplate later uses to look this printer's connection up again, so
            // it must equal the connection's address.
            innerPrinter.mac = connection.getAddress();
            innerPrinter.printerType = 1;
            // paperSize 2 selects the 47-character line width in printTemplate.
            innerPrinter.paperSize = 2;
            // Empty templates make this printer take every type except labels. Empty categories
            // disable category filtering for it.
            innerPrinter.templates = new int[0]; // 此处可以设为空
            innerPrinter.categoryUUIDs = new String[0]; // 同上
            // Saved at once, so later calls and later prints reuse this record instead of building
            // another.
            AppPreferences.setInnerPrinter(innerPrinter);
        }
        return innerPrinter;
    }

    /**
     * Builds one print job for one printer and appends it to printJobs. Nothing is added when the
     * printer has no live connection, no template exists for the type, or filtering leaves no
     * lines.
     */
    private void printTemplate(int type, BookInfo book, Manifest manifest, final String accountName, Manifest.ManifestTransaction[] transactions, List<Pair<PrinterConnection, Object>> printJobs, PrinterInfo info) {
        // A printer whose mac has no open connection gets null here and no job, even when its
        // templates match.
        PrinterConnection deviceConnection = PrinterConnectionManager.getInstance().getConnection(info.mac);
        // Fetched once for each printer, so a built-in fallback is parsed once per matching
        // printer on every print.
        PrintTemplate template = getTemplate(type);
        // The connection is looked up by the printer's mac. getTemplate returns null for types
        // with neither a stored template nor a built-in one, that is, anything outside 0 to 4.
        if (deviceConnection != null && template != null) {
            // Work on a clone because manifestTransactions is reassigned below; the next printer
            // in the loop must start from the caller's full list, not one already filtered for
            // this printer. The manifest must not be null.
            manifest = manifest.clone();
            // A null argument becomes an empty array, so the type 1 and 4 branch and the formatter
            // always get an array. Only the local parameter changes, not the caller's value.
            if (transactions == null) {
                transactions = new Manifest.ManifestTransaction[0];
            }

            // Kitchen tickets (1) and labels (4) print per material and per bound category; other
            // types print the manifest as given.
            if (type == 4 || type == 1) {
                // 展开物料后按绑定的分类过滤
                manifest.manifestTransactions = expandMaterials(manifest.manifestTransactions);
                // Explicit transactions are expanded too, so a selected dish with materials prints
                // as its materials. Example: a dish ordered twice whose BOM lists two materials
                // becomes two lines, each with its BOM count times 2.
                transactions = expandMaterials(transactions);

                // After expansion, an empty array means the caller passed no explicit lines, so
                // the whole manifest is filtered; otherwise only the explicit lines are. Example:
                // lines in categories X and Y with the printer bound to X and no explicit lines
                // leave just the X line, and one job is built.
                if (transactions.length == 0) {
                    // 没有单独指定的记录时，过滤清单中的记录
                    manifest.manifestTransactions = filterByCategory(manifest.manifestTransactions, info.categoryUUIDs);

                    // A printer whose categories match none of the lines gets no job, rather than
                    // an empty ticket.
                    if (manifest.manifestTransactions.length == 0) {
                        return;
                    }
                } else {
                    // 有单独指定的记录时，只打印其中符合分类条件的记录
                    transactions = filterByCategory(transactions, info.categoryUUIDs);
                    // With explicit transactions, the manifest's own lines are emptied so that
                    // only the selected records reach the receipt.
                    manifest.manifestTransactions = new Manifest.ManifestTransaction[0];

                    // Same rule for explicit records: if nothing matches this printer's
                    // categories, skip it.
                    if (transactions.length == 0) {
                        return;
                    }
                }

            }
            // Stays 0 for labels, whose builder does not take it, and for any paperSize other than
            // 1 or 2.
            int line = 0;
            // Holds whatever the formatter returns. The dispatch loop in print acts only on a
            // String or a byte[].
            Object data;
            // Labels get only the template, the fixed size, the book and the manifest as filtered
            // above; the transactions argument is not passed to buildLabelData.
            if (type == 4) {
                // Labels are always built at 40 by 30 whatever paperSize holds.
                data = ReceiptFormatter.buildLabelData(template, 40, 30, book, manifest);
            } else {
                // paperSize 1 gives 30 characters per line and 2 gives 47. Any other value leaves
                // line at 0.
                if (info.paperSize == 1) {
                    line = 30;
                } else if (info.paperSize == 2) {
                    line = 47;
                }
                // Lines are grouped by category only for kitchen tickets whose template is divided
                // and whose printer has bound categories.
                boolean hasCategory = type == 1 && template.isDivided && info.categoryUUIDs != null && info.categoryUUIDs.length > 0;
                // For kitchen tickets with explicit records, the manifest's own lines are already
                // empty and the lines come from transactions. For types 0, 2 and 3 both are passed
                // as the caller gave them.
                data = ReceiptFormatter.buildReceiptText(template, hasCategory, line, book, manifest, accountName, transactions);
            }
            // At most one job per printer per print: the connection paired with the content built
            // for it.
            printJobs.add(new Pair<>(deviceConnection, data));
        }
    }

    /**
     * Replaces every line that has BOM materials with one line per material; lines without
     * materials are kept as the same object. Never returns null: null or empty input gives an
     * empty array. bom must not be null on any line.
     */
    @NonNull
    private Manifest.ManifestTransaction[] expandMaterials(Manifest.ManifestTransaction[] transactions) {
        // A null argument, such as an unset manifestTransactions field, gives a new empty array.
        if (transactions == null || transactions.length == 0) {
            transactions = new Manifest.ManifestTransaction[0];
        } else {
            // Output lines are collected in input order.
            List<Manifest.ManifestTransaction> transactionList = new ArrayList<>();
            for (Manifest.ManifestTransaction manifestTransaction : transactions) {
                // materials must not be null either, since its length is read next.
                ProductItem[] materials = manifestTransaction.bom.materials;
                // The new lines carry only name, count, unit, category and SKU values; every other
                // field keeps its default.
                if (materials.length > 0) {
                    // if manifestTransaction has sub items, create a transaction for each sub item
                    int i = 0;
                    // i keeps materialCounts in step with materials while walking the BOM.
                    for (ProductItem material : materials) {
                        Manifest.ManifestTransaction transaction = new Manifest.ManifestTransaction();
                        // Each new line is named after the material's goodsName, not the ordered
                        // dish.
                        transaction.productName = material.goodsName;
                        // Each material's quantity is its BOM count times the ordered count. For
                        // example, productCount 2 with materialCounts {3, 0.5} gives lines of 6
                        // and 1. materialCounts is read by the same index as materials, so the two
                        // arrays must line up.
                        transaction.productCount = manifestTransaction.bom.materialCounts[i] * manifestTransaction.productCount;
                        transaction.productUnit = material.unitName;
                        // The material's category, not the dish's, is what filterByCategory later
                        // matches. So a kitchen printer bound to a material's category gets that
                        // material even when the dish sits in another category.
                        transaction.productCategoryUUID = material.categoryUUID;
                        transaction.productCategory = material.categoryName;
                        // Assigned by reference, so the new line shares the material's skuValues
                        // array.
                        transaction.skuValues = material.skuValues;
                        transactionList.add(transaction);
                        i++;
                    }
                } else {
                    // otherwise keep the transaction itself
                    transactionList.add(manifestTransaction);
                }
            }
            // Order is kept: materials appear where their parent line was.
            transactions = transactionList.toArray(new Manifest.ManifestTransaction[0]);
        }
        return transactions;
    }

    /**
     * Keeps lines whose category UUID equals one of categoryUUIDs, in their original order, each
     * at most once. A null input gives an empty array; no bound categories returns the input array
     * itself unfiltered.
     */
    @NonNull
    private Manifest.ManifestTransaction[] filterByCategory(Manifest.ManifestTransaction[] manifestTransactions, String[] categoryUUIDs) {
        // A null input yields a new empty array, so callers never get null back.
        if (manifestTransactions == null) {
            // 如果为空则设为空数组
            manifestTransactions = new Manifest.ManifestTransaction[0];
        } else {
            // 进行分类查询
            if (categoryUUIDs == null || categoryUUIDs.length == 0) {
                // 如果绑定的uuid为空则打印所有的商品
                return manifestTransactions;
            }

            // Example: bound {a, b} and lines in categories b, c and a give the b line followed by
            // the a line.
            List<Manifest.ManifestTransaction> transactionList = new ArrayList<>();
            for (Manifest.ManifestTransaction transaction : manifestTransactions) {
                // Read through the getter. Expanded lines had productCategoryUUID copied from
                // their material in expandMaterials.
                String categoryUUID = transaction.getProductCategoryUUID();
                // Each bound uuid must be non-null, since equals is called on it.
                for (String uuid : categoryUUIDs) {
                    // Compared from the bound UUID side, so a line with a null category never
                    // matches.
                    if (uuid.equals(categoryUUID)) {
                        transactionList.add(transaction);
                        // Leaving the inner loop keeps a line only once even when its category is
                        // bound twice.
                        break;
                    }
                }
            }
            manifestTransactions = transactionList.toArray(new Manifest.ManifestTransaction[0]);
        }
        return manifestTransactions;
    }

    /**
     * Prefers the template saved for this book and type; otherwise falls back to the built-in JSON
     * for types 0 to 4. The fallback is parsed again on every call.
     */
    private PrintTemplate getTemplate(int templateType) {
        // Lookup is keyed by bookId, so setBookAndContext must have set the book first.
        PrintTemplate template = AppPreferences.getPrintTemplate(bookId, templateType);
        // A saved template for this book and type always wins; the built-ins below are used only
        // when none is stored.
        if (template == null) {
            // A type outside 0 to 4 matches no case and leaves template null, so printTemplate
            // adds no job for it.
            switch (templateType) {
                case 0:
                    // Built-in front-desk receipt. The header, company, time, order number and
                    // issuer carry position 1. The dish, quantity, unit price and amount columns
                    // carry position 2. The total and memo carry position 3.
                    template = JSON.parseObject("{\n" +
                            "        \"bookId\": 0,\n" +
                            "        \"copyCount\": 1,\n" +
                            "        \"details\": [\n" +
                            "            {\n" +
                            "                \"dataKey\": \"head\",\n" +
                            "                \"dataKeyName\": \"\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 1\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"company\",\n" +
                            "                \"dataKeyName\": \"\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 1\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"time\",\n" +
                            "                \"dataKeyName\": \"时间\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 1\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"no\",\n" +
                            "                \"dataKeyName\": \"单号\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 1\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"name\",\n" +
                            "                \"dataKeyName\": \"开单人\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 1\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"dish\",\n" +
                            "                \"dataKeyName\": \"菜品\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 2\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"num\",\n" +
                            "                \"dataKeyName\": \"数量\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 2\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"perAmount\",\n" +
                            "                \"dataKeyName\": \"单价\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 2\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"amount\",\n" +
                            "                \"dataKeyName\": \"金额\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 2\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"total\",\n" +
                            "                \"dataKeyName\": \"合计\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 3\n" +
                            "            }\n" +
                            "            {  \n" +
                            "               \"dataKey\":\"memo\",\n" +
                            "               \"dataKeyName\":\"备注\",\n" +
                            "               \"defaultValue\":\"\",\n" +
                            "               \"formatType\":0,\n" +
                            "               \"position\":3\n" +
                            "            }\n" +
                            "        ],\n" +
                            "        \"id\": 0,\n" +
                            "        \"isDivided\": false,\n" +
                            "        \"name\": \"前台小票\",\n" +
                            "        \"typeName\": \"前台小票\"\n" +
                            "    }", PrintTemplate.class);
                    break;
                case 1:
                    // Built-in kitchen ticket: the same header keys without company, only dish and
                    // quantity on each line, and memo at the end. isDivided is false, so
                    // hasCategory in printTemplate stays false unless a saved template sets it.
                    template = JSON.parseObject("{\n" +
                            "        \"bookId\": 0,\n" +
                            "        \"copyCount\": 1,\n" +
                            "        \"details\": [\n" +
                            "            {\n" +
                            "                \"dataKey\": \"head\",\n" +
                            "                \"dataKeyName\": \"\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 1\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"time\",\n" +
                            "                \"dataKeyName\": \"时间\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 1\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"no\",\n" +
                            "                \"dataKeyName\": \"单号\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 1\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"name\",\n" +
                            "                \"dataKeyName\": \"开单人\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 1\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"dish\",\n" +
                            "                \"dataKeyName\": \"菜品\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 2\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"num\",\n" +
                            "                \"dataKeyName\": \"数量\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 2\n" +
                            "            }\n" +
                            "            {  \n" +
                            "               \"dataKey\":\"memo\",\n" +
                            "               \"dataKeyName\":\"备注\",\n" +
                            "               \"defaultValue\":\"\",\n" +
                            "               \"formatType\":0,\n" +
                            "               \"position\":3\n" +
                            "            }\n" +
                            "        ],\n" +
                            "        \"id\": 1,\n" +
                            "        \"isDivided\": false,\n" +
                            "        \"name\": \"厨打小票\",\n" +
                            "        \"typeName\": \"厨打小票\"\n" +
                            "    }", PrintTemplate.class);
                    break;

                case 2:
                    // Built-in takeout ticket. It has a title in place of head, an order-time
                    // label and the priced dish columns. Delivery, box fees, discount, offer,
                    // payment channel and receivable sit at position 3, and phone, recipient and
                    // address at position 4.
                    template = JSON.parseObject("{\n" +
                            "        \"bookId\": 0,\n" +
                            "        \"copyCount\": 1,\n" +
                            "        \"details\": [\n" +
                            "            {\n" +
                            "                \"dataKey\": \"title\",\n" +
                            "                \"dataKeyName\": \"\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 1\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"company\",\n" +
                            "                \"dataKeyName\": \"\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 1\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"time\",\n" +
                            "                \"dataKeyName\": \"下单时间\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 1\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"no\",\n" +
                            "                \"dataKeyName\": \"单号\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 1\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"dish\",\n" +
                            "                \"dataKeyName\": \"菜品\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 2\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"num\",\n" +
                            "                \"dataKeyName\": \"数量\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 2\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"perAmount\",\n" +
                            "                \"dataKeyName\": \"单价\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 2\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"amount\",\n" +
                            "                \"dataKeyName\": \"金额\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 2\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"deliveryAmount\",\n" +
                            "                \"dataKeyName\": \"配送费\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 3\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"packageAmount\",\n" +
                            "                \"dataKeyName\": \"餐盒费\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 3\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"total\",\n" +
                            "                \"dataKeyName\": \"合计\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 3\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"discount\",\n" +
                            "                \"dataKeyName\": \"折扣\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 3\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"cheap\",\n" +
                            "                \"dataKeyName\": \"优惠\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 3\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"channel\",\n" +
                            "                \"dataKeyName\": \"支付方式\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 3\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"real\",\n" +
                            "                \"dataKeyName\": \"应收\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 3\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"phone\",\n" +
                            "                \"dataKeyName\": \"电话\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 4\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"userName\",\n" +
                            "                \"dataKeyName\": \"收货人\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 4\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"address\",\n" +
                            "                \"dataKeyName\": \"地址\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 4\n" +
                            "            }\n" +
                            "        ],\n" +
                            "        \"id\": 2,\n" +
                            "        \"isDivided\": false,\n" +
                            "        \"name\": \"外卖\",\n" +
                            "        \"typeName\": \"外卖\"\n" +
                            "    }", PrintTemplate.class);
                    break;

                case 3:
                    // Built-in retail receipt. Shop name, date, order number, issuer and customer
                    // come at the top, then the priced product columns. Total, payment, discount,
                    // balance difference, amount received and memo close it.
                    template = JSON.parseObject("{  \n" +
                            "   \"bookId\":0,\n" +
                            "   \"copyCount\":1,\n" +
                            "   \"details\":[  \n" +
                            "      {  \n" +
                            "         \"dataKey\":\"head\",\n" +
                            "         \"dataKeyName\":\"\",\n" +
                            "         \"defaultValue\":\"\",\n" +
                            "         \"formatType\":0,\n" +
                            "         \"position\":1\n" +
                            "      },\n" +
                            "      {  \n" +
                            "         \"dataKey\":\"shop\",\n" +
                            "         \"dataKeyName\":\"店铺名称\",\n" +
                            "         \"defaultValue\":\"\",\n" +
                            "         \"formatType\":0,\n" +
                            "         \"position\":1\n" +
                            "      },\n" +
                            "      {  \n" +
                            "         \"dataKey\":\"time\",\n" +
                            "         \"dataKeyName\":\"日期\",\n" +
                            "         \"defaultValue\":\"\",\n" +
                            "         \"formatType\":0,\n" +
                            "         \"position\":1\n" +
                            "      },\n" +
                            "      {  \n" +
                            "         \"dataKey\":\"no\",\n" +
                            "         \"dataKeyName\":\"单号\",\n" +
                            "         \"defaultValue\":\"\",\n" +
                            "         \"formatType\":0,\n" +
                            "         \"position\":1\n" +
                            "      },\n" +
                            "      {  \n" +
                            "         \"dataKey\":\"name\",\n" +
                            "         \"dataKeyName\":\"开单人\",\n" +
                            "         \"defaultValue\":\"\",\n" +
                            "         \"formatType\":0,\n" +
                            "         \"position\":1\n" +
                            "      },\n" +
                            "      {  \n" +
                            "         \"dataKey\":\"customer\",\n" +
                            "         \"dataKeyName\":\"客户\",\n" +
                            "         \"defaultValue\":\"\",\n" +
                            "         \"formatType\":0,\n" +
                            "         \"position\":1\n" +
                            "      },\n" +
                            "      {  \n" +
                            "         \"dataKey\":\"product\",\n" +
                            "         \"dataKeyName\":\"商品名称\",\n" +
                            "         \"defaultValue\":\"\",\n" +
                            "         \"formatType\":0,\n" +
                            "         \"position\":2\n" +
                            "      },\n" +
                            "      {  \n" +
                            "         \"dataKey\":\"num\",\n" +
                            "         \"dataKeyName\":\"数量\",\n" +
                            "         \"defaultValue\":\"\",\n" +
                            "         \"formatType\":0,\n" +
                            "         \"position\":2\n" +
                            "      },\n" +
                            "      {  \n" +
                            "         \"dataKey\":\"perAmount\",\n" +
                            "         \"dataKeyName\":\"单价\",\n" +
                            "         \"defaultValue\":\"\",\n" +
                            "         \"formatType\":0,\n" +
                            "         \"position\":2\n" +
                            "      },\n" +
                            "      {  \n" +
                            "         \"dataKey\":\"amount\",\n" +
                            "         \"dataKeyName\":\"金额\",\n" +
                            "         \"defaultValue\":\"\",\n" +
                            "         \"formatType\":0,\n" +
                            "         \"position\":2\n" +
                            "      },\n" +
                            "      {  \n" +
                            "         \"dataKey\":\"total\",\n" +
                            "         \"dataKeyName\":\"总计\",\n" +
                            "         \"defaultValue\":\"\",\n" +
                            "         \"formatType\":0,\n" +
                            "         \"position\":3\n" +
                            "      },\n" +
                            "      {  \n" +
                            "         \"dataKey\":\"channel\",\n" +
                            "         \"dataKeyName\":\"支付\",\n" +
                            "         \"defaultValue\":\"\",\n" +
                            "         \"formatType\":0,\n" +
                            "         \"position\":3\n" +
                            "      },\n" +
                            "      {  \n" +
                            "         \"dataKey\":\"discount\",\n" +
                            "         \"dataKeyName\":\"折扣\",\n" +
                            "         \"defaultValue\":\"\",\n" +
                            "         \"formatType\":0,\n" +
                            "         \"position\":3\n" +
                            "      },\n" +
                            "      {  \n" +
                            "         \"dataKey\":\"balance\",\n" +
                            "         \"dataKeyName\":\"差额(少收,多收,以打印实际数据为准)\",\n" +
                            "         \"defaultValue\":\"\",\n" +
                            "         \"formatType\":0,\n" +
                            "         \"position\":3\n" +
                            "      },\n" +
                            "      {  \n" +
                            "         \"dataKey\":\"real\",\n" +
                            "         \"dataKeyName\":\"实收\",\n" +
                            "         \"defaultValue\":\"\",\n" +
                            "         \"formatType\":0,\n" +
                            "         \"position\":3\n" +
                            "      },\n" +
                            "      {  \n" +
                            "         \"dataKey\":\"memo\",\n" +
                            "         \"dataKeyName\":\"备注\",\n" +
                            "         \"defaultValue\":\"\",\n" +
                            "         \"formatType\":0,\n" +
                            "         \"position\":3\n" +
                            "      }\n" +
                            "   ],\n" +
                            "   \"id\":3,\n" +
                            "   \"isDivided\":false,\n" +
                            "   \"name\":\"零售小票\",\n" +
                            "   \"typeName\":\"零售小票\"\n" +
                            "}", PrintTemplate.class);
                    break;
                case 4:
                    // Built-in label: sign, product, SKU, amount, time and shop, all at position
                    // 1. printTemplate renders it at a fixed 40 by 30 through buildLabelData.
                    template = JSON.parseObject("{\n" +
                            "        \"bookId\": 0,\n" +
                            "        \"copyCount\": 1,\n" +
                            "        \"details\": [\n" +
                            "            {\n" +
                            "                \"dataKey\": \"sign\",\n" +
                            "                \"dataKeyName\": \"牌号\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 1\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"product\",\n" +
                            "                \"dataKeyName\": \"\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 1\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"sku\",\n" +
                            "                \"dataKeyName\": \"\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 1\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"amount\",\n" +
                            "                \"dataKeyName\": \"金额:\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 1\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"dataKey\": \"time\",\n" +
                            "                \"dataKeyName\": \"\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 1\n" +
                            "            }\n" +
                            "            {\n" +
                            "                \"dataKey\": \"shop\",\n" +
                            "                \"dataKeyName\": \"\",\n" +
                            "                \"defaultValue\": \"\",\n" +
                            "                \"formatType\": 0,\n" +
                            "                \"position\": 1\n" +
                            "            }\n" +
                            "        ],\n" +
                            "        \"id\": 4,\n" +
                            "        \"isDivided\": false,\n" +
                            "        \"name\": \"标签\",\n" +
                            "        \"typeName\": \"标签\"\n" +
                            "    }", PrintTemplate.class);
                    break;
            }
        }
        // null only for unknown types. Each built-in result is a newly parsed object, so changes
        // made to it are not kept for the next call.
        return template;
    }

    /**
     * The external listener is told first. On a lost connection, while the context is still
     * reachable, the user also gets a toast and an "action.printerWarning" local broadcast naming
     * the printer.
     */
    @Override
    public void showConnectionChange(PrinterConnection deviceConnection, boolean connected) {
        // The listener hears both connects and disconnects; the user-facing warning below is only
        // for disconnects.
        if (listener != null) {
            listener.onConnectionChanged(deviceConnection, connected);
        }

        // If the application context has been collected or was never set, a disconnect passes with
        // no toast and no broadcast.
        Context context = contextRef.get();
        if (!connected && context != null) {
            ToastUtils.show(context, "打印机连接异常");
            // The warning text travels in the extra.warningText extra of this action.
            Intent intent = new Intent("action.printerWarning");
            // The connection's name goes in brackets, so the warning names the printer that
            // dropped.
            intent.putExtra("extra.warningText", "[" + deviceConnection.getName() + "]打印机连接异常，请检查并重启打印机！");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Runs only while the context is still reachable. It shows two toasts and sends the same
     * warning broadcast as a lost connection.
     */
    @Override
    public void showPrintFailed(String name) {
        // The printer is known here only by its name string, which goes into both toasts and the
        // broadcast text.
        Context context = contextRef.get();
        if (context != null) {
            ToastUtils.show(context, name + "打印失败！");
            // Same action and extra as the disconnect warning, so one receiver sees both kinds of
            // warning.
            Intent intent = new Intent("action.printerWarning");
            intent.putExtra("extra.warningText", "[" + name + "]打印失败！");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            ToastUtils.show(context, "[" + name + "] 打印失败，正在重打..");
        }
    }

    /**
     * Finished prints only show a toast; no broadcast is sent.
     */
    @Override
    public void showPrintFinished(String name) {
        if (contextRef.get() != null) {
            // The listener field is not told of finished prints either.
            ToastUtils.show(contextRef.get(), "[" + name + "] 打印完成");
        }
    }

    /*====== 报表打印相关方法 ======*/

    private void appendNewLine(StringBuilder stringBuilder) {
        // Every line break written this way is " \n". The padding counts after a wrap start from
        // column 0 of the new line.
        stringBuilder.append(" ").append(
                "\n");
    }

    /**
     * A count of zero or less appends nothing. So when a value is wider than its column, the
     * padding vanishes and the value runs straight on.
     */
    private void appendRepeated(StringBuilder stringBuilder, int count, String character) {
        for (int i = 0; i < count; i++) {
            stringBuilder.append(character);
        }
    }

    /**
     * Report printouts go through PrinterManager with the caller's listener, not through the
     * connections and callbacks of this class.
     */
    private void sendToDevice(StringBuilder stringBuilder, PrinterManager.ConnectListener connectListener) {
        // The whole report goes out as one string in a single print call with the caller's
        // listener.
        PrinterManager.getInstance().print(stringBuilder.toString(), connectListener);
    }

    /**
     * 打印按日期毛利分析
     *
     * @param profitReport report
     * @param connectListener PrinterManager listener
     */
    public void printProfitByDate(ProfitReport profitReport, final PrinterManager.ConnectListener connectListener) {
        // Report layout assumes 30 columns regardless of any printer's paperSize. Nothing is sent
        // when there are no amount reports.
        StringBuilder stringBuilder = new StringBuilder();
        // profitReport must not be null. A null or empty amountReports array sends nothing.
        ProfitReport.AmountReport[] amountReports = profitReport.getAmountReports();

        if (amountReports != null && amountReports.length > 0) {
            // Report times are in seconds; they are scaled to milliseconds for Date.
            long startTime = amountReports[0].getTime() * DateUtils.SECOND_IN_MILLIS;
            // The range shows the first and last entries as given. The array is taken to be in
            // time order; it is not sorted here.
            long lastTime = amountReports[profitReport.getAmountReports().length - 1].getTime()
                    * DateUtils.SECOND_IN_MILLIS;

            // Dates use the device's default time zone, which SimpleDateFormat applies when none
            // is set.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
            String start = simpleDateFormat.format(new Date(startTime));
            String end = simpleDateFormat.format(new Date(lastTime));

            // This header break is a bare newline, without the space that appendNewLine adds.
            stringBuilder.append(start).append("-").append(end).append("\n");
            stringBuilder.append("毛利分析-按交易日期清单");
            appendNewLine(stringBuilder);

            // Thirty asterisks span the full 30-column width the layout assumes.
            appendRepeated(stringBuilder, 30, "*");
            appendNewLine(stringBuilder);

            // Fixed header text. The row padding below lines the values up under it, ending at
            // columns 14, 22 and 30.
            stringBuilder.append("日期      金额    毛利  毛利率");
            appendNewLine(stringBuilder);

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            for (ProfitReport.AmountReport amountReport : amountReports) {
                long time = amountReport.getTime() * DateUtils.SECOND_IN_MILLIS;
                double totalAmount = amountReport.getTotalAmount();
                double totalProfit = amountReport.getTotalProfit();
                // Example: a rate of 0.125 becomes 12.5 before formatting.
                double totalProfitRate = amountReport.getProfitRate() * 100;

                // Each row's date is 10 characters in yyyy-MM-dd form, which the first column's
                // wrap test measures.
                String date = format.format(new Date(time));
                // The value goes through formatDecimal(…, 2) and back to a double before
                // formatNumber builds the printed text.
                double formatTotalAmount = Double.parseDouble(MoneyFormatter.formatDecimal(totalAmount, 2));
                double formatTotalProfit = Double.parseDouble(MoneyFormatter.formatDecimal(totalProfit, 2));
                String formatAmount = "￥" + MoneyFormatter.formatNumber(formatTotalAmount);
                String formatProfit = "￥" + MoneyFormatter.formatNumber(formatTotalProfit);
                // One decimal on each row; the footer's overall rate below uses two.
                String profitRate = MoneyFormatter.formatDecimal(totalProfitRate, 1) + "%";
                // Columns end at byte widths 14 (amount), 22 (profit) and 30 (rate), measured in
                // GBK bytes. With a 10-character date the amount always wraps to its own line,
                // because ￥ alone takes 2 bytes. For example, "￥12.5" is 6 bytes, amountBlank is
                // 8, 8 < 12, so the amount goes on a new line after 8 spaces and ends at column
                // 14.
                int amountBlank = 14 - getGbkLength(formatAmount);
                int profitBlank = 22 - getGbkLength(formatProfit);
                // Byte widths decide each field's start column: amount at 14 minus its width,
                // profit at 22 minus its width, rate at 30 minus its width.
                int lastBlank = 30 - getGbkLength(profitRate);

                stringBuilder.append(date);
                if (amountBlank < date.length() + 2) {
                    appendNewLine(stringBuilder);
                    appendRepeated(stringBuilder, amountBlank, " ");
                } else {
                    appendRepeated(stringBuilder, amountBlank - date.length() - 1, " "); //第一run
                }

                stringBuilder.append(formatAmount);
                // The threshold 15 means the profit must start at column 15 or later to share the
                // amount's line.
                if (profitBlank < 15) {
                    appendNewLine(stringBuilder);
                    // After a wrap the profit is padded from column 0 so it still ends at column
                    // 22.
                    appendRepeated(stringBuilder, profitBlank, " ");
                } else {
                    // The padding assumes the amount ended at column 14. For example, profit
                    // "￥3.5" is 5 bytes, profitBlank is 17, and 3 spaces end it at column 22.
                    // Profits wider than 7 bytes go on a new line instead.
                    appendRepeated(stringBuilder, profitBlank - 13 - 1, " ");  //第二run
                }

                stringBuilder.append(formatProfit);
                // The rate stays on the line only if it starts at column 23 or later, that is, if
                // it is at most 7 bytes wide.
                if (lastBlank < 23) {
                    appendNewLine(stringBuilder);
                    // After a wrap the rate is padded alone so it ends at column 30.
                    appendRepeated(stringBuilder, lastBlank, " ");
                } else {
                    // For example, rate "12.5%" is 5 bytes, lastBlank is 25, and 3 spaces end it
                    // at column 30. Rates wider than 7 bytes wrap.
                    appendRepeated(stringBuilder, lastBlank - 21 - 1, " ");  //第三run
                }

                stringBuilder.append(profitRate);
                appendNewLine(stringBuilder);
            }
            // Closing rule, then the interval total and the overall rate, each right-aligned to
            // column 30.
            appendRepeated(stringBuilder, 30, "*");
            appendNewLine(stringBuilder);
            stringBuilder.append("区间内毛利合计");

            // The total skips the parse and formatNumber step the rows go through, so it is
            // formatDecimal's text with two decimals.
            String formatTotalProfit1 = "￥" + MoneyFormatter.formatDecimal(profitReport.getTotalProfitValue(), 2);
            // "区间内毛利合计" is 7 Chinese characters, 14 GBK bytes, so this pads the total to end at
            // column 30.
            appendRepeated(stringBuilder, 30 - getGbkLength(formatTotalProfit1) - 14, " ");
            stringBuilder.append(formatTotalProfit1);
            appendNewLine(stringBuilder);

            stringBuilder.append("毛利率");
            // Example: an overall rate of 0.2 becomes 20 before two-decimal formatting.
            String totalRate = MoneyFormatter.formatDecimal(profitReport.getTotalProfitRate() * 100, 2) + "%";
            // "毛利率" is 6 GBK bytes, so the rate ends at column 30.
            appendRepeated(stringBuilder, 30 - getGbkLength(totalRate) - 6, " ");
            stringBuilder.append(totalRate);

            // Three line breaks end the printout with blank lines after the rate.
            appendNewLine(stringBuilder);
            appendNewLine(stringBuilder);
            appendNewLine(stringBuilder);
            sendToDevice(stringBuilder, connectListener);
        }

    }

    /**
     * 打印毛利按商品分类
     *
     * @param profitReport report
     * @param connectListener listener
     */
    public void printProfitByCategory(ProfitReport profitReport, PrinterManager.ConnectListener connectListener) {
        StringBuilder stringBuilder = new StringBuilder();
        // Read only for the header's date range, since category rows carry no dates.
        ProfitReport.AmountReport[] amountReports = profitReport.getAmountReports();
        ProfitReport.CategoryReport[] categoryReports = profitReport.getCategoryReports();

        // Nothing is sent when there are no category reports, whatever amountReports holds.
        if (categoryReports != null && categoryReports.length > 0) {
            // The date range still comes from amountReports. When category reports are present,
            // amountReports must hold at least one entry or this index fails.
            long startTime = amountReports[0].getTime() * DateUtils.SECOND_IN_MILLIS;
            long lastTime = amountReports[amountReports.length - 1].getTime() * DateUtils.SECOND_IN_MILLIS;

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
            String start = simpleDateFormat.format(new Date(startTime));
            String end = simpleDateFormat.format(new Date(lastTime));

            // Unlike the date report, this header line ends with appendNewLine.
            stringBuilder.append(start).append("-").append(end);
            appendNewLine(stringBuilder);
            stringBuilder.append("毛利分析-按商品分类清单");
            appendNewLine(stringBuilder);

            appendRepeated(stringBuilder, 30, "*");
            appendNewLine(stringBuilder);

            // Same header columns as the date report, with the first column titled category.
            stringBuilder.append("分类      金额    毛利  毛利率");
            appendNewLine(stringBuilder);

            for (ProfitReport.CategoryReport report : categoryReports) {
                String categoryName = report.getCategoryName();
                double totalAmount = report.getTotalAmount();
                double totalProfit = report.getTotalProfit();
                // Scaled to percent before formatting, as in the date report.
                double profitRate = report.getProfitRate() * 100;

                // The name's width in GBK bytes, so each Chinese character counts as two columns.
                int it = getGbkLength(categoryName) - 1;
                double formatTotalAmount = Double.parseDouble(MoneyFormatter.formatDecimal(totalAmount, 2));
                double formatTotalProfit = Double.parseDouble(MoneyFormatter.formatDecimal(totalProfit, 2));
                String formatAmount = "￥" + MoneyFormatter.formatNumber(formatTotalAmount);
                String formatProfit = "￥" + MoneyFormatter.formatNumber(formatTotalProfit);
                // Appending a double uses Java's own text form, so a whole rate such as 12 prints
                // as "12.0%".
                String formatRate = Double.parseDouble(MoneyFormatter.formatDecimal(profitRate, 1)) + "%";
                // Amount ends at column 14, profit at 22 and rate at 30, as in the date report.
                int itBlankNum = 14 - getGbkLength(formatAmount);
                int itBlankMoney = 22 - getGbkLength(formatProfit);
                int itEnd = 30 - getGbkLength(formatRate);

                stringBuilder.append(categoryName);
                // Example: 饮料 is 4 bytes. With amount ￥128 (5 bytes) itBlankNum is 9, and 4 is not
                // above 9, so 9 − 3 − 1 = 5 spaces follow and the amount ends at column 14. A name
                // wider than itBlankNum wraps instead.
                if (it + 1 > itBlankNum) {
                    appendNewLine(stringBuilder);
                    // After the wrap the amount stands alone, padded from column 0 to end at
                    // column 14.
                    appendRepeated(stringBuilder, itBlankNum, " ");
                } else {
                    appendRepeated(stringBuilder, itBlankNum - it - 1, " ");
                }

                stringBuilder.append(formatAmount);
                if (itBlankMoney < 15) {
                    appendNewLine(stringBuilder);
                    appendRepeated(stringBuilder, itBlankMoney, " ");
                } else {
                    // Same arithmetic as the date report: the amount is taken to end at column 14,
                    // so the pad ends the profit at 22.
                    appendRepeated(stringBuilder, itBlankMoney - 13 - 1, " ");
                }

                stringBuilder.append(formatProfit);
                if (itEnd < 23) {
                    appendNewLine(stringBuilder);
                    appendRepeated(stringBuilder, itEnd, " ");
                } else {
                    // Example: rate 8.0% is 4 bytes, so itEnd is 26 and 26 − 21 − 1 = 4 spaces end
                    // it at column 30.
                    appendRepeated(stringBuilder, itEnd - 21 - 1, " ");
                }

                stringBuilder.append(formatRate);
                appendNewLine(stringBuilder);
            }
            appendRepeated(stringBuilder, 30, "*");
            appendNewLine(stringBuilder);
            stringBuilder.append("区间内毛利合计");

            // Footer as in the date report: the total is padded after a 14-byte label and the
            // overall rate after a 6-byte one.
            String formatTotalProfit1 = "￥" + MoneyFormatter.formatDecimal(profitReport.getTotalProfitValue(), 2);
            appendRepeated(stringBuilder, 30 - getGbkLength(formatTotalProfit1) - 14, " ");
            stringBuilder.append(formatTotalProfit1);
            appendNewLine(stringBuilder);
            stringBuilder.append("毛利率");

            String totalRate = MoneyFormatter.formatDecimal(profitReport.getTotalProfitRate() * 100, 2) + "%";
            appendRepeated(stringBuilder, 30 - getGbkLength(totalRate) - 6, " ");
            stringBuilder.append(totalRate);
            appendNewLine(stringBuilder);
            appendNewLine(stringBuilder);
            appendNewLine(stringBuilder);
            sendToDevice(stringBuilder, connectListener);
        }

    }

    /**
     * 打印毛利按商品名称
     */
    public void printProfitByProduct(ProfitReport profitReport, @NonNull PrinterManager.ConnectListener connectListener) {
        StringBuilder stringBuilder = new StringBuilder();
        // Used only for the header's date range, as in the category report.
        ProfitReport.AmountReport[] amountReports = profitReport.getAmountReports();
        ProfitReport.ProductReport[] productReports = profitReport.getProductReports();

        // Only product reports decide whether anything is printed.
        if (productReports != null && productReports.length > 0) {
            // Same precondition as the category report: amountReports must not be empty when
            // product reports exist.
            long startTime = amountReports[0].getTime() * DateUtils.SECOND_IN_MILLIS;
            long lastTime = amountReports[amountReports.length - 1].getTime() * DateUtils.SECOND_IN_MILLIS;

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
            String start = simpleDateFormat.format(new Date(startTime));
            String end = simpleDateFormat.format(new Date(lastTime));

            stringBuilder.append(start).append("-").append(end);
            appendNewLine(stringBuilder);

            stringBuilder.append("毛利分析-按商品名称清单");
            appendNewLine(stringBuilder);

            appendRepeated(stringBuilder, 30, "*");
            appendNewLine(stringBuilder);

            // The header text is the same as the category report's.
            stringBuilder.append("分类      金额    毛利  毛利率");
            appendNewLine(stringBuilder);

            for (ProfitReport.ProductReport report : productReports) {
                String productName = report.getProductName();
                double totalAmount = report.getTotalAmount();
                double totalProfit = report.getTotalProfit();
                double profitRate = report.getProfitRate() * 100;

                // The name width is in GBK bytes. For example, "奶茶" is 4 bytes; with amount "￥30"
                // (4 bytes) itBlankNum is 10, so 6 spaces follow the name and the amount ends at
                // column 14.
                int it = getGbkLength(productName) - 1;
                double formatTotalAmount = Double.parseDouble(MoneyFormatter.formatDecimal(totalAmount, 2));
                double formatTotalProfit = Double.parseDouble(MoneyFormatter.formatDecimal(totalProfit, 2));
                String formatAmount = "￥" + MoneyFormatter.formatNumber(formatTotalAmount);
                String formatProfit = "￥" + MoneyFormatter.formatNumber(formatTotalProfit);
                String formatRate = Double.parseDouble(MoneyFormatter.formatDecimal(profitRate, 1)) + "%";
                int itBlankNum = 14 - getGbkLength(formatAmount);
                int itBlankMoney = 22 - getGbkLength(formatProfit);
                int itEnd = 30 - getGbkLength(formatRate);

                stringBuilder.append(productName);
                // Only a name wider than itBlankNum bytes wraps. A name exactly that wide gets no
                // padding, and the amount follows it directly.
                if (it + 1 > itBlankNum) {
                    appendNewLine(stringBuilder);
                    appendRepeated(stringBuilder, itBlankNum, " ");
                } else {
                    appendRepeated(stringBuilder, itBlankNum - it - 1, " ");
                }

                stringBuilder.append(formatAmount);
                // The profit shares the line only when it starts at column 15 or later, that is,
                // when it is at most 7 bytes wide.
                if (itBlankMoney < 15) {
                    appendNewLine(stringBuilder);
                    appendRepeated(stringBuilder, itBlankMoney, " ");
                } else {
                    appendRepeated(stringBuilder, itBlankMoney - 13 - 1, " ");
                }

                stringBuilder.append(formatProfit);
                // The rate shares the line when it is at most 7 bytes wide; wider rates wrap and
                // end at column 30 alone.
                if (itEnd < 23) {
                    appendNewLine(stringBuilder);
                    appendRepeated(stringBuilder, itEnd, " ");
                } else {
                    appendRepeated(stringBuilder, itEnd - 21 - 1, " ");
                }

                stringBuilder.append(formatRate);
                appendNewLine(stringBuilder);
            }
            appendRepeated(stringBuilder, 30, "*");
            appendNewLine(stringBuilder);
            stringBuilder.append("区间内毛利合计");

            String formatTotalProfit1 = "￥" + MoneyFormatter.formatDecimal(profitReport.getTotalProfitValue(), 2);
            appendRepeated(stringBuilder, 30 - getGbkLength(formatTotalProfit1) - 14, " ");
            stringBuilder.append(formatTotalProfit1);
            appendNewLine(stringBuilder);
            stringBuilder.append("毛利率");

            String totalRate = MoneyFormatter.formatDecimal(profitReport.getTotalProfitRate() * 100, 2) + "%";
            appendRepeated(stringBuilder, 30 - getGbkLength(totalRate) - 6, " ");
            stringBuilder.append(totalRate);
            appendNewLine(stringBuilder);
            appendNewLine(stringBuilder);
            appendNewLine(stringBuilder);
            sendToDevice(stringBuilder, connectListener);
        }

    }

    /**
     * 打印按日期采购清单
     */
    public void printPurchaseByDate(String accountTitle, String signTitle, PurchaseShipmentReport report,
                                    @NonNull PrinterManager.ConnectListener connectListener) {
        StringBuilder stringBuilder = new StringBuilder();
        PurchaseShipmentReport.AmountReport[] amountReports = report.getAmountReports();

        // Nothing is sent for a null or empty amountReports array.
        if (amountReports != null && amountReports.length > 0) {
            // Running sum of the raw amounts of the rows actually printed.
            double total = 0;

            long startTime = amountReports[0].getTime() * DateUtils.SECOND_IN_MILLIS;
            long lastTime = amountReports[amountReports.length - 1].getTime() * DateUtils.SECOND_IN_MILLIS;
            // The caller's title heads the printout on its own line.
            stringBuilder.append(accountTitle);
            appendNewLine(stringBuilder);

            // This report writes header dates with slashes, unlike the profit reports.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);
            String start = simpleDateFormat.format(new Date(startTime));
            String end = simpleDateFormat.format(new Date(lastTime));

            // Bare newline after the range, as in the profit-by-date header.
            stringBuilder.append(start).append("-").append(end).append("\n");

            // Purchase reports rule with dashes rather than asterisks, still 30 wide.
            appendRepeated(stringBuilder, 30, "-");
            appendNewLine(stringBuilder);

            stringBuilder.append("日期");
            // "日期" is 4 bytes, so the sign title starts at column 22.
            appendRepeated(stringBuilder, 18, " ");

            // The caller's column heading for the amount column.
            stringBuilder.append(signTitle);
            appendNewLine(stringBuilder);

            // Rows use dashed dates, 10 characters wide, which the padding below builds on.
            SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

            for (PurchaseShipmentReport.AmountReport amountReport : amountReports) {
                // Zero-amount days are left out of the rows, but the date range above still spans
                // the first and last entries including them.
                if (amountReport.getTotalAmount() == 0) continue;
                long time = amountReport.getTime() * DateUtils.SECOND_IN_MILLIS;
                String date = simpleDateFormat2.format(new Date(time));
                stringBuilder.append(date);
                // The total adds raw amounts, so it can differ in the last cent from the sum of
                // the rounded rows.
                total += amountReport.getTotalAmount();
                // Rounded to two decimals for display only; total keeps the raw value.
                double formatTotalAmount = Double.parseDouble(MoneyFormatter.formatDecimal(amountReport.getTotalAmount(), 2));
                String formatAmount = "￥" + MoneyFormatter.formatNumber(formatTotalAmount);
                // Each row is a 10-character date plus padding, with the amount ending at column
                // 30. For example, "￥120" is 5 bytes, which gives 15 spaces.
                int itBlank = 20 - getGbkLength(formatAmount);
                appendRepeated(stringBuilder, itBlank, " ");
                stringBuilder.append(formatAmount);
                appendNewLine(stringBuilder);
            }

            appendRepeated(stringBuilder, 30, "-");
            appendNewLine(stringBuilder);

            stringBuilder.append("区间内合计");
            // The total goes through formatDecimal only, without formatNumber.
            String formatResult = "￥" + MoneyFormatter.formatDecimal(total, 2);

            // "区间内合计" is 10 GBK bytes, so with 16 minus the total's width the total ends at column
            // 26.
            int itResult = 16 - getGbkLength(formatResult);
            appendRepeated(stringBuilder, itResult, " ");

            stringBuilder.append(formatResult);
            appendNewLine(stringBuilder);
            appendNewLine(stringBuilder);
            appendNewLine(stringBuilder);
            sendToDevice(stringBuilder, connectListener);
        }
    }

    /**
     * 按商品采购打印
     */
    public void printProductShipment(String titleType, String productName, String signTitle, PurchaseShipmentReport report,
                                     @NonNull PrinterManager.ConnectListener connectListener) {
        StringBuilder stringBuilder = new StringBuilder();
        PurchaseShipmentReport.ProductReport[] productReports = report.getProductReports();
        PurchaseShipmentReport.AmountReport[] amountReports = report.getAmountReports();

        // Only product reports decide whether anything prints, yet amountReports is still read for
        // the range.
        if (productReports != null && productReports.length > 0) {
            // titleType heads the printout on its own line.
            stringBuilder.append(titleType);
            appendNewLine(stringBuilder);

            // The range header reads amountReports even though the rows come from productReports,
            // so both must be filled.
            long startTime = amountReports[0].getTime() * DateUtils.SECOND_IN_MILLIS;
            long lastTime = amountReports[report.getAmountReports().length - 1].getTime() * DateUtils.SECOND_IN_MILLIS;

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);
            String start = simpleDateFormat.format(new Date(startTime));
            String end = simpleDateFormat.format(new Date(lastTime));
            // Bare newline after the range, as in printPurchaseByDate.
            stringBuilder.append(start).append("-").append(end).append("\n");

            appendRepeated(stringBuilder, 30, "-");
            appendNewLine(stringBuilder);

            // productName here is the caller's heading for the first column, not a product from
            // the report.
            stringBuilder.append(String.format("%s    数量      %s", productName, signTitle));
            appendNewLine(stringBuilder);

            // Sum of the raw product amounts, used only for the footer total.
            double result = 0;

            for (PurchaseShipmentReport.ProductReport productReport : productReports) {
                String name = productReport.getProductName();
                double totalCount = productReport.getTotalCount();
                double totalAmount = productReport.getTotalAmount();

                result += totalAmount;
                double formatTotalAmount = Double.parseDouble(MoneyFormatter.formatDecimal(totalAmount, 2));

                // Counts print with no decimals.
                String formatCount = MoneyFormatter.formatDecimal(totalCount, 0); // 数量不加单位
                String formatAmount = "￥" + MoneyFormatter.formatNumber(formatTotalAmount);
                int it = getGbkLength(name) - 1;
                // The count column ends at byte 16 and the amount at byte 30. For example, name
                // "奶茶" (4), count "15" (2) and amount "￥30" (4) give 10 spaces, then 10 spaces,
                // then the amount.
                int itBlank = 16 - getGbkLength(formatCount);
                int itAmount = 30 - getGbkLength(formatAmount);

                stringBuilder.append(name);
                // A name narrower than the count's start keeps the count on its line, but an equal
                // or wider name wraps. In the profit reports an equal width does not wrap.
                if (it + 1 < itBlank) {
                    appendRepeated(stringBuilder, itBlank - it - 1, " ");
                } else {
                    appendNewLine(stringBuilder);
                    // After the wrap the count is padded alone so it ends at column 16.
                    appendRepeated(stringBuilder, itBlank, " ");
                }

                stringBuilder.append(formatCount);

                // 17 means the amount fits on the same line after a count ending at column 16.
                // Otherwise it wraps and is right-aligned alone.
                if (itAmount >= 17) {
                    appendRepeated(stringBuilder, itAmount - 16, " ");
                } else {
                    appendNewLine(stringBuilder);
                    // A wrapped amount is padded from column 0 so it ends at column 30.
                    appendRepeated(stringBuilder, itAmount, " ");
                }
                stringBuilder.append(formatAmount);
                appendNewLine(stringBuilder);
            }
            appendRepeated(stringBuilder, 30, "-");
            appendNewLine(stringBuilder);
            stringBuilder.append("区间内合计");
            String formatResult = "￥" + MoneyFormatter.formatDecimal(result, 2);
            // Same layout as the date report: a 10-byte label plus padding, with the total ending
            // at column 26.
            int itResult = 16 - getGbkLength(formatResult);
            appendRepeated(stringBuilder, itResult, " ");
            stringBuilder.append(formatResult);
            appendNewLine(stringBuilder);
            appendNewLine(stringBuilder);
            appendNewLine(stringBuilder);
            sendToDevice(stringBuilder, connectListener);
        }
    }

    /**
     * 按分类采购打印
     */
    public void printCategoryShipment(String titleType, String categoryName, String signTitle, PurchaseShipmentReport report,
                                      @NonNull PrinterManager.ConnectListener connectListener) {
        StringBuilder stringBuilder = new StringBuilder();
        PurchaseShipmentReport.CategoryReport[] categoryReports = report.getCategoryReports();
        PurchaseShipmentReport.AmountReport[] amountReports = report.getAmountReports();

        // Only category reports decide whether anything prints.
        if (categoryReports != null && categoryReports.length > 0) {

            stringBuilder.append(titleType);
            appendNewLine(stringBuilder);

            // amountReports must be non-empty here too, since the range comes from its first and
            // last entries.
            long startTime = amountReports[0].getTime() * DateUtils.SECOND_IN_MILLIS;
            long lastTime = amountReports[report.getAmountReports().length - 1].getTime() * DateUtils.SECOND_IN_MILLIS;

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);
            String start = simpleDateFormat.format(new Date(startTime));
            String end = simpleDateFormat.format(new Date(lastTime));
            stringBuilder.append(start).append("-").append(end).append("\n");

            appendRepeated(stringBuilder, 30, "-");
            appendNewLine(stringBuilder);

            // The caller's first-column heading, a fixed category column label, and signTitle for
            // the amounts.
            stringBuilder.append(String.format("%s  品类分类    %s", categoryName, signTitle));
            appendNewLine(stringBuilder);
            // Sum of the raw category amounts, used only for the footer total.
            double result = 0;

            for (PurchaseShipmentReport.CategoryReport categoryReport : categoryReports) {
                String name = categoryReport.getCategoryName();

                double totalCount = categoryReport.getTotalCount();
                double totalAmount = categoryReport.getTotalAmount();
                result += totalAmount;
                double formatTotalAmount = Double.parseDouble(MoneyFormatter.formatDecimal(totalAmount, 2));

                String formatCount = MoneyFormatter.formatDecimal(totalCount, 0); // 不加数量的单位
                String formatAmount = "￥" + MoneyFormatter.formatNumber(formatTotalAmount);
                int it = getGbkLength(name) - 1;
                // Here the count column ends at byte 18, two wider than the product report, and
                // the amount check below uses 19 to match.
                int itBlank = 18 - getGbkLength(formatCount);
                int itAmount = 30 - getGbkLength(formatAmount);

                stringBuilder.append(name);
                // Example: 饮料 (4 bytes) with count 12 (2 bytes) gives itBlank 16, so 12 spaces
                // follow and the count ends at column 18. Amount ￥64 (4 bytes) gives itAmount 26,
                // so 8 spaces follow the count.
                if (it + 1 < itBlank) {
                    appendRepeated(stringBuilder, itBlank - it - 1, " ");
                } else {
                    appendNewLine(stringBuilder);
                    appendRepeated(stringBuilder, itBlank, " ");
                }

                stringBuilder.append(formatCount);
                // The amount fits on the count's line only if it starts after column 18; otherwise
                // it wraps and is right-aligned alone.
                if (itAmount >= 19) {
                    appendRepeated(stringBuilder, itAmount - 18, " ");
                } else {
                    appendNewLine(stringBuilder);
                    appendRepeated(stringBuilder, itAmount, " ");
                }
                stringBuilder.append(formatAmount);
                appendNewLine(stringBuilder);
            }

            appendRepeated(stringBuilder, 30, "-");
            appendNewLine(stringBuilder);
            stringBuilder.append("区间内合计");
            String formatResult = "￥" + MoneyFormatter.formatDecimal(result, 2);
            // Same footer layout as the other purchase reports, with the total ending at column
            // 26.
            int itResult = 16 - getGbkLength(formatResult);
            appendRepeated(stringBuilder, itResult, " ");
            stringBuilder.append(formatResult);
            appendNewLine(stringBuilder);
            appendNewLine(stringBuilder);
            appendNewLine(stringBuilder);
            sendToDevice(stringBuilder, connectListener);
        }
    }

    /**
     * 打印库存分析
     *
     * @param productReports 报表数据
     */
    public void printInventory(List<InventoryReport.ProductReport> productReports, String inventoryValue, @NonNull PrinterManager.ConnectListener connectListener) {
        StringBuilder stringBuilder = new StringBuilder();
        // Nothing is sent for a null or empty list.
        if (productReports != null && productReports.size() > 0) {
            stringBuilder.append("库存分析");
            appendNewLine(stringBuilder);

            // Only the first report's category name is printed, so the list is expected to hold a
            // single category.
            stringBuilder.append("分类:").append(productReports.get(0).getCategoryName());
            appendNewLine(stringBuilder);

            // Total of every product's amount, used for the summary line and the share.
            double moneyTotal = 0;
            for (InventoryReport.ProductReport report : productReports) {
                moneyTotal += report.getTotalAmount();
            }
            String amount = MoneyFormatter.formatDecimal(moneyTotal, 2);
            stringBuilder.append("金额:").append(amount);
            appendNewLine(stringBuilder);

            // inventoryValue must parse as a number; text that does not parse throws. A value of 0
            // makes the share Infinity or NaN.
            double rate = moneyTotal / Double.parseDouble(inventoryValue) * 100;
            // Example: products summing to 250 against an inventoryValue of 1000 give a share of
            // 25 before two-decimal formatting.
            stringBuilder.append("占比:").append(MoneyFormatter.formatDecimal(rate, 2)).append("%");
            appendNewLine(stringBuilder);

            appendRepeated(stringBuilder, 30, "*");
            appendNewLine(stringBuilder);

            // Column header for rows whose count ends at 14, amount at 22 and share at 30.
            stringBuilder.append("名称      数量    金额    占比");
            appendNewLine(stringBuilder);
            for (InventoryReport.ProductReport productReport : productReports) {
                String productName = productReport.getProductName();
                // Counts print with no decimals.
                String count = MoneyFormatter.formatDecimal(productReport.getTotalCount(), 0);
                double totalAmount = productReport.getTotalAmount();
                // Each product's share comes from the report's own rate scaled to percent; it is
                // not recomputed from moneyTotal.
                double percent = productReport.getRate() * 100;

                String formatAmount = "￥" + MoneyFormatter.formatNumber(Double.parseDouble(MoneyFormatter.formatDecimal(totalAmount, 2)));
                // Two decimals then formatNumber, where the profit rows use one decimal.
                String formatPercent = MoneyFormatter.formatNumber(Double.parseDouble(MoneyFormatter.formatDecimal(percent, 2)));
                String formatRate = formatPercent + "%";
                int it = getGbkLength(productName) - 1;
                // Count ends at column 14, amount at 22 and share at 30, with the same wrap rules
                // as the profit reports.
                int itBlankNum = 14 - getGbkLength(count);
                int itBlankMoney = 22 - getGbkLength(formatAmount);
                int itEnd = 30 - getGbkLength(formatRate);

                stringBuilder.append(productName);
                // Same wrap rule as the profit reports: only a name wider than the count's start
                // wraps.
                if (it + 1 > itBlankNum) {
                    appendNewLine(stringBuilder);
                    appendRepeated(stringBuilder, itBlankNum, " ");
                } else {
                    appendRepeated(stringBuilder, itBlankNum - it - 1, " ");
                }

                stringBuilder.append(count);
                // The threshold here tests the amount, which follows the count and must start at
                // column 15 or later to stay on the line.
                if (itBlankMoney < 15) {
                    appendNewLine(stringBuilder);
                    appendRepeated(stringBuilder, itBlankMoney, " ");
                } else {
                    appendRepeated(stringBuilder, itBlankMoney - 13 - 1, " ");
                }

                stringBuilder.append(formatAmount);
                if (itEnd < 23) {
                    appendNewLine(stringBuilder);
                    appendRepeated(stringBuilder, itEnd, " ");
                } else {
                    appendRepeated(stringBuilder, itEnd - 21 - 1, " ");
                }
                stringBuilder.append(formatRate);
                appendNewLine(stringBuilder);
            }

            appendRepeated(stringBuilder, 30, "*");
            appendNewLine(stringBuilder);
            // inventoryValue is printed exactly as passed, with no formatting.
            stringBuilder.append("当前库存:").append(inventoryValue);
            appendNewLine(stringBuilder);
            appendNewLine(stringBuilder);
            appendNewLine(stringBuilder);
            sendToDevice(stringBuilder, connectListener);
        }
    }

    //计算GBK 长度
    private int getGbkLength(String string) {
        // Returns the printed width in GBK bytes: ASCII counts 1, Chinese characters and ￥ count
        // 2. For example, "￥12.50" is 7. A null string or encoding failure yields 0, so no padding
        // is reduced for it.
        int length = 0;
        try {
            // All padding math in this class counts columns in these bytes, not in Java chars: 奶茶
            // is 2 chars but 4 columns.
            length = string.getBytes("GBK").length;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return length;
    }

}

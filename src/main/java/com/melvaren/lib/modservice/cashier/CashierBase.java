/*
 * Keeps the state of one manifest being entered (lines, stock-count lines, payments, fees, contact
 * and table) and derives every amount from these lists on demand instead of storing totals.
 * getPendingManifest copies the lists into the Manifest object. save runs the checks, sets the
 * payment method and writes through ManifestService between context.beginWrite and endWrite. Call
 * setWarehouseId before adding lines: buildTransactions stamps the current warehouse on each line,
 * and getPendingManifest only fills lines whose warehouseID is 0. Type 8 counts its counting lines
 * instead of the ordinary ones and skips the payment checks.
 */
package com.melvaren.lib.modservice.cashier;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.CountingTransaction;
import com.melvaren.lib.modcore.model.Fee;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestARAP;
import com.melvaren.lib.modcore.model.ManifestInfo;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.useragent.AppSession;
import com.melvaren.useragent.OnlineSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述：录入中的一张单据: 明细、往来单位、整单折扣(比率, 1为不打折)、抹零、费用和收款; 保存经ManifestService.
 * 类型: 0 进货, 1 出货, 8 盘点, 18 会员充值, 19 储值退款, 23 组装
 */
public class CashierBase {

    /**
     * 付款账户uuid对应的名称
     */
    private static final Map<String, String> PAYMENT_NAMES = new HashMap<>();

    static {
        // addPayment looks up missing payment names here by exact payment uuid. Two uuids map to
        // the same cash name, and saveCashManifest uses the first.
        PAYMENT_NAMES.put("27F795B4-3BC2-40F8-990A-5A34497AF08B", "现金");
        PAYMENT_NAMES.put("0EA03B3C-0889-11E7-9041-F5787E85AE31", "现金");
        PAYMENT_NAMES.put("FA6313F9-C0F3-4D3A-B55B-FCB8167C6FB8", "赊购");
        PAYMENT_NAMES.put("551C25F2-8DC2-44F1-89ED-852BF7DB8A6C", "赊销");
    }

    /**
     * 结账时交给调用方的回调, 返回0为成功
     */
    public interface CheckoutCallback {
        /**
         * Receives the filled manifest plus the lines, discount, erase amount, contact uuid,
         * payments and table id; any result other than 0 makes doCheckout return null.
         */
        int onCheckout(ManifestService manifestService, ManifestInfo manifestInfo,
                       Manifest.ManifestTransaction[] transactions, double discount, double eraseAmount,
                       String partyUuid, List<Payment> paymentList, long tableId);
    }

    protected AppSession context;
    protected Manifest manifest;
    protected List<Manifest.ManifestTransaction> transactionList = new ArrayList<>();
    protected List<Payment> payments = new ArrayList<>();
    protected List<Fee> fees;
    /**
     * 桌台上已下单的明细(加菜时)
     */
    protected Manifest.ManifestTransaction[] oldTransactions;
    /**
     * -1 means no table; save then calls saveManifest instead of saveTableManifest.
     */
    protected long tableId = -1L;
    protected String tableName;

    private final List<CountingTransaction> countingTransactions = new ArrayList<>();
    private Contacts contacts;
    private ManifestARAP[] araps;
    private String payAccountName;
    private String payRemark;
    private String paymentRemark;
    private String contactsRemark;
    private String counterPartyRemark;
    /**
     * An extra amount received on top of the payment list; getReceivedAmount adds it to the sum of
     * the payments.
     */
    private double paidAmount;
    /**
     * Mirrors manifest.sourceWarehouseID, and setWarehouseId keeps the two in step.
     */
    private long warehouseId;

    public CashierBase(@NonNull AppSession context, int type) {
        this.context = context;
        this.manifest = new Manifest();
        manifest.type = type;
        // Seconds since the epoch, the same unit doCheckout uses when it fills dateInSecond.
        manifest.operateTime = System.currentTimeMillis() / 1000;
        // 充值单开单即有单号: 现金收款只收有单号的充值
        if (type == 18) {
            manifest.id = manifestService().generateManifestId(type);
        }
    }

    public CashierBase(@NonNull AppSession context, int type, String payAccountCode, ManifestARAP[] araps) {
        this(context, type);
        manifest.payAccountCode = payAccountCode;
        this.araps = araps;
    }

    /**
     * 以已有单据开始录入: returnedBack 为 true 时复制成同类的新单, 为 false 时开成它的退货单
     */
    public CashierBase(@NonNull AppSession context, Manifest origin, boolean returnedBack) {
        // A copy keeps the origin's type; otherwise the type is origin.type + 2, so type 0 yields
        // 2 and type 1 yields 3. The this call runs first, so a type 18 origin copied as is gets a
        // fresh id.
        this(context, returnedBack ? origin.type : origin.type + 2);
        manifest.discount = origin.discount;
        manifest.eraseAmount = origin.eraseAmount;
        manifest.manifestRemark = origin.manifestRemark;
        setWarehouseId(origin.sourceWarehouseID);
        // Each line is copied, so edits to lines here leave the origin's lines untouched. The copy
        // carries product, unit, SKU, count, discount, price, digits and property, but not the
        // warehouse.
        for (Manifest.ManifestTransaction transaction : origin.manifestTransactions) {
            transactionList.add(copy(transaction));
        }
    }

    private static Manifest.ManifestTransaction copy(Manifest.ManifestTransaction transaction) {
        Manifest.ManifestTransaction copy = new Manifest.ManifestTransaction();
        copy.setProductUUID(transaction.getProductUUID());
        copy.setProductName(transaction.getProductName());
        copy.setProductCategory(transaction.getProductCategory());
        copy.setProductCategoryUUID(transaction.getProductCategoryUUID());
        copy.setProductUnit(transaction.getProductUnit());
        copy.setProductUnitUUID(transaction.getProductUnitUUID());
        copy.productImageName = transaction.getProductImageName();
        copy.setProductSKUUUID(transaction.getProductSKUUUID());
        copy.setProductCount(transaction.getProductCount());
        copy.setProductDiscount(transaction.getProductDiscount());
        copy.setProductPrice(transaction.getProductPrice());
        copy.setUnitDigits(transaction.getUnitDigits());
        copy.setSkuUUIDs(transaction.getSkuUUIDs());
        copy.setSkuValues(transaction.getSkuValues());
        copy.property = transaction.property;
        return copy;
    }

    private ManifestService manifestService() {
        return context.getServiceManager().getManifestService();
    }

    /**
     * Rounds to two decimals: 3.14159 becomes 314.159, Math.round gives 314, and the result is
     * 3.14.
     */
    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /*----------- 明细 -------------*/

    public void addTransaction(Manifest.ManifestTransaction transaction) {
        transactionList.add(transaction);
    }

    public void addTransactions(List<Manifest.ManifestTransaction> transactions) {
        transactionList.addAll(transactions);
    }

    public void setTransactions(List<Manifest.ManifestTransaction> transactions) {
        // Copies into a new ArrayList, so later changes to the caller's list do not alter this
        // manifest's lines.
        transactionList = new ArrayList<>(transactions);
    }

    public void setTransactions(Manifest.ManifestTransaction[] transactions) {
        // Arrays.asList is fixed-size; wrapping it in an ArrayList keeps add and remove working on
        // the lines.
        transactionList = new ArrayList<>(Arrays.asList(transactions));
    }

    public void updateTransactions(List<Manifest.ManifestTransaction> transactions) {
        setTransactions(transactions);
    }

    public void removeTransaction(Manifest.ManifestTransaction transaction) {
        transactionList.remove(transaction);
    }

    public void removeTransactions(List<Manifest.ManifestTransaction> transactions) {
        transactionList.removeAll(transactions);
    }

    /**
     * @return 移除的那行的金额; 没有该行时为0
     */
    public double removeTransactionAt(int index) {
        // An out-of-range index returns 0 instead of throwing. Otherwise the result is the removed
        // line's count × price × line discount, unrounded.
        if (index < 0 || index >= transactionList.size()) {
            return 0d;
        }
        return lineAmount(transactionList.remove(index));
    }

    public void clearTransactions() {
        transactionList.clear();
        countingTransactions.clear();
    }

    public List<Manifest.ManifestTransaction> getTransactions() {
        // Returns the live list, so changes made through it change the lines that
        // getPendingManifest will save.
        return transactionList;
    }

    public int getTransactionCount() {
        // isComplete depends on this, so a stock count that has ordinary lines but no counting
        // lines still counts as empty.
        return manifest.type == 8 ? countingTransactions.size() : transactionList.size();
    }

    public void addCountingTransaction(CountingTransaction transaction) {
        countingTransactions.add(transaction);
    }

    public void addCountingTransactions(List<CountingTransaction> transactions) {
        countingTransactions.addAll(transactions);
    }

    public List<CountingTransaction> getCountingTransactionList() {
        return countingTransactions;
    }

    /**
     * 商品的一行: 数量1, 售价为retailPrice(为空时用商品售价), 带所选的规格属性
     */
    public List<Manifest.ManifestTransaction> buildTransactions(Product product, HashMap<String, List<SKUValue>> selected,
                                                                String retailPrice) {
        Manifest.ManifestTransaction transaction = new Manifest.ManifestTransaction();
        transaction.setProduct(product);
        transaction.setProductCount(1);
        // A non-empty retailPrice must parse as a number, or Double.parseDouble throws
        // NumberFormatException; null or "" falls back to product.sellPrice.
        transaction.setProductPrice(TextUtils.isEmpty(retailPrice) ? product.sellPrice : Double.parseDouble(retailPrice));
        // The warehouse is read at this moment, so setWarehouseId must come first for the line to
        // carry it.
        transaction.warehouseID = warehouseId;
        if (selected != null && !selected.isEmpty()) {
            List<SKUValue> values = new ArrayList<>();
            // Values from all selected types are flattened in HashMap iteration order, which is
            // unspecified. The order of SKU values, and so the bracketed text from
            // describeTransactionDetail, can differ from the order of selection.
            for (List<SKUValue> list : selected.values()) {
                values.addAll(list);
            }
            String[] uuids = new String[values.size()];
            for (int i = 0; i < uuids.length; i++) {
                uuids[i] = values.get(i).getSkuValueUUID();
            }
            transaction.setSkuValues(values.toArray(new SKUValue[0]));
            transaction.setSkuUUIDs(uuids);
        }
        List<Manifest.ManifestTransaction> transactions = new ArrayList<>();
        transactions.add(transaction);
        return transactions;
    }

    /**
     * 盘点行: 账面数为当前库存, 实盘数先与账面数相同
     */
    public List<CountingTransaction> getCountingTransactions(InventoryDetail detail) {
        CountingTransaction transaction = new CountingTransaction();
        transaction.productUUID = detail.productUUID;
        transaction.productName = detail.productName;
        transaction.productImageName = detail.productImageName;
        transaction.inventoryCount = detail.stockCount;
        // The actual count starts equal to the book count, so the difference is 0 until the user
        // edits productCount.
        transaction.productCount = detail.stockCount;
        List<CountingTransaction> transactions = new ArrayList<>();
        transactions.add(transaction);
        return transactions;
    }

    public List<CountingTransaction> getCountingTransactions(Product product, HashMap<String, List<SKUValue>> selected,
                                                             InventoryDetail orgProduct) {
        // The stock comes from orgProduct; only the uuid and name are then replaced with
        // product's.
        List<CountingTransaction> transactions = getCountingTransactions(orgProduct);
        transactions.get(0).productUUID = product.uuid;
        transactions.get(0).productName = product.name;
        return transactions;
    }

    /**
     * 库存与单据中该商品的数量: stock, count
     */
    public Map<String, String> getDetailSummary(InventoryDetail orgProduct, List<Manifest.ManifestTransaction> transactions) {
        double count = 0;
        for (Manifest.ManifestTransaction transaction : transactions) {
            // Sums every line of the product regardless of SKU, over the list passed in rather
            // than this cashier's own lines. String.valueOf gives "10.0" for a stock of 10.
            if (TextUtils.equals(transaction.getProductUUID(), orgProduct.productUUID)) {
                count += transaction.getProductCount();
            }
        }
        Map<String, String> summary = new LinkedHashMap<>();
        summary.put("stock", String.valueOf(orgProduct.stockCount));
        summary.put("count", String.valueOf(count));
        return summary;
    }

    /**
     * 单据中该商品的数量和金额: count, amount
     */
    public Map<String, Double> getProductSummary(Product product) {
        double count = 0;
        double amount = 0;
        for (Manifest.ManifestTransaction transaction : transactionList) {
            if (TextUtils.equals(transaction.getProductUUID(), product.uuid)) {
                count += transaction.getProductCount();
                // Only the amount is rounded: two lines of 2 × 3.5 × 1 and 1 × 4 × 0.5 give count
                // 3.0 and amount 9.0.
                amount += lineAmount(transaction);
            }
        }
        Map<String, Double> summary = new LinkedHashMap<>();
        summary.put("count", count);
        summary.put("amount", round(amount));
        return summary;
    }

    public boolean containsSkuValue(Product product, SKUValue skuValue) {
        for (Manifest.ManifestTransaction transaction : transactionList) {
            // Lines without SKU values are skipped; the first line of the product holding a value
            // with the same uuid returns true.
            if (TextUtils.equals(transaction.getProductUUID(), product.uuid) && transaction.getSkuValues() != null) {
                for (SKUValue value : transaction.getSkuValues()) {
                    if (TextUtils.equals(value.getSkuValueUUID(), skuValue.getSkuValueUUID())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static String formatCount(double count) {
        // Whole numbers print without a decimal part: 2.0 becomes "2" and 1.5 stays "1.5".
        return count == Math.rint(count) ? String.valueOf((long) count) : String.valueOf(count);
    }

    /**
     * 如 "可乐 ×2"
     */
    public String describeTransaction(Manifest.ManifestTransaction transaction) {
        return transaction.getProductName() + " ×" + formatCount(transaction.getProductCount());
    }

    /**
     * 名称带规格属性, 如 "奶茶(大杯/少冰)"; withPrice 时后接单价
     */
    public String describeTransactionDetail(Manifest.ManifestTransaction transaction, boolean withPrice) {
        StringBuilder builder = new StringBuilder(transaction.getProductName());
        SKUValue[] values = transaction.getSkuValues();
        if (values != null && values.length > 0) {
            builder.append('(');
            for (int i = 0; i < values.length; i++) {
                // Values are joined with '/' and nothing goes before the first, so one value
                // yields (A) and two yield (A/B).
                builder.append(i == 0 ? "" : "/").append(values[i].getSkuValue());
            }
            builder.append(')');
        }
        if (withPrice) {
            builder.append(" ￥").append(String.format("%.2f", transaction.getProductPrice()));
        }
        return builder.toString();
    }

    /**
     * 如 "面粉 账面10 实盘8"
     */
    public String describeCountingTransaction(CountingTransaction transaction) {
        return transaction.productName + " 账面" + formatCount(transaction.inventoryCount)
                + " 实盘" + formatCount(transaction.productCount);
    }

    /*----------- 单头 -------------*/

    public int getType() {
        return manifest.type;
    }

    public String getId() {
        // A manifest with no id yet reads as "", never null. The id is assigned at construction
        // only for type 18; otherwise getPaymentNote or doCheckout assigns it.
        return manifest.id == null ? "" : manifest.id;
    }

    public String getManifestNumber() {
        return getId();
    }

    public String getSerialNumber() {
        return getId();
    }

    public String getManifestStatus() {
        return String.valueOf(manifest.status);
    }

    public void loadManifest(Manifest origin) {
        // Adopts the origin object itself, so later edits write into it. Each of its four arrays
        // must be non-null, or Arrays.asList throws NullPointerException. Contacts, table, paid
        // amount and payment account name are not reset.
        manifest = origin;
        setWarehouseId(origin.sourceWarehouseID);
        transactionList = new ArrayList<>(Arrays.asList(origin.manifestTransactions));
        countingTransactions.clear();
        countingTransactions.addAll(Arrays.asList(origin.countingTransactions));
        payments = new ArrayList<>(Arrays.asList(origin.payments));
        fees = new ArrayList<>(Arrays.asList(origin.fees));
    }

    public void setWarehouseId(long warehouseId) {
        this.warehouseId = warehouseId;
        // Updating both keeps the manifest header and getPendingManifest, which fills lines whose
        // warehouseID is 0 from the field, on the same warehouse.
        manifest.sourceWarehouseID = warehouseId;
    }

    public void setDiningTable(long tableId, String tableName) {
        this.tableId = tableId;
        this.tableName = tableName;
    }

    public long getTableId() {
        return tableId;
    }

    public void setOldTransactions(Manifest.ManifestTransaction[] transactions) {
        oldTransactions = transactions;
    }

    public void setContacts(Contacts contacts) {
        this.contacts = contacts;
    }

    public Contacts getContacts() {
        return contacts;
    }

    public Contacts getContact() {
        return contacts;
    }

    public void setRemark(String remark) {
        manifest.manifestRemark = remark;
    }

    public void updateRemark(String remark) {
        setRemark(remark);
    }

    public String getManifestRemark() {
        return manifest.manifestRemark == null ? "" : manifest.manifestRemark;
    }

    public String getRemarkText() {
        return getManifestRemark();
    }

    public void setCounterPartyRemark(String remark) {
        counterPartyRemark = remark;
    }

    public void setContactsRemark(String remark) {
        contactsRemark = remark;
    }

    public void setTimestamp(long timestamp) {
        // All three time setters write dateInSecond; doCheckout fills it with the current time
        // only while it is still 0.
        manifest.dateInSecond = timestamp;
    }

    public void updateTime(long timestamp) {
        setTimestamp(timestamp);
    }

    public void setManifestTime(long manifestTime) {
        setTimestamp(manifestTime);
    }

    public long getTimestamp() {
        return manifest.dateInSecond;
    }

    public long getBusinessTime() {
        return manifest.dateInSecond;
    }

    public long getCreateTime() {
        return manifest.operateTime;
    }

    public double getExchangeRate() {
        return 1d;
    }

    /*----------- 金额 -------------*/

    private static double lineAmount(Manifest.ManifestTransaction transaction) {
        // The line discount is a factor like the manifest discount: 2 × 10 × 0.8 gives 16.
        return transaction.getProductCount() * transaction.getProductPrice() * transaction.getProductDiscount();
    }

    /**
     * 明细金额合计(折扣前)
     */
    public double getAmount() {
        double amount = 0;
        for (Manifest.ManifestTransaction transaction : transactionList) {
            amount += lineAmount(transaction);
        }
        return round(amount);
    }

    private double getFeeAmount() {
        double amount = 0;
        if (fees != null) {
            for (Fee fee : fees) {
                amount += fee.amount;
            }
        }
        // Fees are not rounded here; getTotalAmount rounds the final sum. A null fee list counts
        // as 0.
        return amount;
    }

    /**
     * 应收(付): 明细金额按整单折扣, 减抹零, 加费用
     */
    public double getTotalAmount() {
        // Example: lines worth 24, discount 0.9, erase 0.6 and fees 3 give 24 × 0.9 = 21.6, minus
        // 0.6 is 21, plus 3 is 24.
        return round(getAmount() * manifest.discount - manifest.eraseAmount + getFeeAmount());
    }

    /**
     * 整单折扣比率, 如0.9为九折
     */
    public void setDiscount(double discount) {
        manifest.discount = discount;
    }

    public double getDiscountAmount() {
        // For an amount of 24 at 0.9 this gives 24 − 21.6 = 2.4; a discount of 1 gives 0.
        return round(getAmount() - getAmount() * manifest.discount);
    }

    /**
     * 实际售价: 与折后金额的差额记为抹零
     */
    public void setTotalPrice(double totalAmount) {
        // The inverse of getTotalAmount: with amount 24, discount 0.9, no fees and a target of 21,
        // eraseAmount becomes 0.6 and getTotalAmount then returns 21. A target above the
        // discounted total makes eraseAmount negative.
        manifest.eraseAmount = round(getAmount() * manifest.discount + getFeeAmount() - totalAmount);
    }

    public void setPaidAmount(double paidAmount) {
        // Replaces the previous value rather than adding to it; it counts toward getReceivedAmount
        // alongside the payment list.
        this.paidAmount = paidAmount;
    }

    public double getReceivedAmount() {
        double amount = paidAmount;
        for (Payment payment : payments) {
            amount += payment.amount;
        }
        return round(amount);
    }

    public double getDebtAmount() {
        // Clamped at 0, so an overpayment shows as change, not as negative debt. save refuses a
        // non-order save while this is above 0.005.
        return Math.max(0d, round(getTotalAmount() - getReceivedAmount()));
    }

    public double getChange() {
        // Receiving 50 against a total of 21 gives 29; an underpayment gives 0.
        return Math.max(0d, round(getReceivedAmount() - getTotalAmount()));
    }

    /*----------- 收款 -------------*/

    public void setPayAccount(String payAccountCode, String payAccountName) {
        // The code goes into the manifest while the name stays here, where addPayment and
        // saveManifestARAP use it to name payments.
        manifest.payAccountCode = payAccountCode;
        this.payAccountName = payAccountName;
    }

    public String getPayAccountCode() {
        return manifest.payAccountCode;
    }

    public String getPayMethodName() {
        return payAccountName == null ? "" : payAccountName;
    }

    public void setPayMethod(String payMethod) {
        manifest.manifestPayMethod = payMethod;
    }

    public void setPayRemark(String remark) {
        payRemark = remark;
    }

    public void setPaymentRemark(String remark) {
        paymentRemark = remark;
    }

    /**
     * 线上收款的交易号: 即本单的单号, 第一次取时生成
     */
    public String getPaymentNote() {
        // The id is generated at most once here. A later save looks it up and deletes any stored
        // manifest with that id before writing.
        if (TextUtils.isEmpty(manifest.id)) {
            manifest.id = manifestService().generateManifestId(manifest.type);
        }
        return manifest.id;
    }

    /**
     * 收款没有名称时按付款账户取名; 线上收款用付款账户的名称
     */
    public void addPayment(Payment payment) {
        // Names are tried in this order: the payment's own name, then PAYMENT_NAMES by uuid, then
        // the payment account name, then the online-payment fallback. The name matters because
        // save joins payment names into the payment method.
        if (TextUtils.isEmpty(payment.paymentName)) {
            String name = PAYMENT_NAMES.get(payment.paymentUUID);
            payment.paymentName = name != null ? name : TextUtils.isEmpty(payAccountName) ? "线上支付" : payAccountName;
        }
        payments.add(payment);
    }

    /**
     * 去掉最后一笔收款
     */
    public void removePayment() {
        if (!payments.isEmpty()) {
            // Removes the most recently added payment, so payments are undone in reverse order; an
            // empty list is left alone.
            payments.remove(payments.size() - 1);
        }
    }

    public List<Payment> getPayments() {
        return payments;
    }

    /*----------- 保存 -------------*/

    public boolean isComplete() {
        return getTransactionCount() > 0;
    }

    /**
     * 把录入的内容填入单据(不保存)
     */
    public Object getPendingManifest() {
        // Each call rebuilds the arrays from the current lists, so repeated calls pick up edits
        // made between them.
        manifest.manifestTransactions = transactionList.toArray(new Manifest.ManifestTransaction[0]);
        for (Manifest.ManifestTransaction transaction : manifest.manifestTransactions) {
            // Only lines with warehouseID 0 take the cashier's warehouse; a line built or loaded
            // with its own warehouse keeps it.
            if (transaction.warehouseID == 0) {
                transaction.warehouseID = warehouseId;
            }
        }
        manifest.countingTransactions = countingTransactions.toArray(new CountingTransaction[0]);
        manifest.payments = payments.toArray(new Payment[0]);
        manifest.fees = fees == null ? new Fee[0] : fees.toArray(new Fee[0]);
        if (contacts != null) {
            manifest.consigneeName = contacts.name;
            manifest.consigneePhone = contacts.phone;
        }
        if (context instanceof OnlineSession) {
            BookMember member = ((OnlineSession) context).getCurrentMember();
            manifest.operator = member.getUserId();
            // operatorID is set only when the member's user id is all digits; otherwise only the
            // string operator is recorded.
            if (TextUtils.isDigitsOnly(member.getUserId())) {
                manifest.operatorID = Integer.parseInt(member.getUserId());
            }
        }
        return manifest;
    }

    public Object submit() {
        // save treats a String result as an error message and returns it unchanged, so an override
        // can stop a save by returning text.
        return getPendingManifest();
    }

    /**
     * @param order 下单(未结账): 不要求收款, 结算方式记为"下单"
     * @return 保存的单据, 或描述问题的文字
     */
    private Object save(boolean order) {
        // 充值在submit里记入储值并填入明细
        Object submitted = submit();
        if (submitted instanceof String) {
            return submitted;
        }
        // The checks run in this order: submit's message, then no lines, then an unpaid balance;
        // the first one that fails is returned as text.
        if (!isComplete()) {
            return manifest.type == 8 ? "请添加盘点商品" : "请添加商品";
        }
        // Orders and stock counts skip the payment check. getDebtAmount is already rounded to
        // cents, so this passes a debt of 0 and rejects anything from 0.01 up.
        if (!order && manifest.type != 8 && getDebtAmount() > 0.005) {
            return "收款金额不足";
        }
        // Runs again after submit, so any lines or payments that submit added are copied into the
        // manifest arrays.
        getPendingManifest();
        if (order) {
            manifest.manifestPayMethod = "下单";
            manifest.hasManifestPayed = false;
        } else if (manifest.type != 8) {
            // Payment names are joined with '/', so two payments named A and B give A/B; with no
            // payments the method is "".
            StringBuilder names = new StringBuilder();
            for (Payment payment : payments) {
                names.append(names.length() == 0 ? "" : "/").append(payment.paymentName);
            }
            manifest.manifestPayMethod = names.toString();
            manifest.hasManifestPayed = true;
        }
        ServiceManager serviceManager = context.getServiceManager();
        int result;
        try {
            // Every write sits between beginWrite and endWrite. endWrite is in finally, so the
            // write is closed even when the service throws, and the exception then propagates.
            context.beginWrite();
            ManifestService manifestService = serviceManager.getManifestService();
            // 编辑已有的单据(如桌台的预点单结账): 先删去旧的
            if (!TextUtils.isEmpty(manifest.id) && manifestService.getManifest(manifest.id) != null) {
                manifestService.deleteManifest(manifest.id);
            }
            // 桌台的单记到该台的占用上
            result = tableId == -1L ? manifestService.saveManifest(manifest, manifest.manifestTransactions, manifest.discount,
                    manifest.eraseAmount, null, null, manifest.fees)
                    : manifestService.saveTableManifest(manifest, manifest.manifestTransactions, manifest.discount,
                    manifest.eraseAmount, null, null, tableId, manifest.fees);
        } finally {
            context.endWrite();
        }
        // 0 from the service means success; any other value becomes the fixed failure message.
        return result == 0 ? manifest : "保存失败";
    }

    public Object saveManifest() {
        return save(false);
    }

    public Object saveManifestWithResult() {
        return save(false);
    }

    public Object saveOrder() {
        return save(true);
    }

    public boolean saveManifestFlag() {
        return save(false) instanceof Manifest;
    }

    /**
     * @param isPay 以现金收清欠款后保存
     */
    public boolean saveCashManifest(boolean isPay) {
        // Example: a total of 30 with 20 received adds a cash payment of 10, the debt becomes 0,
        // and save's payment check passes; the payment's name comes from PAYMENT_NAMES.
        if (isPay && getDebtAmount() > 0) {
            Payment payment = new Payment();
            payment.paymentUUID = "27F795B4-3BC2-40F8-990A-5A34497AF08B";
            payment.amount = getDebtAmount();
            addPayment(payment);
        }
        return save(false) instanceof Manifest;
    }

    public boolean saveCountManifest() {
        return save(false) instanceof Manifest;
    }

    public boolean saveCountManifestWithType(int type) {
        manifest.status = type;
        return saveCountManifest();
    }

    /**
     * 收(还)欠款: 所结的订单记在备注里, 金额为一笔收款
     */
    public boolean saveManifestARAP() {
        if (araps == null || araps.length == 0) {
            return false;
        }
        double amount = 0;
        StringBuilder remark = new StringBuilder();
        // Amounts of 100.5 and 49.5 on manifests A and B give one payment of 150.0 and the remark
        // "A,B".
        for (ManifestARAP arap : araps) {
            amount += arap.amount;
            remark.append(remark.length() == 0 ? "" : ",").append(arap.manifestID);
        }
        Payment payment = new Payment();
        // The payment is named straight from the account name, so it skips addPayment's fallbacks
        // and can be "".
        payment.paymentName = getPayMethodName();
        payment.amount = round(amount);
        // Any payments already entered are dropped, so the single settlement payment is the only
        // one saved.
        payments.clear();
        payments.add(payment);
        getPendingManifest();
        manifest.manifestRemark = remark.toString();
        manifest.hasManifestPayed = true;
        int result;
        try {
            context.beginWrite();
            // Saves directly with no discount, no erase and no fees, skipping save's completeness,
            // payment and existing-id checks.
            result = manifestService().saveManifest(manifest, manifest.manifestTransactions, 1d, 0d, null, null, null);
        } finally {
            context.endWrite();
        }
        return result == 0;
    }

    /**
     * 储值退款
     *
     * @return 0 成功, -1 失败
     */
    public int refundStoredValue(Contacts account, String businessId, double refundMoney) {
        if (account == null || TextUtils.isEmpty(account.getUuid())) {
            // A missing contact or uuid returns -1 before any write begins.
            return -1;
        }
        try {
            context.beginWrite();
            return manifestService().refundStoredValue(account.getUuid(), businessId, refundMoney);
        } finally {
            context.endWrite();
        }
    }

    /**
     * 把录入的单据交给callback结账(如交给主收银机); 成功时返回单据, 否则返回null
     */
    protected Object doCheckout(AppSession session, Manifest manifest, List<Manifest.ManifestTransaction> transactions,
                                List<Payment> paymentList, long tableId, String tableName, CheckoutCallback callback) {
        // Fills the field manifest. The manifest, tableId and lists used below are the parameters,
        // which shadow the fields, so the caller must pass the objects meant for checkout.
        getPendingManifest();
        if (TextUtils.isEmpty(manifest.id)) {
            // The id and time are filled on the parameter, so the callback receives a manifest
            // with an id and a non-zero date.
            manifest.id = manifestService().generateManifestId(manifest.type);
        }
        if (manifest.dateInSecond == 0) {
            manifest.dateInSecond = System.currentTimeMillis() / 1000;
        }
        String partyUuid = contacts == null ? "" : contacts.getUuid();
        int result = callback.onCheckout(session.getServiceManager().getManifestService(), manifest,
                transactions.toArray(new Manifest.ManifestTransaction[0]), manifest.discount, manifest.eraseAmount,
                partyUuid, paymentList, tableId);
        return result == 0 ? manifest : null;
    }
}

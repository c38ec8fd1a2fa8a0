/*
 * Turns an order into printable output in two forms: a receipt string mixing text with printer
 * control sequences, and a command byte stream for a label printer. buildReceiptText walks the
 * template's detail list once per copy and per print batch, and the position number of each detail
 * picks the section: header (1), item table (2), totals (3), delivery (4) or custom footer (5).
 * The item table is laid out by appendItemRows. buildLabelData feeds a LabelPrinter one label per
 * unit of each item. Both paths share gbkLength for printed width, appendRepeated for padding and
 * buildSkuText for spec text; all methods are static and keep no state between calls, though
 * buildReceiptText writes manifest.amount.
 */
package com.melvaren.app.print;

import android.text.TextUtils;
import android.util.Base64;

import com.melvaren.app.printer.ReceiptCommands;
import com.melvaren.app.printer.label.LabelPrinter;
import com.melvaren.app.printer.label.PrinterEncoder;
import com.melvaren.app.util.MoneyFormatter;
import com.melvaren.app.util.SkuFormatter;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modcore.model.Fee;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.useragent.bean.PrintTemplate;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 打印工具类，负责格式化打印内容
 */
public class ReceiptFormatter {

    /**
     * 合计订货项列表的总金额，计算公式为总金额 = 商品单价x商品数量x商品折扣
     *
     * @return 总金额
     */
    private static double sumAmount(Manifest.ManifestTransaction[] transactions) {
        // Each item contributes price × item discount × count; for example price 10, discount 0.8
        // and count 3 adds 24. An empty array returns 0.
        double amount = 0;
        for (Manifest.ManifestTransaction transaction : transactions) {
            amount += transaction.getProductPrice() * transaction.getProductDiscount() * transaction
                    .getProductCount();
        }
        return amount;
    }

    /**
     * 转成gbk编码，输出所占长度
     *
     * @param text 文本
     * @return 文本所占的位数
     */
    private static int gbkLength(String text) {
        try {
            // The GBK byte count is used as printed width: ASCII takes 1 byte and common Chinese
            // characters take 2, so "ab中" measures 4. A null text or an encoding failure is caught
            // and measures 0, which makes padding treat the text as having no width.
            return text.getBytes("GBK").length;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 拼接sku值文本
     *
     * @param transaction 订货项
     * @return skus
     */
    private static String buildSkuText(Manifest.ManifestTransaction transaction) {
        // Builds a leading space followed by ';'-terminated values. SKU values "红" and "大" plus
        // property "少冰" give " 红;大;少冰;". With neither values nor property the result is "", and
        // with values that are all empty it is a lone " ".
        StringBuilder skuPropertyBuilder = new StringBuilder("");
        SKUValue[] skuValues = transaction.getSkuValues();
        if (skuValues != null && skuValues.length > 0) {
            skuPropertyBuilder.append(" ");
            for (SKUValue skuValue : skuValues) {
                String skuValueNameValue = skuValue.getSkuValue();
                if (!TextUtils.isEmpty(skuValueNameValue)) {
                    skuPropertyBuilder.append(skuValueNameValue).append(";");
                }
            }
        } else {
            // Without SKU values, the leading space is added only when a property follows, so the
            // separator never dangles on its own.
            if (!TextUtils.isEmpty(transaction.property)) {
                skuPropertyBuilder.append(" ");
            }
        }

        if (!TextUtils.isEmpty(transaction.property)) {
            skuPropertyBuilder.append(transaction.property).append(";");
        }


        return skuPropertyBuilder.toString();
    }

    /**
     * 根据模板信息、订单、planInfo，格式化出打印小票需要的内容
     *
     * @param template   模板
     * @param expand     是否按数量展开，每份单独打印
     * @param columns    宽度（一行可以打印的字符数量）
     * @param book       账本信息
     * @param manifest   订单信息
     * @param planInfo   抬头或预计送达时间
     * @param selectedTransactions 指定打印的订货项，为空时打印订单中的订货项
     * @return 格式化后的文本
     */
    public static String buildReceiptText(PrintTemplate template, boolean expand, int columns, BookInfo book,
                                          Manifest manifest, String planInfo, Manifest.ManifestTransaction[] selectedTransactions) {

        // A zero width yields an empty receipt; other widths, including negative ones, are not
        // checked here.
        if (columns == 0) {
            return "";
        } else {

            // Null manifest and book are replaced by empty instances so the field reads below have
            // an object to read from.
            if (manifest == null) {
                manifest = new Manifest();
            }

            if (book == null) {
                book = new BookInfo();
            }

            // One formatter serves every copy and batch for the time row.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            StringBuilder receiptTextBuilder = new StringBuilder();

            // 模板样式
            PrintTemplate.PrintDetail[] details = template.details;

            // 打印多联
            int copy = template.copyCount;
            // The whole receipt is repeated copyCount times; a count of 0 or less leaves the
            // builder empty and returns "".
            for (int i = 1; i <= copy; i++) {
                // 多联的情况
                if (copy != 1) {
                    // 居中"X联"
                    String forWhichCopy;

                    // The first four copies get Chinese numerals and later copies use digits, so
                    // copy 5 is labelled "5联".
                    switch (i) {
                        case 1:
                            forWhichCopy = "一联";
                            break;
                        case 2:
                            forWhichCopy = "二联";
                            break;
                        case 3:
                            forWhichCopy = "三联";
                            break;
                        case 4:
                            forWhichCopy = "四联";
                            break;
                        default:
                            forWhichCopy = i + "联";
                            break;
                    }
                    // appendCentered already ends a fitting label with a newline, so this extra
                    // newline leaves a blank line under it; a label wider than the paper gets no
                    // newline of its own.
                    appendCentered(receiptTextBuilder, columns, forWhichCopy);
                    appendNewline(receiptTextBuilder);
                }

                /* 拼接实际打印内容──订货项 */
                Manifest.ManifestTransaction[] transactions = manifest.manifestTransactions;
                // Non-empty selectedTransactions replace the order's items and switch the rows to the
                // (加)/(减) form.
                if(selectedTransactions != null && selectedTransactions.length > 0){
                    transactions = selectedTransactions;
                }
                // transactionIndex and realCount drive the batches. In expand mode each pass
                // prints one unit of transactions[transactionIndex], and the index moves on once
                // realCount reaches that item's count. Counts 2 and 1 therefore give three slips
                // per copy, and a count of 2.5 gives three slips because 3 is the first total that
                // is at least 2.5. Without expand, one pass prints everything.
                int transactionIndex = 0, size = transactions.length;
                double realCount = 0;
                do {
                    Manifest.ManifestTransaction transaction = transactions[transactionIndex];
                    double productCount = transaction.productCount;
                    Manifest.ManifestTransaction[] printTransactions;
                    // 展开时每次只打印一份
                    if (expand) {
                        Manifest.ManifestTransaction[] transactionsExp = new Manifest.ManifestTransaction[1];
                        // The batch holds a single entry whose productCount is 1.0, so its
                        // quantity column shows 1 and its amount column the price of one unit.
                        Manifest.ManifestTransaction transactionExp= transaction.clone();
                        transactionExp.productCount = 1.0;
                        transactionsExp[0] = transactionExp;
                        printTransactions = transactionsExp;
                        realCount++;
                    } else {
                        // 不展开时所有订货项打印在同一张
                        transactionIndex = size;
                        printTransactions = transactions;
                    }

                    // The position is reset for each batch, so every slip starts in the header
                    // section, and position-1 details at the start produce no dashed line.
                    int currentPosition = 1;

                    // 每行的文本
                    List<String> rowTextList = new ArrayList<>();

                    /* 拼接某联的某内容 */
                    for (int detailIndex = 0; detailIndex < details.length; detailIndex++) {
                        // Details are processed strictly in template order; the position of each
                        // one decides which branch below formats it.
                        PrintTemplate.PrintDetail detail = details[detailIndex];

                        String dataKey = detail.dataKey;
                        String content = detail.defaultValue;

                        // 如果内容的位置和之前的不一样，则表示要排入下一行。
                        if (detail.position != currentPosition) {
                            // 单线一行
                            appendRepeated(receiptTextBuilder, columns, "-");
                            // A change of position starts a new section under a dashed line.
                            // Details must be grouped by position, or a separator appears at every
                            // switch. currentPosition starts at 1, so a leading
                            // position-1 block gets no line. Entering position 5 adds a blank
                            // line.
                            receiptTextBuilder.append("\n");
                            // The new position is kept until a detail with a different position
                            // appears, so consecutive details share one section.
                            currentPosition = detail.position;

                            if (currentPosition == 5) {
                                receiptTextBuilder.append("\n");
                            }
                        }

                        // 顶部
                        if (currentPosition == 1) {
                            // dataKey is mapped to an index first. Keys that are not listed keep
                            // index -1 and reach the default branch, which prints nothing.
                            String cellTextTwoName = "";
                            String cellTextTwoContent = content;
                            int index = -1;
                            switch (dataKey) {
                                case "shop":
                                    index = 0;
                                    break;
                                case "no":
                                    index = 1;
                                    break;
                                case "time":
                                    index = 2;
                                    break;
                                case "name":
                                    index = 3;
                                    break;
                                case "customer":
                                    index = 4;
                                    break;
                                case "head":
                                    index = 5;
                                    break;
                                case "company":
                                    index = 6;
                                    break;
                                case "deliveryTime":
                                    index = 7;
                                    break;
                            }
                            switch (index) {
                                case 0:
                                    cellTextTwoContent = book.bookName;
                                    if (!TextUtils.isEmpty(cellTextTwoContent)) {
                                        cellTextTwoContent += "\n";
                                        cellTextTwoName = "";
                                    }
                                    break;
                                case 1:
                                    // 小票编号
                                    cellTextTwoName = detail.dataKeyName;
                                    // The manifest id is preferred; the third-party order id is
                                    // used only when the id is empty.
                                    cellTextTwoContent = manifest.getId();
                                    if (TextUtils.isEmpty(cellTextTwoContent)) {
                                        cellTextTwoContent = manifest.thirdPartOrderId;
                                    }

                                    // 编号超出一行剩余宽度时，中间段用***代替
                                    if (gbkLength(cellTextTwoContent) > columns - gbkLength(cellTextTwoName) - 1) {
                                        String[] split = cellTextTwoContent.split("-");
                                        if (split.length == 3) {
                                            cellTextTwoContent = split[0] + "-" + "***" + "-" + split[2];
                                        }
                                    }
                                    break;
                                case 2:
                                    // 时间
                                    cellTextTwoName = detail.dataKeyName;
                                    // The stored time is in seconds. Multiplying by 1000L makes
                                    // the product a long, so millisecond values past the int range
                                    // stay exact.
                                    cellTextTwoContent = format.format(new Date(manifest.getDateInSecond() * 1000L));
                                    break;
                                case 3:
                                    // 业务员
                                    cellTextTwoName = detail.dataKeyName;
                                    cellTextTwoContent = manifest.getOperator();
                                    break;
                                case 4:
                                    // 客户名
                                    cellTextTwoName = detail.dataKeyName;
                                    // Type 0 shows the seller name; any other type shows the buyer
                                    // name.
                                    if (manifest.getType() == 0) {
                                        cellTextTwoContent = manifest.getSellerName();
                                    } else {
                                        cellTextTwoContent = manifest.getBuyerName();
                                    }
                                    break;
                                case 5:
                                    // 抬头
                                    if (!TextUtils.isEmpty(planInfo)) {
                                        cellTextTwoContent = planInfo + "\n";
                                        receiptTextBuilder.append(ReceiptCommands.textSize(2));
                                        receiptTextBuilder.append(ReceiptCommands.align(0));
                                    } else {
                                        cellTextTwoContent = planInfo;
                                    }
                                    break;
                                case 6:
                                    // 外卖抬头
                                    cellTextTwoContent = detail.defaultValue;
                                    // Codes 2 and 3 prefix a platform name with the plate number,
                                    // and code 1 uses a fixed shop name. Any other code keeps the
                                    // template's default value, which is printed centered and
                                    // enlarged when it is not empty.
                                    if (manifest.thirdPartType == 2) {
                                        // 美团
                                        cellTextTwoContent = manifest.getPlateNumber() + "美团外卖";
                                    } else if (manifest.thirdPartType == 3) {
                                        cellTextTwoContent = manifest.getPlateNumber() + "饿了么";
                                    } else if (manifest.thirdPartType == 1) {
                                        cellTextTwoContent = "示例网店";
                                    }
                                    // 如果不是为空
                                    if (!TextUtils.isEmpty(cellTextTwoContent)) {
                                        cellTextTwoContent += "\n";
                                        receiptTextBuilder.append(ReceiptCommands.textSize(2));
                                        receiptTextBuilder.append(ReceiptCommands.align(1));
                                        cellTextTwoName = "";
                                    }
                                    break;
                                case 7:
                                    // With planInfo present the row reads "预计送达:" plus planInfo.
                                    // Otherwise the content stays the template default and prints
                                    // with no label.
                                    if (!TextUtils.isEmpty(planInfo)) {
                                        cellTextTwoName = "预计送达";
                                        cellTextTwoContent = planInfo;
                                    }
                                    break;
                                default:
                                    // Clearing the content makes unlisted header keys print
                                    // nothing at all.
                                    cellTextTwoContent = "";
                                    break;
                            }
                            // An empty value skips the whole row, label included, but the style
                            // reset below still runs.
                            if (!TextUtils.isEmpty(cellTextTwoContent)) {
                                if (!cellTextTwoName.isEmpty()) {
                                    receiptTextBuilder.append(cellTextTwoName).append(":");
                                }
                                receiptTextBuilder.append(cellTextTwoContent);
                                receiptTextBuilder.append("\n");
                            }
                            // Resetting after every header detail keeps the enlarged or centered
                            // style from cases 5 and 6 from leaking into the following rows.
                            receiptTextBuilder.append(ReceiptCommands.align(0));
                            receiptTextBuilder.append(ReceiptCommands.textSize(0));
                        } else if (detail.position == 2) {
                            // Position-2 details contribute only column titles. The table is
                            // emitted once, when this is the last detail or the next one has
                            // position 3; the title list belongs to the current batch.
                            rowTextList.add(detail.dataKeyName);
                            if ((detailIndex == details.length - 1) || details[detailIndex + 1].position == 3) {

                                // Exactly two columns selects the compact layout, in which rows
                                // are enlarged and SKU text moves to its own line.
                                int lineType = 0;
                                if (rowTextList.size() == 2) {
                                    lineType = 1;
                                }


                                // Selected items are passed in the second array slot, which makes
                                // appendItemRows mark each name with (加) or (减). printTransactions
                                // is either the selected array or the one-unit batch.
                                if (selectedTransactions != null && selectedTransactions.length > 0) {
                                    appendItemRows(receiptTextBuilder, rowTextList, columns, null, printTransactions, lineType);
                                } else {
                                    appendItemRows(receiptTextBuilder, rowTextList, columns, printTransactions, null, lineType);
                                }
                            }
                        } else if (detail.position == 3) {
                            String cellTextTwoContent = content;
                            // 价格合计
                            String cellTextTwoName = detail.dataKeyName;

                            // The total is always recomputed from the manifest's full item list,
                            // not from selectedTransactions or the one-unit copies. It is also written back to
                            // manifest.amount, so the caller's manifest changes.
                            double itemsAmount = sumAmount(manifest.getManifestTransactions());
                            manifest.amount = itemsAmount;

                            double totalPrice = itemsAmount;


                            // Only positive fees are added to the total; negative fees are
                            // reported under the "cheap" row. Items worth 100 with fees 5 and -3
                            // total 105.
                            if (manifest.fees != null && manifest.fees.length > 0) {
                                for (Fee fee : manifest.fees) {
                                    if (fee.amount > 0) {
                                        totalPrice += fee.amount;
                                    }
                                }
                            }

                            switch (dataKey) {
                                case "total":
                                    // 订单总计
                                    cellTextTwoName = "订单总计";
                                    cellTextTwoContent = "￥" + MoneyFormatter.formatDecimal(totalPrice, 2);
                                    break;
                                case "discount":
                                    // 折扣金额
                                    cellTextTwoName = "折扣金额";
                                    // Rounded to whole percent. 0.85 becomes 85 and prints 85折. 0.8
                                    // becomes 80 and is cut to 8, so it prints 8折. A discount of
                                    // exactly 1 prints nothing.
                                    int discount = (int) Math.round(100 * manifest.getDiscount());
                                    if (discount == 100) {
                                        cellTextTwoContent = "";
                                        break;
                                    }

                                    if (discount % 10 == 0) {
                                        discount = discount / 10;
                                    }
                                    cellTextTwoContent = discount + "折";
                                    // The deducted amount is the item sum times (1 − order
                                    // discount); items worth 200 at 0.85 show "85折" followed by a
                                    // deduction of 30.
                                    cellTextTwoContent += " -￥" + MoneyFormatter.formatMoney(itemsAmount * (1 - manifest.getDiscount()));
                                    break;
                                case "cheap":
                                    // 优惠金额
                                    cellTextTwoName = "优惠金额";
                                    double cheapPrice = 0;

                                    // 费用可抹零
                                    StringBuilder cheapinfo = new StringBuilder();

                                    double eraseAmount = manifest.getEraseAmount();

                                    // Any non-zero erase amount, positive or negative, adds the
                                    // "抹零" label and is added to the sum with its sign kept.
                                    if (!new BigDecimal(eraseAmount).equals(BigDecimal.ZERO)) {
                                        cheapPrice += eraseAmount;
                                        cheapinfo.append("抹零").append("/");
                                    }

                                    // Every negative fee adds its absolute value to the total, and
                                    // names are joined with "/". Erase 0.5 plus a fee 会员券 of -3
                                    // prints "抹零/会员券 -￥3.50". An order without fees lists only 抹零.
                                    if (manifest.fees != null) {
                                        for (Fee fee : manifest.fees) {
                                            if (fee.amount < 0) {
                                                cheapinfo.append(fee.accountName).append("/");
                                                cheapPrice += Math.abs(fee.amount);
                                            }
                                        }
                                    }
                                    // 有需要抹零的费用时。
                                    if (!TextUtils.isEmpty(cheapinfo.toString())) {
                                        // Removes the trailing '/' left by the last appended name
                                        // before the amount is added.
                                        cheapinfo.deleteCharAt(cheapinfo.length() - 1);
                                        cheapinfo.append(" -￥").append(MoneyFormatter.formatMoney(cheapPrice));
                                        cellTextTwoContent = cheapinfo.toString();
                                    } else {
                                        cellTextTwoContent = "";
                                    }
                                    break;
                                case "packageAmount":
                                case "deliveryAmount":
                                    // The row's label is used to find the fee whose accountName
                                    // matches it, and the first match wins. Without a match, or
                                    // without fees, a zero amount is printed.
                                    double price = 0;
                                    if (manifest.fees != null) {
                                        for (Fee fee : manifest.fees) {
                                            if (fee.accountName.equals(cellTextTwoName)) {
                                                price = fee.amount;
                                                break;
                                            }
                                        }
                                    }
                                    cellTextTwoContent = "￥" + MoneyFormatter.formatDecimal(price, 2);
                                    break;
                                case "memo":
                                    // 备注
                                    cellTextTwoContent = manifest.getManifestRemark();
                                    break;
                                case "channel":
                                    // The payment method replaces the row only on takeout
                                    // templates; otherwise the row keeps the template's label and
                                    // default value.
                                    if ("外卖".equals(template.typeName)) {
                                        cellTextTwoName = "支付方式";
                                        cellTextTwoContent = manifest.getManifestPayMethod();
                                    }
                                    break;
                                case "balance":
                                    // The sign of lessAmount and the manifest type pick the label.
                                    // For example type 1 with lessAmount 5 gives balanceMoney −5,
                                    // which prints "少收 -￥5.00" under the row label "结算差额". For
                                    // types other than 0 and 1, the template label is used as the
                                    // prefix.
                                    if (manifest.lessAmount < 0 && manifest.type == 0) {
                                        cellTextTwoName = "多付";
                                    } else if (manifest.lessAmount > 0 && manifest.type == 0) {
                                        cellTextTwoName = "少付";
                                    } else if (manifest.lessAmount > 0 && manifest.type == 1) {
                                        cellTextTwoName = "少收";
                                    } else if (manifest.lessAmount < 0 && manifest.type == 1) {
                                        cellTextTwoName = "多收";
                                    }
                                    double balanceMoney = -manifest.lessAmount;
                                    if (balanceMoney == 0) {
                                        cellTextTwoContent = "";
                                        break;
                                    }
                                    String moneyBalance = MoneyFormatter.formatDecimal(Math.abs(balanceMoney), 2);
                                    cellTextTwoContent = balanceMoney < 0 ? cellTextTwoName + " -￥" + moneyBalance : cellTextTwoName + " ￥" + moneyBalance;
                                    cellTextTwoName = "结算差额";
                                    break;
                                case "real":
                                    // 实收金额
                                    // 核销类
                                    StringBuilder memoBuilder = new StringBuilder();
                                    double pendingAmount = 0;
                                    // 其他付款
                                    StringBuilder receivableBuilder = new StringBuilder();

                                    // Only positive payments are listed. Codes starting with
                                    // "2000" are summed into one write-off line; every other
                                    // payment gets its own right-aligned line, with shortened
                                    // account names.
                                    for (Payment payment : manifest.payments) {
                                        // 判断是否实收
                                        if (payment.amount <= 0) {
                                            continue;
                                        }
                                        // 编码以2000开头的付款计入核销金额
                                        boolean isPending = payment.paymentCode.startsWith("2000");

                                        if (isPending) {
                                            memoBuilder.append(payment.paymentName).append("/");
                                            pendingAmount += payment.amount;
                                        } else {
                                            String name = payment.paymentName.replace("钱箱", "现金");
                                            name = name.replace("支付宝民生账户", "支付宝");
                                            name = name.replace("微信民生账户", "微信");

                                            String title = "实收金额:";
                                            if (manifest.type == 0) {
                                                title = "实付金额:";
                                            }

                                            if ("赊销".equals(name) || "赊购".equals(name)) {
                                                title = "赊账金额:";
                                            }
                                            String money = "￥" + MoneyFormatter.formatMoney(payment.amount);
                                            String paymentText = name + " " + money;

                                            receivableBuilder.append(title);
                                            // Padding pushes the payment text to the right edge.
                                            // At 32 columns, "实收金额:" (9 bytes) and a 12-byte
                                            // payment text leave 11 spaces.
                                            appendRepeated(receivableBuilder, columns - gbkLength(title + paymentText),
                                                    " ");
                                            receivableBuilder.append(paymentText).append("\n");
                                        }
                                    }

                                    // The write-off line goes straight into the receipt, ahead of
                                    // the payment lines. Its padding subtracts one extra byte
                                    // because the ':' is appended outside the measured string.
                                    if (!TextUtils.isEmpty(memoBuilder.toString())) {
                                        memoBuilder.deleteCharAt(memoBuilder.length() - 1);
                                        String memoTitle = "核销金额";
                                        memoBuilder.append(" -￥").append(MoneyFormatter.formatMoney(pendingAmount));
                                        receiptTextBuilder.append(memoTitle).append(":");

                                        appendRepeated(receiptTextBuilder, columns - gbkLength(memoTitle + memoBuilder.toString())
                                                - 1, " ");
                                        receiptTextBuilder.append(memoBuilder);
                                        receiptTextBuilder.append("\n");
                                    }

                                    // 打印现金摘要
                                    if (!TextUtils.isEmpty(receivableBuilder.toString())) {
                                        receiptTextBuilder.append(receivableBuilder);
                                    } else {

                                        // With no listed payment a zero row is printed. Both
                                        // possible labels measure 9 bytes, so padding measured on
                                        // "实收金额:" fits either.
                                        String zeroAmount = "￥" + MoneyFormatter.formatMoney(0.0F);
                                        if (manifest.type == 1) {
                                            receiptTextBuilder.append("实收金额:");
                                        } else {
                                            receiptTextBuilder.append("实付金额:");
                                        }

                                        appendRepeated(receiptTextBuilder, columns - gbkLength("实收金额:" + zeroAmount), " ");
                                        receiptTextBuilder.append(zeroAmount);
                                        receiptTextBuilder.append("\n");
                                    }

                                    break;
                                default:
                                    break;

                            }
                            // Rows are written as label, ':', padding, value, with the value
                            // ending at the right edge. At 32 columns, "订单总计" (8 bytes) and
                            // "￥105.00" (8 bytes) get 32 − 16 − 1 = 15 spaces.
                            if (!TextUtils.isEmpty(cellTextTwoContent)) {
                                // The memo is set apart by its own dashed line and stays
                                // left-aligned, since it can be longer than one line.
                                if (dataKey.equals("memo")) {
                                    // 单线一行
                                    appendRepeated(receiptTextBuilder, columns, "-");
                                    appendNewline(receiptTextBuilder);
                                    // 备注
                                    receiptTextBuilder.append(cellTextTwoName);
                                    receiptTextBuilder.append(":").append(cellTextTwoContent).append("\n");
                                } else {
                                    // 其他内容右对齐
                                    receiptTextBuilder.append(cellTextTwoName);
                                    receiptTextBuilder.append(":");
                                    appendRepeated(receiptTextBuilder, columns -
                                            gbkLength(cellTextTwoName + cellTextTwoContent) - 1, " ");
                                    receiptTextBuilder.append(cellTextTwoContent);
                                    receiptTextBuilder.append("\n");
                                }
                            }
                            // The memo detail also triggers a barcode of the manifest id, whether
                            // or not the memo text is empty, on every template type except kitchen
                            // and takeout. Wide paper (47 or more columns) keeps the last 19
                            // characters and narrower paper the last 14; for example a
                            // 20-character id on 32 columns drops its first 6.
                            if (dataKey.equals("memo") && !"厨打小票".equals(template.typeName) && !"外卖".equals(template.typeName)) {
                                receiptTextBuilder.append(" \n");
                                receiptTextBuilder.append(ReceiptCommands.align(1));
                                String id = manifest.id;
                                int length = id.length() - (columns >= 47 ? 19 : 14);

                                if (length > 0) {
                                    id = id.substring(length);
                                }
                                receiptTextBuilder.append(ReceiptCommands.getBarcodeCommand(id));
                                receiptTextBuilder.append(ReceiptCommands.align(0));
                            }
                        } else if (currentPosition == 4) {
                            // 配送信息
                            String cellTextTwoContent;
                            // Delivery rows use the template's label, take their value from the
                            // consignee fields, are right-aligned like totals and are printed in
                            // bold, with bold switched off again after each row.
                            String cellTextTwoName;
                            cellTextTwoName = detail.dataKeyName;
                            // 配送人名字
                            switch (dataKey) {
                                case "userName":
                                    cellTextTwoContent = manifest.consigneeName;
                                    break;
                                case "address":
                                    // 配送地址
                                    cellTextTwoContent = manifest.consigneeAddress;
                                    break;
                                case "phone":
                                    // 配送电话
                                    cellTextTwoContent = manifest.consigneePhone;
                                    break;
                                default:
                                    cellTextTwoContent = content;
                                    break;
                            }

                            if (!TextUtils.isEmpty(cellTextTwoContent)) {
                                receiptTextBuilder.append(ReceiptCommands.bold(true));
                                receiptTextBuilder.append(cellTextTwoName);
                                receiptTextBuilder.append(":");
                                appendRepeated(receiptTextBuilder, columns - gbkLength(cellTextTwoName + cellTextTwoContent) - 1,
                                        " ");
                                receiptTextBuilder.append(cellTextTwoContent);
                                receiptTextBuilder.append("\n");
                                receiptTextBuilder.append(ReceiptCommands.bold(false));
                            }

                        } else if (currentPosition == 5) {
                            // 自定义，默认带上
                            String customerInfo = detail.defaultValue;
                            if (!TextUtils.isEmpty(customerInfo)) {
                                receiptTextBuilder.append(ReceiptCommands.align(1));
                                receiptTextBuilder.append(customerInfo).append("\n");
                                receiptTextBuilder.append(ReceiptCommands.align(0));
                            }

                        }
                    }

                    // Every batch ends with a blank line and a cut command, so each copy, and in
                    // expand mode each unit, comes out as its own slip.
                    appendNewline(receiptTextBuilder);
                    receiptTextBuilder.append(ReceiptCommands.getCutCommand());
                    // realCount resets when the index advances, so the next item starts counting
                    // its units from zero.
                    if (realCount >= productCount) {
                        transactionIndex++;
                        realCount = 0;
                    }
                } while (transactionIndex < size);
            }

            return receiptTextBuilder.toString();
        }
    }

    /**
     * 添加换行
     *
     * @param builder 待添加文本的stringbuilder
     */
    private static void appendNewline(StringBuilder builder) {
        builder.append("\n");
    }

    /**
     * 添加居中文本，如果文本超出行宽度，则不做处理。
     *
     * @param builder 待添加文本的stringbuilder
     * @param columns 纸张规定可打印的字符数
     * @param text    待添加的文本
     */
    private static void appendCentered(StringBuilder builder, int columns, String text) {
        // A label that fits is centered with (columns − width) / 2 leading spaces; for example
        // "二联" (4 bytes) on 32 columns gets 14. A wider label is appended as is, without a
        // newline.
        int length = gbkLength(text);
        if (length > columns) {
            builder.append(text);
        } else {
            int startPositon = (columns - length) / 2;
            appendRepeated(builder, startPositon, " ");
            builder.append(text).append("\n");
        }
    }

    /**
     * 添加订货项
     *
     * @param builder        待添加文本的stringbuilder
     * @param rowList        表头各列名称
     * @param columns        纸张规定可打印的字符数
     * @param transactions   订货项
     * @param selectedTransactions 订货项（不为空时优先使用，名称前标注加减）
     * @param lineType       为1时规格另起一行打印
     */
    private static void appendItemRows(StringBuilder builder, List<String> rowList, int columns, Manifest.ManifestTransaction[]
            transactions, Manifest.ManifestTransaction[] selectedTransactions, int lineType) {
        // Columns are right-aligned to end positions in location[]. Fewer than two titles produce
        // no table at all.
        int typeSize = rowList.size();

        // 不足两个，不处理。。。
        if (typeSize < 2) {
            return;
        }

        // location[i] is the last byte index of column i. The first column ends at its own title
        // width − 1, the last column at columns − 1, and middle columns are spread by
        // round((columns − w0) / (n − 1)). Titles 商品名称/数量/单价/金额 on 32 columns give w0 = 8 and step
        // 8, so the ends are [7, 15, 23, 31].
        int[] location = new int[typeSize];
        int location0 = 0;
        for (int i = 0; i < rowList.size(); i++) {
            location0 = gbkLength(rowList.get(0));
            if (i == 0) {
                location[i] = location0 - 1;
            } else if (i == rowList.size() - 1) {
                location[i] = columns - 1;
            } else {
                int skip = (int) Math.round((double) (columns - location0) / (typeSize - 1));
                location[i] = location0 + skip * i - 1;
            }
        }

        /* 输出第一行：标题, 示例：商品         数量            单价           金额 */
        for (int i = 0; i < rowList.size(); i++) {
            // 中间补齐的信息
            String content = rowList.get(i);

            // 第一个不需要连续打印。
            if (i > 0) {
                // Pads so this title ends at location[i]; in the example above, "数量" gets 15 − 4 −
                // 7 = 4 spaces after "商品名称".
                int index = location[i] - gbkLength(content) - location[i - 1];
                appendRepeated(builder, index, " ");
            }

            builder.append(content);
        }
        builder.append("\n");

        // In the two-column layout the rows are enlarged, and the second column's end is halved,
        // from 31 to 15 on 32 columns.
        if (lineType == 1) {
            builder.append(ReceiptCommands.textSize(2));

            location[1] = location[1] / 2;
        }

        // 负数情况
        Manifest.ManifestTransaction[] realTransactions = transactions;
        // Selected items replace the regular list, and their presence also enables the (加)/(减)
        // marks below.
        if (selectedTransactions != null && selectedTransactions.length > 0) {
            realTransactions = selectedTransactions;
        }
        /* 输出订货项，示例： 香肠（加）         3cup   ￥29.90*4/6折   ￥531.23 */
        for (Manifest.ManifestTransaction transaction : realTransactions) {
            /*  规格属性 */
            String skuProperty = buildSkuText(transaction);

            /*  金额 */
            double itemPrice = transaction.getProductPrice() * transaction.getProductDiscount();
            /*  数量 */
            double itemCount = transaction.getProductCount();
            /* 单品金额 */
            double total = itemPrice * itemCount;

            int length = 0;
            for (int i = 0; i < rowList.size(); i++) {
                // 本列结束的位置
                int realLength = location[i] + 1;
                // 中间补齐的信息
                String content = "";
                // 折扣
                String discountText = "";

                switch (rowList.get(i)) {
                    case "商品名称":
                    case "菜品":
                        // 分开打印时标注加减
                        StringBuilder full = new StringBuilder();
                        // A positive count is marked (加); zero or a negative count is marked (减).
                        if (selectedTransactions != null && selectedTransactions.length > 0) {
                            if (transaction.getProductCount() > 0) {
                                full.append("(加)");
                            } else {
                                full.append("(减)");
                            }
                        }
                        full.append(transaction.getProductName());
                        if(lineType == 0){
                            full.append(skuProperty);
                        }
                        content = full.toString();
                        // The name column's width is its own text, so the next column's padding is
                        // measured from wherever the name ends.
                        realLength = gbkLength(content);
                        break;
                    case "数量":
                        content = MoneyFormatter.formatDecimal(itemCount, transaction.getUnitDigits()) + transaction.getProductUnit();
                        break;
                    case "单价":
                        content = MoneyFormatter.formatDecimal(transaction.getProductPrice(), 2);
                        if (transaction.getProductDiscount() != 1) {
                            // Item discounts are shown in whole percent and shortened when they
                            // end in 0, so 0.75 prints "(75折)" and 0.5 prints "(5折)". The unit
                            // price stays undiscounted, while the amount column uses the
                            // discounted price.
                            int discount = (int) Math.round(100 * transaction.getProductDiscount());
                            // A discount that rounds to 0 marks the item as a gift.
                            if (discount == 0) {
                                discountText = "(赠品)";
                            } else {
                                if (discount % 10 == 0) {
                                    discount = discount / 10;
                                }
                                discountText = "(" + discount + "折)";
                            }
                        }
                        content += discountText;
                        realLength += gbkLength(discountText);
                        break;
                    case "金额":
                        content = MoneyFormatter.formatDecimal(total, 2);
                        break;
                }

                // 长度等于0表示还没开始进行打印，所以不做填充操作。
                // 打印完成的长度，比要打印的位置小，则补充空格，尽可能对齐。
                // 大于0并且打印完成的长度比要打印的位置大，则软换行 ── 添加换行符。
                int result = realLength - length - gbkLength(content);

                // With column end 16, a 12-byte name and "3份" (3 bytes) get 1 space. A 14-byte
                // name gives −1, so the cell wraps to a new line and is indented 15 − 3 + 1 = 13
                // spaces to keep its right edge at the column end.
                if (result > 0) {
                    appendRepeated(builder, result, " ");
                } else if (length != 0) {
                    builder.append("\n");
                    result = (location[i] - gbkLength(content)) + 1 + gbkLength(discountText);
                    appendRepeated(builder, result, " ");
                }

                // 添加内容
                builder.append(content);
                // The next cell's padding is measured from this column's end, not from the actual
                // text length.
                length = realLength;
            }

            builder.append("\n");

            // 拼接SKU属性
            if(lineType == 1 && !TextUtils.isEmpty(skuProperty)){
                // In the compact layout the SKU line uses size 1, and the row size 2 is restored
                // for the next item.
                builder.append(ReceiptCommands.textSize(1));
                builder.append(skuProperty).append("\n");
                builder.append(ReceiptCommands.textSize(2));
            }


            // Bill-of-material lines follow the item, each with its count from materialCounts at
            // the same index, so the two arrays are read in parallel. A lone space line closes the
            // group.
            if (transaction.bom.materials.length > 0) {
                int mIndex = 0;
                for (ProductItem item : transaction.bom.materials) {
                    StringBuilder goodsSkuBuilder = new StringBuilder("");

                    SKUValue[] skuValues = item.skuValues;

                    if (skuValues != null && skuValues.length > 0) {
                        goodsSkuBuilder.append("(");
                        goodsSkuBuilder.append(SkuFormatter.joinValues(skuValues));
                        goodsSkuBuilder.append(")");
                    }
                    builder.append("  + ").append(item.goodsName).append(goodsSkuBuilder.toString())
                            .append(" ×").append(MoneyFormatter.formatNumber(transaction.bom.materialCounts[mIndex]))
                            .append(item.unitName).append("\n");
                    mIndex++;
                }
                builder.append(" ").append("\n");
            }
        }

        // 取消粗体和双倍高度
        builder.append(ReceiptCommands.textSize(0));
    }

    /**
     * 生成标签打印的数据
     *
     * @param template 模板
     * @param width    标签纸的宽度
     * @param height   标签纸的高度
     * @return 需要打印的数据
     */
    public static byte[] buildLabelData(PrintTemplate template, int width, int height, BookInfo book, Manifest manifest) {
        // Stays null when the manifest has no item array; otherwise it holds the commands for
        // every label.
        byte[] labelBytes = null;

        LabelPrinter printer = new LabelPrinter();
        // Size and gap are fixed here; width and height are used only to place text on the label.
        printer.setSize(40, 30);
        printer.setGap(2);
        printer.setDirection(LabelPrinter.Direction.BACKWARD, LabelPrinter.Style.NORMAL);
            /* 设置参考点标签的左上角（x,y） = (0,0) */
        printer.setReference(0, 0);
        printer.setTear(PrinterEncoder.Toggle.ON);
        // The buffer is cleared before any label content and again after each print(1, 1), so each
        // label holds only its own text.
        printer.clear();

        String shopName = "";
        if (book != null && !TextUtils.isEmpty(book.bookName)) {
            shopName = book.bookName;
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        // Seconds are converted to milliseconds; the minute-precision format is shared by every
        // label.
        String timeString = format.format(new Date(manifest.getDateInSecond() * 1000L));
        String signNo = manifest.getPlateNumber();

        // 商品总数量
        Manifest.ManifestTransaction[] transactions = manifest.getManifestTransactions();
        if (transactions != null) {
            // The total becomes the denominator in the "[n/m]" marker printed on each label.
            int realCount = 0;
            for (Manifest.ManifestTransaction transaction : transactions) {
                // Each item prints one label per started unit, so 1.5 and 1.5 count 2 and 2: 4.
                realCount += Math.ceil(transaction.productCount);
            }

            // 标签编号
            int labelNo = 1;
            for (Manifest.ManifestTransaction transaction : transactions) {
                // 名称中“-”或括号之后的部分作为规格打印
                String productName = transaction.getProductName();
                String productConent;
                String productExtra = "";
                // A name is split at the first '-' or bracket into a main part and an extra part.
                // "奶茶-大杯" becomes "奶茶" plus "(大杯)", and "奶茶(大杯)" becomes "奶茶" plus "(大杯)". A
                // separator at index 0 causes no split.
                int index = productName.indexOf("-");
                if (index > 0) {
                    productConent = productName.substring(0, index);
                    if (index + 1 < productName.length()) {
                        productExtra = String.format(Locale.CHINA, "(%s)", productName.substring(index + 1));
                    }
                } else {
                    int cIndex = productName.indexOf("(");
                    int eIndex = productName.indexOf("（");
                    if (cIndex > 0 || eIndex > 0) {
                        // When both bracket kinds appear after the first character, the half-width
                        // '(' is used even if the full-width one comes earlier.
                        index = cIndex > 0 ? cIndex : eIndex;
                        productConent = productName.substring(0, index);
                        productExtra = productName.substring(index);
                    } else {
                        productConent = productName;
                    }
                }

                // The spec line joins the extra name part with the SKU text, for example "(大杯)"
                // followed by " 红;".
                String standred = productExtra + buildSkuText(transaction);

                /*  金额 */
                double itemPrice = transaction.getProductPrice() * transaction.getProductDiscount();
                /*  数量 */
                double itemCount = transaction.getProductCount();


                PrintTemplate.PrintDetail[] details = template.details;
                // 每个商品开始打印
                for (int c = 0; c < itemCount; c++) {
                    int currentPosition = 1;

                    // Text starts at one fifth of the width and two thirds of the height. Each
                    // position-1 detail moves down by one height, and the product line by two
                    // because of its enlarged font. Details with other positions add nothing.
                    int cX = width / 5;
                    int cY = height * 2 / 3;

                    for (PrintTemplate.PrintDetail detail : details) {
                        // 需要换行
                        if (detail.position != currentPosition) {
                            currentPosition = detail.position;
                        }
                        String dataKey = detail.dataKey;
                        // 拼接标签内容
                        if (currentPosition == 1) {
                            switch (dataKey) {
                                case "shop":
                                    printer.addText(cX, cY, LabelPrinter.Font.SIMPLIFIED_CHINESE, LabelPrinter.Rotation.ROTATION_0, LabelPrinter
                                            .Multiplier.MUL_1, LabelPrinter.Multiplier.MUL_1, shopName);
                                    break;
                                case "time":
                                    printer.addText(cX, cY, LabelPrinter.Font.SIMPLIFIED_CHINESE, LabelPrinter.Rotation.ROTATION_0, LabelPrinter
                                            .Multiplier.MUL_1, LabelPrinter.Multiplier.MUL_1, timeString);
                                    break;
                                case "product":
                                    printer.addText(cX, cY, LabelPrinter.Font.SIMPLIFIED_CHINESE, LabelPrinter.Rotation.ROTATION_0, LabelPrinter
                                            .Multiplier.MUL_2, LabelPrinter.Multiplier.MUL_2, productConent);
                                    cY += height;
                                    break;
                                case "sku":
                                    printer.addText(cX, cY, LabelPrinter.Font.SIMPLIFIED_CHINESE, LabelPrinter.Rotation.ROTATION_0, LabelPrinter
                                            .Multiplier.MUL_1, LabelPrinter.Multiplier.MUL_1, standred);
                                    break;
                                case "amount":
                                    printer.addText(cX, cY, LabelPrinter.Font.SIMPLIFIED_CHINESE, LabelPrinter.Rotation.ROTATION_0, LabelPrinter
                                            .Multiplier.MUL_1, LabelPrinter.Multiplier.MUL_1, " ￥ " + MoneyFormatter.formatMoney(itemPrice));
                                    break;
                                case "sign":
                                    // labelNo runs across all items, so for counts 2 and 2 the
                                    // last label reads "[4/4]" after the plate number.
                                    String number = String.format(Locale.CHINA, " %s     [%d/%d]", signNo, labelNo, realCount);
                                    printer.addText(cX, cY, LabelPrinter.Font.SIMPLIFIED_CHINESE, LabelPrinter.Rotation.ROTATION_0, LabelPrinter
                                            .Multiplier.MUL_1, LabelPrinter.Multiplier.MUL_1, number);
                                    break;
                            }
                            cY += height;
                        }
                    }

                    // Each unit's label is printed and then cleared, so the command buffer
                    // accumulates one finished label per unit before the final beep.
                    printer.print(1, 1);
                    printer.clear();
                    // The label number advances after every printed label, not once per item.
                    labelNo++;
                }


            }


            // One beep follows all labels. The commands are encoded to Base64 and decoded again,
            // which returns the same bytes that toByteArray produced.
            printer.beep(2, 100);
            String base64 = Base64.encodeToString(PrinterEncoder.toByteArray(printer.getCommand()), Base64.DEFAULT);
            labelBytes = Base64.decode(base64, Base64.DEFAULT);
        }

        return labelBytes;
    }


    /**
     * 以现有的字符串和条件，重复拼接
     *
     * @param into   现有的StringBuilder
     * @param count  重复次数
     * @param unique 重复拼接的字符串
     */
    private static void appendRepeated(StringBuilder into, int count, String unique) {
        // A count of zero or less appends nothing, so overlong text gets no padding instead of an
        // error.
        for (int i = 0; i < count; i++) {
            into.append(unique);
        }
    }

}

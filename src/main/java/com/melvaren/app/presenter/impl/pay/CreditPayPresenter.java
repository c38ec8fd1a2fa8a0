/*
 * Drives credit payment of the manifest held by a ManifestOperateService handed in through init,
 * which must run first. init stores the service and shows the operation type, outstanding debt and
 * current contact; later local broadcasts refresh debt or contact from the same service.
 * searchContacts loads the contacts table once, lazily, and stores the contact matching phone and
 * relationship, or an empty Contacts. payCredit needs a contact with a uuid, then adds a payment
 * for the whole debt and saves the manifest on a SaveManifestTask, refusing a second save while
 * one is running.
 */
package com.melvaren.app.presenter.impl.pay;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melvaren.app.view.pay.CreditPayView;
import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.pay.ICreditPayPresenter;
import com.melvaren.app.ui.pay.SaveManifestTask;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modservice.util.CursorParser;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.lib.modservice.service.ManifestOperateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Description:赊账支付的Presenter类
 */
public class CreditPayPresenter extends BasePresenter implements ICreditPayPresenter {

    private CreditPayView mView;
    /**
     * Set only by init; onLocalReceive, setContacts and payCredit read it without a null check, so
     * init has to run before them.
     */
    private ManifestOperateService mService;

    /**
     * Filled on the first qualifying search and never reset, so contacts added later are not seen
     * by this presenter instance.
     */
    private List<Contacts> mAllContactsList;
    /**
     * Kept so payCredit can tell whether an earlier save is still running.
     */
    private SaveManifestTask mSaveManifestTask;

    public CreditPayPresenter(@NonNull CreditPayView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void onLocalReceive(Intent intent) {
        String action = intent.getAction();
        // Forwards the saved manifest as received, which is null if the extra is absent.
        if ("action.addManifestFinished".equals(action)) {
            Manifest manifest = intent.getParcelableExtra("extra.manifest");
            if (mView != null) {
                mView.onSaveManifestFinished(manifest);
            }
        } else if ("action.manifestChanged".equals(action)
                || "action.paymentChanged".equals(action)) {
            if (mView != null) {
                double debtAmount = mService.getDebtAmount();
                mView.showDebtAmount(debtAmount);
            }
        } else if ("action.counterPartyChanged".equals(action)) {
            if (mView != null) {
                Contacts contacts = mService.getContacts();
                mView.showContacts(contacts);
            }
        } else {
            // Unhandled actions go to BasePresenter.
            super.onLocalReceive(intent);
        }
    }

    @Override
    public String[] registerLocalReceivers() {
        super.registerLocalReceivers();
        return new String[]{
                "action.addManifestFinished",
                "action.manifestChanged",
                "action.counterPartyChanged",
                "action.paymentChanged"
        };
    }

    @Override
    public void onDestroyView() {
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void init(ManifestOperateService service) {
        mService = service;

        initView();
    }

    /**
     * Does nothing until both the view and the service exist; the three values shown come straight
     * from the service.
     */
    private void initView() {

        if (mView == null || mService == null) {
            return;
        }

        int operationType = mService.getOperationType();

        double debtAmount = mService.getDebtAmount();
        Contacts contacts = mService.getContacts();
        mView.showCreditInfo(operationType, debtAmount, contacts);
    }

    /**
     * Queries every row of the contacts table with no projection, filter or order. A null cursor
     * gives an empty list; otherwise the cursor is closed after parsing.
     */
    private List<Contacts> loadAllContactsList() {

        Cursor cursor = mContext.getContentResolver().query(
                ManifestNotifier.ContactsTable.getContentUri(mContext.getPackageName()),
                null, null, null, null
        );

        List<Contacts> contactsList;
        if (cursor != null) {
            contactsList = CursorParser.parseContactsList(cursor);
            cursor.close();
        } else {
            contactsList = new ArrayList<>();
        }

        return contactsList;
    }

    @Override
    public void searchContacts(String phone, String relationship) {

        // Only 11-character phone strings are searched; null, empty or other lengths fall through
        // to clearing the contact.
        if (!TextUtils.isEmpty(phone) && phone.length() == 11) {
            if (mAllContactsList == null) {
                mAllContactsList = loadAllContactsList();
            }

            if (mAllContactsList != null) {
                for (Contacts contacts : mAllContactsList) {
                    if (contacts.getPhone().equals(phone)) {
                        // The relationship test is a substring check on the Arrays.toString form
                        // of the relationships array, so it can match part of any element or the
                        // separators, and an empty string matches every contact with that phone.
                        if (Arrays.toString(contacts.getRelationships()).contains(relationship)) {
                            setContacts(contacts);
                            return;
                        }
                    }
                }
            }
        }
        // A failed search still replaces any earlier selection, writing an empty Contacts into the
        // service.
        setContacts(null);
    }


    /**
     * Swaps null for a new empty Contacts, so the service always receives an object and payCredit
     * detects "no selection" by the missing uuid.
     */
    private void setContacts(Contacts contacts) {
        if (contacts == null) {
            contacts = new Contacts();
        }
        mService.setContacts(contacts);
    }

    @Override
    public void payCredit() {
        Contacts contacts = mService.getContacts();
        // A contact without a uuid, such as the empty one left by a failed search, counts as no
        // selection.
        if (contacts == null || TextUtils.isEmpty(contacts.getUuid())) {
            if (mView != null) {
                mView.showSelectContactsTip();
            }
        } else {
            if (mSaveManifestTask != null
                    && mSaveManifestTask.getStatus() == AsyncTask.Status.RUNNING) {
                mView.showSavingTip();
            } else {
                Payment payment = new Payment();

                double debtAmount = mService.getDebtAmount();
                payment.amount = debtAmount;

                int operationType = mService.getOperationType();
                // Operation type 0 gets the first UUID and code pair; every other type gets the
                // second.
                if (operationType == 0) {
                    payment.paymentUUID = "FA6313F9-C0F3-4D3A-B55B-FCB8167C6FB8";
                    // 应付账款
                    payment.paymentCode = "2202";
                } else {
                    payment.paymentUUID = "551C25F2-8DC2-44F1-89ED-852BF7DB8A6C";
                    // 应收账款
                    payment.paymentCode = "1122";
                }

                // The payment is added before the task is created, and the task receives the same
                // service instance that now holds it.
                mService.addPayment(payment);

                mSaveManifestTask = new SaveManifestTask(mContext, mService);
                mSaveManifestTask.execute();
            }
        }
    }
}

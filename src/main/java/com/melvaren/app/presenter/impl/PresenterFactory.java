/*
 * Maps each presenter interface to one implementation class and builds presenters by reflection.
 * create looks the interface up in the static table, takes the first public constructor of the
 * implementation whose single parameter accepts the given view, and invokes it with that view. The
 * Context given to the factory is the fallback BasePresenter uses when a view is not itself a
 * Context, so the factory is built with an application-wide Context and installed through
 * PresenterBinder.setFactory. Adding a presenter means adding one table entry and giving the
 * implementation a public one-argument constructor that takes its view type.
 */
package com.melvaren.app.presenter.impl;

import android.content.Context;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.app.presenter.impl.smallshop.SmallShopDataPresenter;
import com.melvaren.app.presenter.smallshop.ISmallShopDataPresenter;
import com.melvaren.app.presenter.impl.smallshop.SmallShopManifestPresenter;
import com.melvaren.app.presenter.smallshop.ISmallShopManifestPresenter;
import com.melvaren.app.presenter.ISyncPresenter;
import com.melvaren.app.presenter.impl.sync.SyncPresenter;
import com.melvaren.app.presenter.IPhotoPresenter;
import com.melvaren.app.presenter.accountbook.IClearDataPresenter;
import com.melvaren.app.presenter.impl.accountbook.ClearDataPresenter;
import com.melvaren.app.presenter.impl.product.BeginningInventoryPresenter;
import com.melvaren.app.presenter.impl.product.PhotoPresenter;
import com.melvaren.app.presenter.impl.product.ProductListPresenter;
import com.melvaren.app.presenter.impl.product.ProductPresenter;
import com.melvaren.app.presenter.impl.sku.ProductSkuPresenter;
import com.melvaren.app.presenter.impl.takeout.DishPresenter;
import com.melvaren.app.presenter.sku.IProductSkuPresenter;
import com.melvaren.app.presenter.product.IBeginningInventoryPresenter;
import com.melvaren.app.presenter.product.IProductListPresenter;
import com.melvaren.app.presenter.product.IProductPresenter;
import com.melvaren.app.presenter.takeout.IDishPresenter;
import com.melvaren.app.presenter.impl.sku.SkuEditPresenter;
import com.melvaren.app.presenter.sku.ISkuEditPresenter;
import com.melvaren.app.presenter.impl.table.TableQueryPresenter;
import com.melvaren.app.presenter.impl.table.TableRegionPresenter;
import com.melvaren.app.presenter.impl.table.TableTypePresenter;
import com.melvaren.app.presenter.impl.table.TableUsagePresenter;
import com.melvaren.app.presenter.table.ITableQueryPresenter;
import com.melvaren.app.presenter.table.ITableRegionPresenter;
import com.melvaren.app.presenter.table.ITableTypePresenter;
import com.melvaren.app.presenter.table.ITableUsagePresenter;
import com.melvaren.app.presenter.IAppPresenter;
import com.melvaren.app.presenter.IBookInfoPresenter;
import com.melvaren.app.presenter.IInventoryPresenter;
import com.melvaren.app.presenter.impl.inventory.InventoryPresenter;
import com.melvaren.app.presenter.impl.main.AppPresenter;
import com.melvaren.app.presenter.impl.main.BookInfoPresenter;
import com.melvaren.app.presenter.impl.main.MemberConfigPresenter;
import com.melvaren.app.presenter.register.IMemberConfigPresenter;

import com.melvaren.app.presenter.IManifestDetailPresenter;
import com.melvaren.app.presenter.IManifestOpPresenter;
import com.melvaren.app.presenter.IManifestPresenter;
import com.melvaren.app.presenter.IWareHousePresenter;
import com.melvaren.app.presenter.impl.manifest.ManifestDetailPresenter;
import com.melvaren.app.presenter.impl.manifest.ManifestPresenter;
import com.melvaren.app.presenter.impl.manifest.PreInsertManifestPresenter;
import com.melvaren.app.presenter.ICopyEditManifestPresenter;
import com.melvaren.app.presenter.impl.manifest.CopyEditManifestPresenter;
import com.melvaren.app.presenter.manifest.IPreInsertManifestPresenter;
import com.melvaren.app.presenter.impl.warehouse.WareHousePresenter;
import com.melvaren.app.presenter.IServicePresenter;
import com.melvaren.app.presenter.impl.manifest.ManifestOpPresenter;
import com.melvaren.app.presenter.impl.service.ServicePresenter;
import com.melvaren.app.presenter.impl.pay.CreditPayPresenter;
import com.melvaren.app.presenter.impl.pay.MsPayPresenter;
import com.melvaren.app.presenter.impl.pay.OnlinePayWayPresenter;
import com.melvaren.app.presenter.impl.pay.PayCashPresenter;
import com.melvaren.app.presenter.pay.ICreditPayPresenter;
import com.melvaren.app.presenter.pay.IMsPayPresenter;
import com.melvaren.app.presenter.pay.IOnlinePayWayPresenter;
import com.melvaren.app.presenter.pay.IPayCashPresenter;
import com.melvaren.app.presenter.IBluetoothPrinterPresenter;
import com.melvaren.app.presenter.impl.printer.BluetoothPrinterPresenter;
import com.melvaren.app.presenter.impl.printer.PrinterListPresenter;
import com.melvaren.app.presenter.printer.IPrinterPresenter;
import com.melvaren.app.presenter.impl.smallshop.SmallShopPresenter;
import com.melvaren.app.presenter.IMainInfoPresenter;
import com.melvaren.app.presenter.impl.main.MainInfoPresenter;
import com.melvaren.app.presenter.smallshop.ISmallShopPresenter;
import com.melvaren.app.presenter.IConnectStatusPresenter;
import com.melvaren.app.presenter.impl.printer.ConnectStatusPresenter;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * 描述：创建presenter的工厂, 每个presenter接口对应一个实现
 */
public class PresenterFactory {

    /**
     * Keyed by the exact interface class that create receives; a subinterface or an implementation
     * class finds nothing. It is filled once in the static initializer and only read after that.
     */
    private static final Map<Class<? extends IPresenter>, Class<? extends IPresenter>> IMPLEMENTATIONS = new HashMap<>();

    static {
        // Each interface appears once; a second put for the same key would replace the earlier
        // implementation, because HashMap keeps one value per key.
        IMPLEMENTATIONS.put(ISyncPresenter.class, SyncPresenter.class);
        IMPLEMENTATIONS.put(IProductListPresenter.class, ProductListPresenter.class);
        IMPLEMENTATIONS.put(IProductPresenter.class, ProductPresenter.class);
        IMPLEMENTATIONS.put(IBeginningInventoryPresenter.class, BeginningInventoryPresenter.class);
        IMPLEMENTATIONS.put(IPhotoPresenter.class, PhotoPresenter.class);
        IMPLEMENTATIONS.put(IClearDataPresenter.class, ClearDataPresenter.class);
        IMPLEMENTATIONS.put(IDishPresenter.class, DishPresenter.class);
        IMPLEMENTATIONS.put(IProductSkuPresenter.class, ProductSkuPresenter.class);
        IMPLEMENTATIONS.put(ISkuEditPresenter.class, SkuEditPresenter.class);
        IMPLEMENTATIONS.put(ITableQueryPresenter.class, TableQueryPresenter.class);
        IMPLEMENTATIONS.put(ITableRegionPresenter.class, TableRegionPresenter.class);
        IMPLEMENTATIONS.put(ITableTypePresenter.class, TableTypePresenter.class);
        IMPLEMENTATIONS.put(ITableUsagePresenter.class, TableUsagePresenter.class);
        IMPLEMENTATIONS.put(IInventoryPresenter.class, InventoryPresenter.class);
        IMPLEMENTATIONS.put(IBookInfoPresenter.class, BookInfoPresenter.class);
        IMPLEMENTATIONS.put(IMemberConfigPresenter.class, MemberConfigPresenter.class);
        IMPLEMENTATIONS.put(IAppPresenter.class, AppPresenter.class);
        IMPLEMENTATIONS.put(IWareHousePresenter.class, WareHousePresenter.class);
        // Interface and implementation names do not have to match; create relies only on this
        // table.
        IMPLEMENTATIONS.put(IPrinterPresenter.class, PrinterListPresenter.class);
        IMPLEMENTATIONS.put(IBluetoothPrinterPresenter.class, BluetoothPrinterPresenter.class);
        IMPLEMENTATIONS.put(IManifestPresenter.class, ManifestPresenter.class);
        IMPLEMENTATIONS.put(IManifestDetailPresenter.class, ManifestDetailPresenter.class);
        IMPLEMENTATIONS.put(IPreInsertManifestPresenter.class, PreInsertManifestPresenter.class);
        IMPLEMENTATIONS.put(IServicePresenter.class, ServicePresenter.class);
        IMPLEMENTATIONS.put(IManifestOpPresenter.class, ManifestOpPresenter.class);
        IMPLEMENTATIONS.put(IPayCashPresenter.class, PayCashPresenter.class);
        IMPLEMENTATIONS.put(ICreditPayPresenter.class, CreditPayPresenter.class);
        IMPLEMENTATIONS.put(IMsPayPresenter.class, MsPayPresenter.class);
        IMPLEMENTATIONS.put(IOnlinePayWayPresenter.class, OnlinePayWayPresenter.class);
        IMPLEMENTATIONS.put(ISmallShopPresenter.class, SmallShopPresenter.class);
        IMPLEMENTATIONS.put(IMainInfoPresenter.class, MainInfoPresenter.class);
        IMPLEMENTATIONS.put(IConnectStatusPresenter.class, ConnectStatusPresenter.class);
        IMPLEMENTATIONS.put(ISmallShopDataPresenter.class, SmallShopDataPresenter.class);
        IMPLEMENTATIONS.put(ISmallShopManifestPresenter.class, SmallShopManifestPresenter.class);
        IMPLEMENTATIONS.put(ICopyEditManifestPresenter.class, CopyEditManifestPresenter.class);
    }

    /**
     * Returned by getContext and used by BasePresenter for any view that is not itself a Context,
     * so presenters for non-Context views all share it.
     */
    private final Context context;

    public PresenterFactory(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * 用实现类里参数能接收该页面的构造方法创建presenter; 接口没有实现时返回null
     */
    public <T extends IPresenter> T create(Class<T> type, Object view) {
        // An unregistered type returns null instead of throwing; PresenterBinder skips such nulls.
        Class<? extends IPresenter> impl = IMPLEMENTATIONS.get(type);
        if (impl == null) {
            return null;
        }
        try {
            // getConstructors returns only public constructors, so an implementation without one
            // is never built. Reflection fixes no order for them, so an implementation should not
            // have two one-argument constructors that both accept the same view.
            for (Constructor<?> constructor : impl.getConstructors()) {
                Class<?>[] params = constructor.getParameterTypes();
                // isInstance checks the view's runtime class against the parameter type, including
                // its superclasses and interfaces. A null view matches nothing, so create returns
                // null. Example: InventoryPresenter(ProductListView) is chosen for any page that
                // implements ProductListView.
                if (params.length == 1 && params[0].isInstance(view)) {
                    // type.cast throws ClassCastException if the table pairs the interface with a
                    // class that does not implement it.
                    return type.cast(constructor.newInstance(view));
                }
            }
        } catch (ReflectiveOperationException e) {
            // Covers an abstract implementation, an inaccessible constructor, and (wrapped in
            // InvocationTargetException) an exception thrown inside the presenter's constructor.
            // All of them become an unchecked IllegalStateException naming the implementation.
            throw new IllegalStateException("无法创建 " + impl.getName(), e);
        }
        // Reached when no public constructor takes exactly one parameter that accepts this view,
        // for example when a page is bound to a presenter meant for another view type.
        return null;
    }
}

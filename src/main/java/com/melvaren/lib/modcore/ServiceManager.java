/*
 * Builds one DatabaseService for the named database and passes it to every data service, so all of
 * them read and write the same database. Most getters return the instance made in the constructor.
 * getUnitService and getAccountService build a new object on every call, on the same shared
 * database service.
 */
package com.melvaren.lib.modcore;

import android.content.Context;

/**
 * 描述：一个账本的服务集合, 由会话持有
 */
public class ServiceManager {

    /**
     * This is the value returned by getCoreVersion, and it does not depend on the database.
     */
    private static final int CORE_VERSION = 1;

    private final DatabaseService databaseService;
    private final CategoryService categoryService;
    private final SyncDataOpService syncDataOpService;
    private final SyncPullStrategyService syncPullStrategyService;
    private final DiningTableService diningTableService;
    private final TableUsageService tableUsageService;
    private final ManifestService manifestService;
    private final ProductService productService;
    private final SKUService skuService;
    private final DeviceService deviceService;
    private final PermissionService permissionService;
    private final BookInfoService bookInfoService;
    private final InventoryService inventoryService;
    private final WarehouseService warehouseService;
    private final ContactsService contactsService;

    public ServiceManager(Context context, String dbName) {
        // This must come first, because every service created below receives this instance.
        databaseService = new DatabaseService(context, dbName);
        categoryService = new CategoryService(databaseService);
        syncDataOpService = new SyncDataOpService(databaseService);
        // This takes no database; it only judges piece numbers passed to it.
        syncPullStrategyService = new SyncPullStrategyService();
        diningTableService = new DiningTableService(databaseService);
        tableUsageService = new TableUsageService(databaseService);
        manifestService = new ManifestService(databaseService);
        productService = new ProductService(databaseService);
        skuService = new SKUService(databaseService);
        deviceService = new DeviceService(databaseService);
        permissionService = new PermissionService(databaseService);
        bookInfoService = new BookInfoService(databaseService);
        inventoryService = new InventoryService(databaseService);
        warehouseService = new WarehouseService(databaseService);
        contactsService = new ContactsService(databaseService);
    }

    /**
     * 数据模块的版本, 拉取和连接时带给同步服务器
     */
    public static int getCoreVersion() {
        return CORE_VERSION;
    }

    /**
     * 某个数据库版本的数据类型
     */
    public static int getDBType(int version) {
        // The mapping is the identity: database version 3 gives data type 3.
        return version;
    }

    public int getDataType() {
        // Reads the major version from the shared database service and maps it through getDBType,
        // so it equals that major version.
        return getDBType(databaseService.getMajorVersion());
    }

    public DatabaseService getDatabaseService() {
        return databaseService;
    }

    public CategoryService getCategoryService() {
        return categoryService;
    }

    public SyncDataOpService getSyncDataOpService() {
        return syncDataOpService;
    }

    public SyncPullStrategyService getSyncPullStrategyService() {
        return syncPullStrategyService;
    }

    public DiningTableService getDiningTableService() {
        return diningTableService;
    }

    public TableUsageService getTableUsageService() {
        return tableUsageService;
    }

    public ManifestService getManifestService() {
        return manifestService;
    }

    public ProductService getProductService() {
        return productService;
    }

    public SKUService getSKUService() {
        return skuService;
    }

    public DeviceService getDeviceService() {
        return deviceService;
    }

    public PermissionService getPermissionService() {
        return permissionService;
    }

    public BookInfoService getBookInfoService() {
        return bookInfoService;
    }

    public InventoryService getInventoryService() {
        return inventoryService;
    }

    public WarehouseService getWarehouseService() {
        return warehouseService;
    }

    public ContactsService getContactsService() {
        return contactsService;
    }

    public UnitService getUnitService() {
        // Returns a fresh UnitService on each call. It keeps only the shared database reference,
        // so separate instances behave alike.
        return new UnitService(databaseService);
    }

    public AccountService getAccountService() {
        // Also returns a new object on each call, built on the same database service.
        return new AccountService(databaseService);
    }
}

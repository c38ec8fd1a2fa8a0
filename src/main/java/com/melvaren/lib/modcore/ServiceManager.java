package com.melvaren.lib.modcore;

import android.content.Context;

/**
 * 描述：一个账本的服务集合, 由会话持有
 */
public class ServiceManager {

    private final DatabaseService databaseService;
    private final CategoryService categoryService;

    public ServiceManager(Context context, String dbName) {
        databaseService = new DatabaseService(context, dbName);
        categoryService = new CategoryService(databaseService);
    }

    public DatabaseService getDatabaseService() {
        return databaseService;
    }

    public CategoryService getCategoryService() {
        return categoryService;
    }
}

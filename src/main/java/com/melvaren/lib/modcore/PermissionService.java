/*
 * Keeps a book's members and roles in two SQLite tables and answers which role, and so which
 * display flags and permission string, applies to a user. createTables builds both tables and
 * seeds the three fixed roles, so it must run before any query here. Reads and writes go through
 * the DatabaseService passed in; only updateMember records its change with logChange.
 * getRoleOfUser joins the two tables by hand: it resolves the member's roleUUID first, then loads
 * that role row.
 */
package com.melvaren.lib.modcore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.Role;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：账本的成员(t_book_member)与角色(t_role). 建库时放入店主、店长、店员三个角色.
 */
public class PermissionService {

    public static final String TABLE_MEMBER = "t_book_member";
    public static final String TABLE_ROLE = "t_role";

    private final DatabaseService databaseService;

    /**
     * Package-private, so instances come only from code in this package.
     */
    PermissionService(DatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    /**
     * Runs against the database being built, so the seeded roles exist from the first open; the
     * owner and manager rows get every display flag on and the same permission string, while the
     * clerk gets all flags off.
     */
    static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE t_book_member (userId TEXT PRIMARY KEY, nickname TEXT, phone TEXT, remarks TEXT, avatarUrl TEXT, roleUUID TEXT)");
        db.execSQL("CREATE TABLE t_role (roleUUID TEXT PRIMARY KEY, roleName TEXT NOT NULL, displayInventory INTEGER NOT NULL DEFAULT 0, "
                + "displayThisMonthPurchase INTEGER NOT NULL DEFAULT 0, displayThisMonthShipment INTEGER NOT NULL DEFAULT 0, permissions TEXT)");
        insertRole(db, Role.OWNER_UUID, "店主", true, "1,2,3,4,5");
        insertRole(db, Role.MANAGER_UUID, "店长", true, "1,2,3,4,5");
        insertRole(db, Role.CLERK_UUID, "店员", false, "2");
    }

    /**
     * A single display flag drives all three display columns, so a seeded role shows either all
     * three figures or none.
     */
    private static void insertRole(SQLiteDatabase db, String uuid, String name, boolean display, String permissions) {
        ContentValues values = new ContentValues();
        values.put("roleUUID", uuid);
        values.put("roleName", name);
        values.put("displayInventory", display ? 1 : 0);
        values.put("displayThisMonthPurchase", display ? 1 : 0);
        values.put("displayThisMonthShipment", display ? 1 : 0);
        values.put("permissions", permissions);
        db.insert(TABLE_ROLE, null, values);
    }

    /**
     * Ordered by rowid, i.e. insertion order, since the table has no sort column.
     */
    public Cursor queryMembers() {
        return databaseService.getReadableDatabase().query(TABLE_MEMBER, null, null, null, null, null, "rowid");
    }

    public Cursor queryRoles() {
        return databaseService.getReadableDatabase().query(TABLE_ROLE, null, null, null, null, null, "rowid");
    }

    /**
     * 新增或按userId替换一个成员
     */
    public long saveMember(ContentValues values) {
        // CONFLICT_REPLACE on the userId primary key deletes the old row and inserts a new one, so
        // any column missing from values ends up NULL rather than keeping its old value.
        return databaseService.getWritableDatabase().insertWithOnConflict(TABLE_MEMBER, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * 修改values里userId指定的成员, 整行记入同步
     */
    public int updateMember(ContentValues values) {
        // values must carry userId; it is both the WHERE key and written back unchanged.
        String userId = values.getAsString("userId");
        SQLiteDatabase db = databaseService.getWritableDatabase();
        db.beginTransaction();
        try {
            int count = db.update(TABLE_MEMBER, values, "userId = ?", new String[]{userId});
            // The row is read back after the update so the change log gets the full current row,
            // not just the columns that were changed; when no row matched, count is 0 and nothing
            // is logged.
            try (Cursor cursor = db.query(TABLE_MEMBER, null, "userId = ?", new String[]{userId}, null, null, null)) {
                if (cursor.moveToFirst()) {
                    ContentValues row = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, row);
                    databaseService.logChange(db, TABLE_MEMBER, userId, "upsert", row);
                }
            }
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 修改values里roleUUID指定的角色(显示开关、权限码)
     */
    public int updateRole(ContentValues values) {
        String roleUUID = values.getAsString("roleUUID");
        return databaseService.getWritableDatabase().update(TABLE_ROLE, values, "roleUUID = ?", new String[]{roleUUID});
    }

    /**
     * 用户在本账本的角色; 不是成员(如离线账本的使用者)时为店主
     */
    public Role getRoleOfUser(String userId) {
        // Falls back to the owner role when userId is null, the user is not a member, or the
        // member's roleUUID is NULL.
        String roleUUID = Role.OWNER_UUID;
        if (userId != null) {
            try (Cursor cursor = databaseService.getReadableDatabase().query(TABLE_MEMBER, new String[]{"roleUUID"},
                    "userId = ?", new String[]{userId}, null, null, null)) {
                if (cursor.moveToFirst() && cursor.getString(0) != null) {
                    roleUUID = cursor.getString(0);
                }
            }
        }
        try (Cursor cursor = databaseService.getReadableDatabase().query(TABLE_ROLE, null, "roleUUID = ?",
                new String[]{roleUUID}, null, null, null)) {
            // Returns null only when the resolved roleUUID has no row in t_role.
            if (!cursor.moveToFirst()) {
                return null;
            }
            Role role = new Role();
            role.roleUUID = roleUUID;
            role.roleName = cursor.getString(cursor.getColumnIndexOrThrow("roleName"));
            role.displayInventory = cursor.getInt(cursor.getColumnIndexOrThrow("displayInventory")) != 0;
            role.displayThisMonthPurchase = cursor.getInt(cursor.getColumnIndexOrThrow("displayThisMonthPurchase")) != 0;
            role.displayThisMonthShipment = cursor.getInt(cursor.getColumnIndexOrThrow("displayThisMonthShipment")) != 0;
            role.permissions = cursor.getString(cursor.getColumnIndexOrThrow("permissions"));
            return role;
        }
    }

    /**
     * 店主与店长
     */
    public BookMember[] getAdminMembers() {
        return members("roleUUID IN (?, ?)", Role.OWNER_UUID, Role.MANAGER_UUID);
    }

    /**
     * 其余的成员(店员等)
     */
    public BookMember[] getStaffMembers() {
        // IFNULL turns a NULL roleUUID into an empty string; without it NULL NOT IN (...)
        // evaluates to NULL and members with no role would be dropped from both lists.
        return members("IFNULL(roleUUID, '') NOT IN (?, ?)", Role.OWNER_UUID, Role.MANAGER_UUID);
    }

    private BookMember[] members(String selection, String... args) {
        List<BookMember> members = new ArrayList<>();
        try (Cursor cursor = databaseService.getReadableDatabase().query(TABLE_MEMBER, new String[]{"userId", "nickname",
                "phone", "remarks", "roleUUID"}, selection, args, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                // The constructor takes the first four selected columns; roleUUID is set
                // afterwards as a field.
                BookMember member = new BookMember(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3));
                member.roleUUID = cursor.getString(4);
                members.add(member);
            }
        }
        return members.toArray(new BookMember[0]);
    }
}

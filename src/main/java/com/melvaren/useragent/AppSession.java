/*
 * Base class for a session, each tied to its own book database file named by the subclass. The
 * ServiceManager is created on first use and reused afterwards. Two independent locks guard the
 * book: a read-write lock for reads and writes, and a separate exclusive lock.
 */
package com.melvaren.useragent;

import android.content.Context;

import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.UserInfo;

import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 描述：当前会话, 离线或在线; 每个会话有自己的账本数据库
 */
public abstract class AppSession {

    protected final Context context;

    private ServiceManager serviceManager;
    /**
     * Readers share the book, while a writer excludes readers and other writers. The lock is
     * reentrant, so a thread holding the write lock may also take the read lock.
     */
    private final ReentrantReadWriteLock bookLock = new ReentrantReadWriteLock();
    /**
     * This lock is independent of bookLock: holding it does not block beginRead or beginWrite.
     */
    private final ReentrantLock lock = new ReentrantLock();

    protected AppSession(Context context) {
        this.context = context;
    }

    /**
     * 账本数据库文件名
     */
    protected abstract String getDatabaseName();

    /**
     * Synchronized so that concurrent first callers get the same ServiceManager instead of two.
     */
    public synchronized ServiceManager getServiceManager() {
        if (serviceManager == null) {
            serviceManager = new ServiceManager(context, getDatabaseName());
        }
        return serviceManager;
    }

    /**
     * 离线会话没有用户
     */
    public UserInfo getUserInfo() {
        return null;
    }

    /**
     * 读写账本的锁, beginXxx与endXxx成对调用
     */
    public void beginRead() {
        bookLock.readLock().lock();
    }

    public void endRead() {
        bookLock.readLock().unlock();
    }

    public void beginWrite() {
        bookLock.writeLock().lock();
    }

    public void endWrite() {
        bookLock.writeLock().unlock();
    }

    /**
     * 独占账本, 与unlock成对调用
     */
    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }
}

/*
 * Singleton registry mapping string keys to DataBundle objects. getInstance checks for an
 * instance, then checks again under the class lock, so threads racing on first use build only one.
 * put creates the map on its first call; get and getBackup return null for an unknown key or while
 * their map does not exist yet.
 */
package com.kongzue.baseframework.util;

import java.util.HashMap;
import java.util.Map;

public class BundleRegistry {
    private static BundleRegistry instance;
    private Map<String, DataBundle> bundles;
    private Map<String, DataBundle> backupBundles;

    private BundleRegistry() {
    }

    public static BundleRegistry getInstance() {
        if (instance == null) {
            synchronized (BundleRegistry.class) {
                if (instance == null) {
                    instance = new BundleRegistry();
                }
            }
        }
        return instance;
    }

    public DataBundle get(String key) {
        return bundles == null ? null : bundles.get(key);
    }

    public void put(String key, DataBundle data) {
        if (bundles == null) {
            bundles = new HashMap<>();
        }
        bundles.put(key, data);
    }

    public DataBundle getBackup(String key) {
        return backupBundles == null ? null : backupBundles.get(key);
    }
}

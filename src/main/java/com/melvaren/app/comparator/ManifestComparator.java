/*
 * Orders manifests by date, newest first.
 */
package com.melvaren.app.comparator;

import com.melvaren.lib.modcore.model.Manifest;

import java.util.Comparator;

/**
 * 描述：单据按日期排序, 新的在前
 */
public class ManifestComparator implements Comparator<Manifest> {

    @Override
    public int compare(Manifest m1, Manifest m2) {
        // The arguments are swapped for descending order; Long.compare avoids the overflow that
        // subtraction could cause.
        return Long.compare(m2.getDateInSecond(), m1.getDateInSecond());
    }
}

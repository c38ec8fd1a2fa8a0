/*
 * Maps each SKU type uuid to its SKU values, keeping the order in which types were first added.
 */
package com.melvaren.app.bean;

import com.melvaren.lib.modcore.model.SKUValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 描述：按规格类型uuid分组的规格属性
 */
public class SkuBean extends LinkedHashMap<String, List<SKUValue>> {

    /**
     * null或没有任何属性
     */
    public static boolean isEmpty(SkuBean skuBean) {
        if (skuBean == null) {
            return true;
        }
        // An instance whose every list is empty also counts as empty.
        for (List<SKUValue> values : skuBean.values()) {
            if (!values.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public static SkuBean newSkuBean(List<SKUValue> values) {
        SkuBean skuBean = new SkuBean();
        for (SKUValue value : values) {
            // Groups by type uuid, e.g. values A1 (type A), B1 (type B), A2 (type A) give {A: [A1,
            // A2], B: [B1]}.
            List<SKUValue> typeValues = skuBean.get(value.getSkuTypeUUID());
            if (typeValues == null) {
                typeValues = new ArrayList<>();
                skuBean.put(value.getSkuTypeUUID(), typeValues);
            }
            typeValues.add(value);
        }
        return skuBean;
    }

    /**
     * 含有target的至少一个组合: target选了属性的每个类型, 这里都有其中一个属性
     */
    public boolean containAtLeastOneCombo(SkuBean target) {
        // An empty or null target never matches.
        if (isEmpty(target)) {
            return false;
        }
        for (String typeUuid : target.keySet()) {
            List<SKUValue> wanted = target.get(typeUuid);
            // A type with no values in the target places no condition.
            if (wanted.isEmpty()) {
                continue;
            }
            List<SKUValue> own = get(typeUuid);
            // E.g. this {A: [A1, A2], B: [B1]} holds target {A: [A2], B: []}, but not {C: [C1]},
            // since it has no type C.
            if (own == null || !containsAny(own, wanted)) {
                return false;
            }
        }
        return true;
    }

    private static boolean containsAny(List<SKUValue> own, List<SKUValue> wanted) {
        for (SKUValue value : own) {
            for (SKUValue want : wanted) {
                // Values are matched by value uuid, not by object identity.
                if (value.getSkuValueUUID().equals(want.getSkuValueUUID())) {
                    return true;
                }
            }
        }
        return false;
    }
}

/*
 * Sheet kind with a single constant, SALE, ordinal 0.
 */
package com.taltetro.cloud.pos.enumEntity;

/**
 * 单据种类（查商品时传入）。
 */
public enum EnumSheetType {
    SALE
}

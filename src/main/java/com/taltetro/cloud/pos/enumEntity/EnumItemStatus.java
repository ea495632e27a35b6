/*
 * Item status with a single constant, NORMAL, ordinal 0.
 */
package com.taltetro.cloud.pos.enumEntity;

/**
 * 商品状态。
 */
public enum EnumItemStatus {
    NORMAL
}

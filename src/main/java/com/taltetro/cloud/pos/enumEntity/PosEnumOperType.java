package com.taltetro.cloud.pos.enumEntity;

/**
 * 发给主收银的单据操作，按序号传（OperType），顺序要和主收银一致。
 */
public enum PosEnumOperType {
    ADD,    // 0 新增
    UPDATE, // 1 修改
    DELETE  // 2 删除
}

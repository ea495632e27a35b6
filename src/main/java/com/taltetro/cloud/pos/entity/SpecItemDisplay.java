package com.taltetro.cloud.pos.entity;

public class SpecItemDisplay {

    public long id;

    public long TenantId;//租戶Id

    public long BranchId;//分店Id

    public long itemId;//商品Id

    public long specId;//口味id

    public String specName;//口味名稱

    /**
     * The flavor price is kept as a string.
     */
    public String specPrice;//口味加價


}

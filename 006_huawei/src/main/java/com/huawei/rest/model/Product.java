/*
 * Bean for cluster product details whose Java field names differ from their JSON keys. fastjson's
 * @JSONField maps product to product_model, name to cluster_name, patch to patch_version and
 * oemProduct to oem_product_model during serialization and parsing. The setters and getters copy
 * values directly.
 */
package com.huawei.rest.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 功能描述：用于指定集群相关情况，包括cluster_name，product_model，version，patch_version，oem_product_model的对应
 */
public class Product {
    /**
     * The JSON key comes from the annotation, not from the field name, so renaming a field changes
     * only its Java accessors; keep the name attribute matching the wire format.
     */
    @JSONField(name = "product_model")
    private String product;

    @JSONField(name = "cluster_name")
    private String name;

    @JSONField(name = "version")
    private String version;

    @JSONField(name = "patch_version")
    private String patch;

    @JSONField(name = "oem_product_model")
    private String oemProduct;

    public void setProduct(String product) {
        this.product = product;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setPatch(String patch) {
        this.patch = patch;
    }

    public void setOemProduct(String oemProduct) {
        this.oemProduct = oemProduct;
    }

    public String getProduct() {
        return product;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getPatch() {
        return patch;
    }

    public String getOemProduct() {
        return oemProduct;
    }
}

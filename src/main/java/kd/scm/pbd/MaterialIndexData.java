/*
 * Holds one material's pricing data: the material, its original unit and currency, the platform
 * currency, a flag saying whether conversion is needed, price lists in original and platform
 * terms, and a price type and validity period kept as plain strings. It has no logic of its own:
 * callers fill it through the setters and read it back through the getters. No field is checked or
 * defaulted, so unset references stay null and the flag stays false.
 */
package kd.scm.pbd;

import java.math.BigDecimal;
import java.util.List;

public class MaterialIndexData {

    //物料Id
    private Long materialId;

    //原币单位
    private Long originalUnitId;

    //原币币种
    private Long originalCurrencyId;

    //平台币种
    private Long baseCurrencyId;

    //是否需要转换
    private boolean isNeedConvert;

    //原币单位价格
    private List<BigDecimal> price;

    //平台单位价格
    private List<BigDecimal> basePrice;

    //价格类型
    private String priceType;

    //价格有效期
    private String priceDate;

    public String getPriceDate() {
        return priceDate;
    }

    public void setPriceDate(String priceDate) {
        this.priceDate = priceDate;
    }

    public String getPriceType() {
        return priceType;
    }

    public void setPriceType(String priceType) {
        this.priceType = priceType;
    }


    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getOriginalUnitId() {
        return originalUnitId;
    }

    public void setOriginalUnitId(Long originalUnitId) {
        this.originalUnitId = originalUnitId;
    }

    public Long getOriginalCurrencyId() {
        return originalCurrencyId;
    }

    public void setOriginalCurrencyId(Long originalCurrencyId) {
        this.originalCurrencyId = originalCurrencyId;
    }

    public Long getBaseCurrencyId() {
        return baseCurrencyId;
    }

    public void setBaseCurrencyId(Long baseCurrencyId) {
        this.baseCurrencyId = baseCurrencyId;
    }

    /**
     * The flag is exposed as the bean property needConvert, so the getter is isNeedConvert and the
     * setter is setNeedConvert.
     */
    public boolean isNeedConvert() {
        return isNeedConvert;
    }

    public void setNeedConvert(boolean needConvert) {
        isNeedConvert = needConvert;
    }

    public List<BigDecimal> getPrice() {
        return price;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list are seen through
     * getPrice; setBasePrice works the same way.
     */
    public void setPrice(List<BigDecimal> price) {
        this.price = price;
    }

    public List<BigDecimal> getBasePrice() {
        return basePrice;
    }

    public void setBasePrice(List<BigDecimal> basePrice) {
        this.basePrice = basePrice;
    }
}

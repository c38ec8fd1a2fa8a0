/*
 * Shop details collected when opening a shop: a name, hours, a region path from province down to
 * street, an address, a contact and a mode. SmallShopApi.openSmallShop turns the bean into JSON
 * for the request. The Parcelable methods also go through fastjson, writing and reading the entire
 * object as one JSON string. Because of that there is no Parcel-reading constructor, and any new
 * public field is carried automatically.
 */
package com.melvaren.useragent.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;

/**
 * 描述：开通小麦铺时填写的店铺信息; 字段名即上传的键
 */
public class OpenSmallShopParamBean implements Parcelable {

    public String shopName;
    public String startTime;
    public String endTime;
    public String provinceId;
    public String provinceName;
    public String cityId;
    public String cityName;
    public String districtId;
    public String districtName;
    public String streetId;
    public String streetName;
    public String detailAddress;
    public String managerName;
    public String phone;
    /**
     * The only non-String field; fastjson sends it as a JSON number.
     */
    public int shopMode;

    /**
     * fastjson needs this no-argument constructor to rebuild the bean in CREATOR.createFromParcel.
     */
    public OpenSmallShopParamBean() {
    }

    public OpenSmallShopParamBean(String shopName, String startTime, String endTime, String provinceId,
                                  String provinceName, String cityId, String cityName, String districtId,
                                  String districtName, String streetId, String streetName, String detailAddress,
                                  String managerName, String phone, int shopMode) {
        this.shopName = shopName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.provinceId = provinceId;
        this.provinceName = provinceName;
        this.cityId = cityId;
        this.cityName = cityName;
        this.districtId = districtId;
        this.districtName = districtName;
        this.streetId = streetId;
        this.streetName = streetName;
        this.detailAddress = detailAddress;
        this.managerName = managerName;
        this.phone = phone;
        this.shopMode = shopMode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes one string instead of field-by-field values, so field order never has to match
        // between writing and reading.
        dest.writeString(JSON.toJSONString(this));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OpenSmallShopParamBean> CREATOR = new Creator<OpenSmallShopParamBean>() {
        @Override
        public OpenSmallShopParamBean createFromParcel(Parcel in) {
            // Reverses writeToParcel by parsing the single string back into a new instance through
            // the no-argument constructor.
            return JSON.parseObject(in.readString(), OpenSmallShopParamBean.class);
        }

        @Override
        public OpenSmallShopParamBean[] newArray(int size) {
            return new OpenSmallShopParamBean[size];
        }
    };
}

/*
 * Describes a product entry and parses a JSON response into a list of them. analytics reads the
 * "Data" array and builds a new CommonDevice for each element, copying eight string fields from
 * it. The fields are public, so they can be read and written directly as well as through the
 * getters and setters. The constructor is private, so outside this class getInstance is the only
 * way to get an object, while parsed entries are fresh objects and not the shared one.
 */
package com.zennevex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonDevice {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static CommonDevice instance = new CommonDevice();

    public String ApSsid;

    public String CommType;

    public String ProductDesc;

    public String ProductId;

    public String ProductName;

    public String Remark;

    public String SsdpModel;

    public String Url;

    private CommonDevice() {
    }

    public static CommonDevice getInstance() {
        return instance;
    }

    /**
     * Returns a new list on every call, never null; it is empty for null or empty input, for text
     * that is not a JSON object, and when "Data" is missing or is not an array.
     */
    public List<CommonDevice> analytics(String files) {
        List<CommonDevice> plist = new ArrayList<>();
        if (files == null || files.equals("")) {
            return plist;
        }
        try {
            plist.clear();
            JSONObject temp = new JSONObject(files);
            JSONArray tempArray = temp.optJSONArray("Data");
            if (tempArray == null) {
                return plist;
            }
            CommonDevice dev;
            for (int i = 0; i < tempArray.length(); i++) {
                dev = new CommonDevice();
                // optString yields "" for a missing key and the text form of other values, so
                // {"Data":[{"ProductId":7}]} gives one device with ProductId "7" and the other
                // seven fields "".
                dev.ProductId = tempArray.optJSONObject(i).optString("ProductId");
                dev.ProductName = tempArray.optJSONObject(i).optString("ProductName");
                dev.Url = tempArray.optJSONObject(i).optString("Url");
                dev.CommType = tempArray.optJSONObject(i).optString("CommType");
                dev.ProductDesc = tempArray.optJSONObject(i).optString("ProductDesc");
                dev.Remark = tempArray.optJSONObject(i).optString("Remark");
                dev.ApSsid = tempArray.optJSONObject(i).optString("ApSsid");
                dev.SsdpModel = tempArray.optJSONObject(i).optString("SsdpModel");
                plist.add(dev);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return plist;
    }

    public String getProductId() {
        return this.ProductId;
    }

    public String getProductName() {
        return this.ProductName;
    }

    public String getUrl() {
        return this.Url;
    }

    public String getCommType() {
        return this.CommType;
    }

    public String getProductDesc() {
        return this.ProductDesc;
    }

    public String getRemark() {
        return this.Remark;
    }

    public String getApSsid() {
        return this.ApSsid;
    }

    public String getSsdpModel() {
        return this.SsdpModel;
    }

    /**
     * Setters store the value as given, null included, whereas analytics fills each field from
     * optString.
     */
    public void setProductId(String productId) {
        this.ProductId = productId;
    }

    public void setProductName(String productName) {
        this.ProductName = productName;
    }

    public void setUrl(String url) {
        this.Url = url;
    }

    public void setCommType(String commType) {
        this.CommType = commType;
    }

    public void setProductDesc(String productDesc) {
        this.ProductDesc = productDesc;
    }

    public void setRemark(String remark) {
        this.Remark = remark;
    }

    public void setApSsid(String apssid) {
        this.ApSsid = apssid;
    }

    /**
     * Although the parameter is named url, the value goes into SsdpModel, not Url.
     */
    public void setSsdpModel(String url) {
        this.SsdpModel = url;
    }
}

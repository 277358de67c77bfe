/*
 * Holds the raw JSON answer of a face register or search call, unparsed.
 */
package com.baidu.aip.fl.model;

public class RegResult {
    private final String jsonRes;

    public RegResult(String jsonRes) {
        this.jsonRes = jsonRes;
    }

    public String getJsonRes() {
        return jsonRes;
    }
}

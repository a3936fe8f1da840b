/*
 * Base for API replies; success means code 0, which is also the value when the key is absent.
 */
package ru.zenrenix.taxophone.provider.driver.model;

import com.google.gson.annotations.SerializedName;

public class BaseResponse {
    @SerializedName("code")
    protected int code;

    public boolean isSuccess() {
        return this.code == 0;
    }
}

/*
 * A Gson-mapped API status reply whose isSuccess treats only code zero as success.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.api;

import com.google.gson.annotations.SerializedName;

public class StatusResponse {

    /**
     * 0 = ОК
     */
    @SerializedName("code")
    public int code;

    public boolean isSuccess() {
        return code == 0;
    }

}

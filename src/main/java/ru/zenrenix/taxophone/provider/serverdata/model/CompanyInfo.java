package ru.zenrenix.taxophone.provider.serverdata.model;

import com.google.gson.annotations.SerializedName;

public class CompanyInfo {

    @SerializedName("name")
    String name;

    @SerializedName("phones")
    String phones;

    @SerializedName("email")
    String email;

    @SerializedName("site")
    String site;

    @SerializedName("description")
    String description;

    @SerializedName("logo_url")
    String logoUrl;

    public String getName() {
        return name;
    }

    public String getPhones() {
        return phones;
    }

    public String getEmail() {
        return email;
    }

    public String getSite() {
        return site;
    }

    public String getDescription() {
        return description;
    }

    public String getLogoUrl() {
        return logoUrl;
    }
}

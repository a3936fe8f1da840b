/*
 * Customization bundle mapped by Gson: the companies come from the "tm_keys" JSON array, options
 * hold the analytics settings, and the title is exposed as its label through Labeled.
 */
package ru.zenrenix.taxophone.provider.account.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import ru.zenrenix.taxophone.util.Labeled;

public class Customization implements Labeled {

    @SerializedName("tm_keys")
    private ArrayList<Company> companies;

    @SerializedName("options")
    private Options options;

    @SerializedName("title")
    private String title;

    public ArrayList<Company> getCompanies() {
        return companies;
    }

    public Options getOptions() {
        return options;
    }

    @Override
    public String getLabel() {
        return title;
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing Customization; isEnabled
     * reports the use_yandex_metrika flag and getKey returns its API key.
     */
    public class Options {
        @SerializedName("use_yandex_metrika")
        private boolean metrikaEnabled;

        @SerializedName("yandex_metrika_api_key")
        private String metrikaApiKey;

        public boolean isEnabled() {
            return metrikaEnabled;
        }

        public String getKey() {
            return metrikaApiKey;
        }
    }
}

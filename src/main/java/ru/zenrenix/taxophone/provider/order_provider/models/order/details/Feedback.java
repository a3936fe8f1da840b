/*
 * Pairs an integer rating with a text note. Both are fixed in the constructor and read through
 * getters. It implements Serializable, so it can be passed through Java serialization as well as
 * Gson.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order.details;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("unused")
public class Feedback implements Serializable {

    @SerializedName("rating")
    private int rating;

    @SerializedName("text")
    private String text;

    public Feedback(int rating, String text) {
        this.rating = rating;
        this.text = text;
    }

    public int getRating() {
        return rating;
    }

    public String getText() {
        return text;
    }

}

package ru.zenrenix.taxophone.provider.suggest.model;

import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.zenrenix.taxophone.provider.suggest.SuggestJsonParser;

public class RecentAddress implements Comparable {
    private String value;
    private int count;
    private Date lastDate;
    private String entrance;
    private String apartment;
    private String comment;
    private SuggestItem suggestItem;

    public RecentAddress(JsonObject jsonObject) {
        value = SuggestJsonParser.optString("value", jsonObject);
        count = jsonObject.get("count")
                .getAsInt();
        entrance = SuggestJsonParser.optString("entrance", jsonObject);
        apartment = SuggestJsonParser.optString("apartment", jsonObject);
        comment = SuggestJsonParser.optString("comment", jsonObject);
        JsonObject suggestJsonObject = jsonObject.getAsJsonObject("suggest_item");
        suggestItem = new SuggestItem(suggestJsonObject);
        try {
            lastDate = new SimpleDateFormat("dd.MM.yyyy").parse(jsonObject.get("last_date")
                    .getAsString());
        } catch (ParseException e) {
            lastDate = new Date();
            e.printStackTrace();
        }
    }

    // Use count divided by the milliseconds elapsed since the last use
    private double computeWeight() {
        if (lastDate == null) {
            return 0.0;
        }
        double delta = new Date().getTime() - lastDate.getTime();
        return count / delta;
    }

    public String getValue() {
        return value;
    }

    public int getCount() {
        return count;
    }

    public Date getLastDate() {
        return lastDate;
    }

    public int compareByWeight(RecentAddress otherAddress) {
        return -Double.valueOf(computeWeight())
                .compareTo(Double.valueOf(otherAddress.computeWeight()));
    }

    public String getEntrance() {
        return entrance;
    }

    public double getLatitude() {
        return suggestItem != null ? suggestItem.getLocation()
                .getLatitude() : 0.0;
    }

    public double getLongitude() {
        return suggestItem != null ? suggestItem.getLocation()
                .getLongitude() : 0.0;
    }

    public String getKind() {
        return suggestItem != null && suggestItem.isFromMap() ? "map" : "search";
    }

    @Override
    public int compareTo(Object o) {
        RecentAddress address = (RecentAddress) o;
        return compareByWeight(address);
    }

    public String getTitle() {
        if (suggestItem != null)
            return suggestItem.getDisplayName();

        return "";
    }
}

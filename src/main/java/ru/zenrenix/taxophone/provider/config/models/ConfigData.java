/*
 * Wraps a config timestamp and its raw JSON data object, and reads typed values from it by key.
 * Each getter catches the exceptions raised by a missing key, by null data, or by parse and
 * number-format errors, and returns a default instead: null, 0, false, or an empty or partial
 * list. WorkStatus maps the numeric "work_status" value onto named states.
 */
package ru.zenrenix.taxophone.provider.config.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.validation.StatusHolder;

public class ConfigData extends StatusHolder {
    private long timestamp;
    private JsonObject data;

    public ConfigData(long timestamp, JsonObject data) {
        this.timestamp = timestamp;
        this.data = data;
    }

    public String getString(String key) {
        // A missing key makes get return null, so the NullPointerException path covers both absent
        // keys and null data.
        try {
            return data.get(key).getAsString();
        } catch (NullPointerException | JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    public int getInt(String key) {
        // A string value such as "abc" fails number parsing with a NumberFormatException and
        // yields 0.
        try {
            return data.get(key).getAsInt();
        } catch (NullPointerException | JsonParseException | IllegalStateException | NumberFormatException e) {
            return 0;
        }
    }

    public double getDouble(String key) {
        try {
            return data.get(key).getAsDouble();
        } catch (NullPointerException | JsonParseException | IllegalStateException | NumberFormatException e) {
            return 0;
        }
    }

    public long getLong(String key) {
        try {
            return data.get(key).getAsLong();
        } catch (NullPointerException | JsonParseException | IllegalStateException | NumberFormatException e) {
            return 0;
        }
    }

    public boolean getBoolean(String key) {
        try {
            return data.get(key).getAsBoolean();
        } catch (NullPointerException | JsonParseException | IllegalStateException e) {
            return false;
        }
    }

    public JsonObject getData() {
        return data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ArrayList<String> getSourceList(String key) {
        ArrayList<String> sources = new ArrayList<String>();
        // Each element must be an object with a "src" string. The first bad element ends the loop
        // but keeps the earlier entries, so [{"src":"a"}, 5] gives ["a"].
        try {
            JsonArray array = data.get(key).getAsJsonArray();
            for (JsonElement i : array) {
                sources.add(i.getAsJsonObject().get("src").getAsString());
            }
        } catch (NullPointerException | JsonParseException | IllegalStateException e) {
        }
        return sources;
    }

    public ArrayList<String> getStringList(String key) {
        ArrayList<String> sources = new ArrayList<String>();
        try {
            JsonArray array = data.get(key).getAsJsonArray();
            for (JsonElement i : array) {
                sources.add(i.getAsString());
            }
        } catch (NullPointerException | JsonParseException | IllegalStateException e) {
        }
        return sources;
    }

    public WorkStatus getWorkStatus() {
        // A missing or unreadable "work_status" reads as 0 and so maps to Ok.
        return WorkStatus.fromCode(getInt("work_status"));
    }

    public enum WorkStatus {
        Unknown(-1),
        Ok(0),
        TemorarilyUnavailable(1),
        ServiceClosed(2),
        ServiceClosedForNonpayment(3),
        ServiceAbandonedApplication(4),
        Count(5);

        private final int code;
        WorkStatus(int code)
        {
            this.code = code;
        }

        // Codes without a matching status fall back to Ok
        public static WorkStatus fromCode(int code) {
            // Scans the constants in declaration order, so -1 gives Unknown and 5 gives Count.
            for (WorkStatus status : values())
                if (status.code == code) return status;
            return Ok;
        }

    }
}

/*
 * Holds an order address as text plus coordinates, serialized by Gson, and turns it into short
 * display strings. The constructor builds the text from an AddressBeforeCreating label in this
 * order: street, then an optional building in slashes, then the house, then an entrance suffix
 * whose ", " separators are stored as " *" markers. getText restores those markers to commas.
 * getDisplayText cuts the text at the first marker, removes a city name matched through
 * findKnownPlace and isSameName, and can reattach the entrance for departures.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.address;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.account.model.GeoObject;

public class OrderAddress extends AddressBase implements Serializable {

    @SerializedName("address")
    private String address;
    @SerializedName("lon")
    private double longitude;
    @SerializedName("lat")
    private double latitude;

    /**
     * Starts with empty text so the string methods below can read address directly; getDisplayText
     * then returns the empty-address string.
     */
    public OrderAddress() {
        address = "";
    }

    /**
     * The coordinates are copied as given, while the text comes from buildAddress; an empty label
     * gives empty text but keeps the coordinates.
     */
    public OrderAddress(AddressBeforeCreating address) {
        this.address = buildAddress(address);
        longitude = address.getLongitude();
        latitude = address.getLatitude();
    }

    // The stored address keeps its separators as " *" markers
    private String replaceCommaSeparators(String address) {
        return address.replace(", ", " *");
    }

    private String buildAddress(AddressBeforeCreating address) {
        if (address == null || TextUtils.isEmpty(address.getLabel()))
            return "";

        // Group 1 is greedy, so the split falls at the last whitespace that is followed by a
        // digit: "Lenina street, 12a" gives street "Lenina street, " and house "12a".
        final Pattern btwPattern = Pattern.compile("^(.*)(?<=\\s)(\\d+.*)$");
        final Matcher btw = btwPattern.matcher(address.getLabel());

        final StringBuilder builder = new StringBuilder();

        if (btw.find() && btw.group(1) != null && btw.group(2) != null) {
            // Commas are removed from the street, so "Lenina street, " becomes "Lenina street".
            // The house comes after the building, e.g. "Lenina street /2/, 12a" for building "2".
            final String streetName = btw.group(1)
                                         .replaceAll(",", "")
                                         .trim();

            final String houseName = btw.group(2).trim();

            builder.append(streetName)
                   .append(formatBuilding(address));

            if (!TextUtils.isEmpty(houseName))
                builder.append(", ")
                       .append(houseName);
        } else {
            if (TextUtils.isEmpty(address.getLabel()))
                return "";

            // With no whitespace-digit split, such as a label without a house number, the whole
            // trimmed label is kept and the building follows it.
            builder.append(address.getLabel().trim());

            final String building = formatBuilding(address);

            builder.append(building);
        }

        // The entrance is appended last, and only commas inside the entrance text become " *"
        // markers; the street and house keep real commas.
        builder.append(formatEntrance(address));

        return builder.toString();
    }

    public enum Direction {
        DEPARTURE,
        ARRIVAL
    }

    /**
     * Runs two checks. If the trimmed lengths match, the strings are compared ignoring case after
     * removing whitespace and . , / -, so "New-York" matches "new york". Otherwise the text, with
     * , ( ) / removed, is split on whitespace and any token equal to etalon counts, e.g. "Lenina
     * 5, Springfield" matches "Springfield"; a multi-word etalon can only match through the first
     * check.
     */
    public static boolean isSameName(String text, String etalon) {
        if (text != null && etalon != null && text.trim().length() == etalon.trim().length()) {
            final String strippedText = text.replaceAll("[\\s.,/-]", "");
            final String strippedEtalon = etalon.replaceAll("[\\s.,/-]", "");

            if (!strippedText.equals("") && !strippedEtalon.equals("") && strippedText.equalsIgnoreCase(strippedEtalon))
                return true;
        }

        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(etalon))
            return false;

        if (text != null) {
            text = text.replaceAll("[,()/]", "");

            final StringTokenizer tokensForStreet = new StringTokenizer(text);

            while (tokensForStreet.hasMoreElements()) {
                final String elem = tokensForStreet.nextToken().trim();

                if (elem.equalsIgnoreCase(etalon))
                    return true;
            }
        }

        return false;
    }

    /**
     * Turns " *" back into ", ", collapses runs of whitespace to one space and trims the ends.
     */
    private String restoreCommas(String address) {
        return address.replace(" *", ", ").replaceAll("\\s{2,}", " ").trim();
    }

    private String formatBuilding(AddressBeforeCreating address) {
        // Wraps the building in slashes, e.g. " /2/"; getDisplayText later removes such a /.../
        // part.
        return !TextUtils.isEmpty(address.getBuilding()) ? " /" + address.getBuilding() + "/" : "";
    }

    private String cleanText(String text) {
        if (TextUtils.isEmpty(text))
            return "";

        // Keeps only ASCII letters and digits (\p{Alnum} without the Unicode flag), whitespace and
        // . , / -, which also drops the "*" of an entrance. It then collapses spaces and removes
        // spaces before commas, before dots and around hyphens.
        return text.replaceAll("[^\\p{Alnum}\\s.,/-]", "")
                   .replaceAll("\\s{2,}", " ")
                   .replaceAll("\\s+,", ",")
                   .replaceAll("\\s+\\.", ".")
                   .replaceAll("\\s+-\\s+", "-");
    }

    private String formatEntrance(AddressBeforeCreating address) {
        // The entrance wording comes from the entrance_abbreviation string resource, and any
        // commas in it become markers.
        return !TextUtils.isEmpty(address.getEntrance()) ? replaceCommaSeparators(TaxophoneApplication
                .getInstance()
                .getString(
                        R.string.entrance_abbreviation,
                        address.getEntrance())) : "";
    }

    private static boolean hasBracketedPart(String address) {
        // Matches when a non-empty run without "(" is followed by a non-nested parenthesised part
        // and at least one more character, e.g. "Lenina 5 (gate), Springfield".
        final Pattern brackedDateRegexp = Pattern.compile("[^(]+\\([^()]+?\\).+", Pattern.CASE_INSENSITIVE);

        return brackedDateRegexp.matcher(address).matches();
    }

    private static boolean hasSlashedPart(String address) {
        // Needs text before the first slash and then a second slash, e.g. "Lenina street /2/,
        // 12a".
        final Pattern slashedPartRegexp = Pattern.compile("^[^/]+/[^/]+?/.*", Pattern.CASE_INSENSITIVE);

        return slashedPartRegexp.matcher(address).matches();
    }

    private String stripTrailingComma(String address) {
        // Empty or one-character input gives "". Otherwise, if the trimmed text ends with a comma,
        // the last character is dropped and the rest trimmed.
        if (TextUtils.isEmpty(address) || address.length() == 1)
            return "";

        return address.trim().endsWith(",") ? address.substring(0, address.length() - 1).trim() : address;
    }

    // Text before the first " *" marker
    private String getMainPart() {
        // Stops one character before the "*", which leaves out the space of the " *" marker.
        final int starIndex = address.indexOf("*");

        return starIndex == -1 ? getText() : getText().substring(0, starIndex - 1);
    }

    public String getDisplayText(Direction direction, String separator) {
        // Removes a trailing " * (...)" group, the same kind of suffix cleanAddress strips, before
        // the entrance is looked for.
        final String addressUpdated = address.replaceAll("(\\s?\\*\\s\\([^)]+\\))$", "");

        String entrance = null;

        if (!TextUtils.isEmpty(addressUpdated) && direction == Direction.DEPARTURE && addressUpdated.contains("*")) {
            // For departures the entrance is everything from the first "*" on, marker included;
            // cleanText later drops the "*".
            final int starIndex = addressUpdated.indexOf("*");

            if (starIndex != -1)
                entrance = addressUpdated.substring(starIndex).trim();
        }

        final String mainPart = getMainPart();

        if (TextUtils.isEmpty(mainPart))
            return TaxophoneApplication.getInstance().getString(R.string.orders_activity_empty_address);

        String addressPart = "";

        // Without a matched city the main part is returned unchanged; with a match, the city is
        // cut away in one of the branches below.
        final String knownPlace = findKnownPlace();

        if (!TextUtils.isEmpty(knownPlace)) {
            // A parenthesised part or a /.../ building part is removed; "Lenina street /2/, 12a"
            // becomes "Lenina street  12a", which cleanText collapses to one space.
            if (hasBracketedPart(mainPart)) {
                addressPart = mainPart.replaceAll("\\([^()]+\\)", "").trim();
            } else if (hasSlashedPart(mainPart)) {
                addressPart = mainPart.replaceAll("/[^/]+/,?", "").trim();
            } else {
                if (mainPart.contains(knownPlace)) {
                    final int idx = mainPart.indexOf(knownPlace);

                    // If the city is not at the start, the text before it is kept: "Lenina 5,
                    // Springfield" gives "Lenina 5,", and stripTrailingComma then drops the comma.
                    // If the city comes first, two or more commas keep the text between the first
                    // and last comma, and one comma keeps what follows it. With no comma,
                    // addressPart stays empty.
                    if (idx != 0)
                        addressPart = mainPart.substring(0, idx).trim();
                    else if (mainPart.lastIndexOf(",") != mainPart.indexOf(","))
                        addressPart = mainPart.substring(mainPart.indexOf(",") + 1, mainPart.lastIndexOf(",")).trim();
                    else if (mainPart.indexOf(",") != -1)
                        addressPart = mainPart.substring(mainPart.indexOf(",") + 1).trim();
                }
            }

            // The entrance is joined with the caller's separator only when one was found; the
            // result is then stripped of a trailing comma and cleaned.
            return cleanText(stripTrailingComma(TextUtils.isEmpty(entrance) ? addressPart : addressPart + separator + entrance));
        }

        return mainPart;
    }

    @Override
    public void setLatitude(double lat) {
        latitude = lat;
    }

    @Override
    public boolean isValid() {
        // Zero on both axes means no location, while a point with only one zero coordinate still
        // counts as valid.
        return latitude != 0 || longitude != 0;
    }

    @Override
    public String getBuilding() {
        // Always null, because the building is kept inside the address text.
        return null;
    }

    @Override
    public void setLongitude(double lon) {
        longitude = lon;
    }

    public String getText() {
        return restoreCommas(address);
    }

    String getEntranceText() {
        // Returns the text after the first " *" marker, without the marker, or empty when there is
        // no marker.
        return address.contains(" *") ? address.substring(address.indexOf(" *") + 2) : "";
    }

    public String findKnownPlace() {
        final String text = getText();

        if (TextUtils.isEmpty(text))
            return "";

        // Returns the first city that isSameName accepts, so list order decides between several
        // matches; returns "" when none match.
        for (GeoObject obj : VirtualServicesManager.getInstance().getAvailableCities(true)) {
            final String place = obj.getName();

            if (isSameName(text, place)) {
                return place;
            }
        }

        return "";
    }

    public void cleanAddress() {
        // Trimming first lets the pattern's end anchor meet the suffix directly.
        address = address.trim();

        final Pattern pattern = Pattern.compile("^.*"
                                                     + "\\s\\*\\s\\([\\p{L}\\s]+\\)"
                                                     + "$",
                Pattern.UNICODE_CASE);

        final Matcher matcher = pattern.matcher(address);

        // Only a text that ends in " * (letters and spaces)" is changed, but the replacement then
        // removes every such group, not only the last one.
        if (matcher.matches()) {
            address = address.replaceAll("\\s\\*\\s\\([\\p{L}\\s]+\\)", "");
        }
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public String getLabel() {
        // Returns the text with commas restored, not the stored marker form.
        return getText();
    }
}

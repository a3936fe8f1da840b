/*
 * Turns a free-text address line into city, street, house and building part, held in a
 * HeuristicAddress, and looks up city names. parseAddress first cuts off the trailing building
 * part, then adds spaces around digits, drops ignored words, splits the line into tokens with a
 * number glued to the word after it, and sorts each token into house, city or street. The patterns
 * come from createPatterns, which builds them from the current city lists in
 * VirtualServicesManager and SearchSettings, so extractStreet and extractHouse rebuild them on
 * every call.
 */
package ru.zenrenix.taxophone.provider.address;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.account.model.GeoObject;
import ru.zenrenix.taxophone.provider.address.model.HeuristicAddress;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.models.address.OrderAddress;

public class AddressParser {

    /**
     * Sorts longest name first: the result is positive when second is longer, which puts second
     * ahead.
     */
    private static int compareByNameLength(GeoObject first, GeoObject second) {
        return second.getName().length() - first.getName().length();
    }

    /**
     * Longer names are tried first, so when a short name and a longer one both pass
     * OrderAddress.isSameName, the longer one wins. Available cities are checked before the
     * priority list, and null means neither list matched.
     */
    public static String findMatchingName(String street) {
        List<GeoObject> cities = VirtualServicesManager.getInstance().getAvailableCities(true);
        Collections.sort(cities, placeLengthComparator());

        for (GeoObject city : cities) {
            if (!TextUtils.isEmpty(city.getName()) && OrderAddress.isSameName(street, city.getName())) {
                return city.getName();
            }
        }
        ArrayList<String> addressPatterns = SearchSettings.getPriorityCityList();
        Collections.sort(addressPatterns, stringLengthComparator());
        for (String city : addressPatterns) {
            if (!TextUtils.isEmpty(city) && OrderAddress.isSameName(street, city)) {
                return city;
            }
        }
        return null;
    }

    /**
     * textToRemove works as a regular expression. Parentheses left empty by the removal are
     * deleted too, so "Ленина (Москва)" minus "Москва" gives "Ленина ".
     */
    static String removeText(String sourceText, String textToRemove) {
        if (TextUtils.isEmpty(textToRemove)) {
            return sourceText;
        } else {
            return sourceText.replaceAll(textToRemove, "").replaceAll("\\(\\)", "");
        }
    }

    /**
     * The selected city and the priority names are added only when no name in the list matches
     * them ignoring case.
     */
    static ArrayList<String> getAllNames() {
        ArrayList<String> allCityNames = new ArrayList<String>();
        List<GeoObject> availableCities = VirtualServicesManager.getInstance().getAvailableCities(true);
        for (GeoObject city : availableCities) {
            allCityNames.add(city.getName());
        }
        GeoObject selectedCity = VirtualServicesManager.getInstance().getSelectedCity();
        String selectedCityName = selectedCity != null ? selectedCity.getName() : null;
        if (!AddressSorter.containsIgnoreCase(allCityNames, selectedCityName)) {
            allCityNames.add(selectedCityName);
        }
        for (String addressPattern : SearchSettings.getPriorityCityList()) {
            if (!AddressSorter.containsIgnoreCase(allCityNames, addressPattern)) {
                allCityNames.add(addressPattern);
            }
        }
        return allCityNames;
    }

    /**
     * Returns an empty HeuristicAddress for null input. Trace for "Тверская 7б", assuming no city
     * or ignored word in it: the part "б" is cut off, the tokens are "Тверская" and "7", "7" fills
     * the house, the street becomes "Тверская" and the city falls back to currentCityName.
     */
    static HeuristicAddress parseAddress(String addressLine, AddressPatterns patterns, String currentCityName) {
        HeuristicAddress heuristicAddress = new HeuristicAddress();
        if (addressLine == null || patterns == null) {
            return heuristicAddress;
        }
        String buildingLetter = extractBuildingLetters(addressLine, patterns.ignoredWordsPattern);
        heuristicAddress.setPart(buildingLetter);
        String strippedAddress = addressLine;
        if (!TextUtils.isEmpty(heuristicAddress.getPart())) {
            strippedAddress = addressLine.replaceAll(heuristicAddress.getPart(), "");
        }
        // Punctuation becomes spaces, then a space goes between a letter and a digit after it,
        // then after a leading number. So "ул.Тверская7" becomes "ул Тверская 7" and "12Ленина"
        // becomes "12 Ленина".
        String preparedAddress = insertSpaceAfterLeadingDigits(insertSpaceBeforeDigits(replaceNonAlnumWithSpace(strippedAddress)));

        String workingAddress = removeIgnoredWords(preparedAddress);
        // This is the city-name pattern from createPatterns; numbers are not glued to its names.
        String[] addressTokens = splitAddressTokens(workingAddress, patterns.ignoredWordsPattern);
        for (String currentToken : addressTokens) {
            // Runs of spaces split into empty tokens, which are skipped here.
            if (currentToken.isEmpty()) {
                continue;
            }
            // Empty tokens count toward the length. A line with a single token skips the house and
            // city checks, so "7" alone ends up as the street.
            if (addressTokens.length > 1) {
                Matcher numberMatcher = patterns.numberPattern.matcher(currentToken);
                // Only the first number-like token becomes the house. Group 1 holds only the
                // digits, and any later numbers fall through to the street.
                if (numberMatcher.matches() && numberMatcher.group(1) != null && TextUtils.isEmpty(heuristicAddress.getHouse())) {
                    heuristicAddress.setHouse(numberMatcher.group(1).replaceAll("[^A-Za-zа-яА-Я0-9]", ""));
                    continue;
                }
                // The token in upper case must match one whole alternative of the uppercase city
                // pattern, and only the first such token becomes the city.
                if (patterns.ignoredWordsPattern.matcher(currentToken.toUpperCase()).matches() && TextUtils.isEmpty(heuristicAddress.getCity())) {
                    heuristicAddress.setCity(currentToken.replaceAll("[^A-Za-zа-яА-Я0-9]", ""));
                    continue;
                }
            }

            // Tokens joined with '*' form one street name and replace what was collected so far
            if (patterns.starPattern.matcher(currentToken).matches()) {
                heuristicAddress.setStreet(currentToken.replace("*", " "));
            } else if (TextUtils.isEmpty(heuristicAddress.getStreet())) {
                heuristicAddress.setStreet(currentToken);
            } else {
                heuristicAddress.setStreet(heuristicAddress.getStreet() + " " + currentToken);
            }

        }
        // With "Москва 7", where Москва is a known city, the street would be empty, so the number
        // becomes the street and the house is cleared.
        if (!TextUtils.isEmpty(heuristicAddress.getHouse()) && TextUtils.isEmpty(heuristicAddress.getStreet())) {
            heuristicAddress.setStreet(heuristicAddress.getHouse());
            heuristicAddress.setHouse(null);
        }

        if (TextUtils.isEmpty(heuristicAddress.getCity())) {
            heuristicAddress.setCity(currentCityName);
        }

        // An empty line yields the current city as both city and street.
        if (!TextUtils.isEmpty(heuristicAddress.getCity()) && TextUtils.isEmpty(heuristicAddress.getStreet())) {
            heuristicAddress.setStreet(heuristicAddress.getCity());
        }

        String message = String.format("Строка разобрана по токенам, результат: город %1$s, улица %2$s, дом %3$s %4$s",
                heuristicAddress.getCity(), heuristicAddress.getStreet(), heuristicAddress.getHouse(), heuristicAddress.getPart());
        AppLogger.getInstance().logTaggedMessage(AddressParser.class, "УМНЫЙ ПОИСК", message);
        return heuristicAddress;
    }

    /**
     * The names a number must not be glued to come from the second argument, split on "|". For two
     * leading numbers, as in "12 5 Ленина", the tokens are "12*", "5" and "Ленина": the star sends
     * 12 to the street and leaves 5 free for the house.
     */
    private static String[] splitAddressTokens(String normalizedAddress, Pattern numberPattern) {
        Pattern correctInputFormat = Pattern.compile("^(\\d+\\s)(\\d+.*)");
        Matcher matcher = correctInputFormat.matcher(normalizedAddress);
        if (matcher.matches()) {
            String house = matcher.group(1);
            String[] street = matcher.group(2).split(" ");
            String[] addressTokens = new String[street.length + 1];
            addressTokens[0] = house.replaceAll(" ", "*");
            System.arraycopy(street, 0, addressTokens, 1, street.length);
            return addressTokens;
        }
        String[] addressTokens = normalizedAddress.split(" ");
        List<String> ignoredStreetNames = Arrays.asList(numberPattern.toString().split("\\|"));

        // A number followed by a word (e.g. a numbered street name) is glued with '*' into one token
        for (int i = 0; i < addressTokens.length; i++) {
            // Only the first matching pair is glued, and every copy of that pair's text in the
            // line is replaced, so "1 Мая 5" becomes the tokens "1*Мая" and "5".
            if (addressTokens[i] != null && i < addressTokens.length - 1) {
                if (!AddressSorter.containsIgnoreCase(ignoredStreetNames, addressTokens[i]) && !AddressSorter.containsIgnoreCase(ignoredStreetNames, addressTokens[i + 1])) {
                    String suspectedAddressText = addressTokens[i] + " " + addressTokens[i + 1];
                    Pattern hasNumbers = Pattern.compile("[0-9]+ [A-Za-zа-яА-Я]+");
                    Matcher findNumbers = hasNumbers.matcher(suspectedAddressText);
                    if (findNumbers.matches()) {
                        return normalizedAddress.replace(suspectedAddressText, suspectedAddressText.replace(" ", "*")).split(" ");
                    }
                }
            }
        }
        return addressTokens;
    }

    private static int lengthDifference(String first, String second) {
        return second.length() - first.length();
    }

    /**
     * Parses the whole line with freshly built patterns; extractHouse does the same.
     */
    public static String extractStreet(String address) {
        return parseAddress(address, createPatterns(), getCurrentPlaceName()).getStreet();
    }

    public static String extractHouse(String address) {
        return parseAddress(address, createPatterns(), getCurrentPlaceName()).getHouse();
    }

    /**
     * Returns the first word after the first comma, prepared the same way as in parseAddress. It
     * returns null for a null line or a line with no comma, and does not check the word against
     * known cities.
     */
    public static String extractCity(String address) {
        if (address == null) {
            return null;
        }
        int comma = address.indexOf(",");
        if (comma == -1) {
            return null;
        }
        String afterComma = address.substring(comma + 1);
        afterComma = removeIgnoredWords(insertSpaceBeforeDigits(replaceNonAlnumWithSpace(afterComma)));
        String[] sub = afterComma.split(" ");
        String cityName = sub[0].trim();
        return cityName;
    }

    /**
     * Returns the trailing building part, or "" if there is none. Tokens equal to a city name in
     * any letter case are dropped first. "Тверская 7б" and "Тверская 7 б" give "б", "Тверская 7
     * корп 2" gives "корп 2", and "Садовая 5" gives "".
     */
    private static String extractBuildingLetters(String addressLine, Pattern ignoredWordsPattern) {
        if (TextUtils.isEmpty(addressLine) || ignoredWordsPattern == null) {
            return "";
        }

        List<String> ignoredStreetNames = Arrays.asList(ignoredWordsPattern.toString().split("\\|"));

        StringTokenizer stringTokenizer = new StringTokenizer(addressLine);
        StringBuilder allExceptStreetName = new StringBuilder();

        String currentToken;
        while (stringTokenizer.hasMoreElements()) {
            currentToken = stringTokenizer.nextToken();
            if (!AddressSorter.containsIgnoreCase(ignoredStreetNames, currentToken)) {
                allExceptStreetName.append(currentToken);
                allExceptStreetName.append(" ");
            }
        }
        String addressLineTrue = allExceptStreetName.toString().trim();

        // Drop the leading digits so they are not taken for the house number
        Pattern startsWithDigits = Pattern.compile("^\\d+.*");
        Matcher hasNumbers = startsWithDigits.matcher(addressLineTrue);
        // Without this step, "5 Парковая" would return "Парковая" as the part. After it, no digit
        // is left, so the result is "".
        if (hasNumbers.matches()) {
            StringBuilder stringBuilder = new StringBuilder();
            boolean charFound = false;
            for (int i = 0, size = addressLineTrue.length(); i < size; i++) {
                if (charFound || !Character.isDigit(addressLineTrue.charAt(i))) {
                    stringBuilder.append(addressLineTrue.charAt(i));
                    charFound = true;
                }
            }
            addressLineTrue = stringBuilder.toString().trim();
        }
        Pattern addressEnd = Pattern.compile(".*\\d+.*$");
        Matcher m = addressEnd.matcher(addressLineTrue);
        // First try a run of letters at the end that follows a digit or space. Failing that, take
        // a non-digit run ending in digits that follows a digit, as in "Ленина 12/3", which gives
        // "/3".
        if (m.matches()) {
            Matcher matcher = Pattern.compile(".*(?<=\\d|\\s)(\\p{L}+)$").matcher(addressLineTrue);
            if (matcher.find() && matcher.group(1) != null) {
                return matcher.group(1).replaceAll(" ", "");
            }
            matcher = Pattern.compile(".*(?<=\\d)(\\D+\\d+)$").matcher(addressLineTrue);
            if (matcher.find() && matcher.group(1) != null) {
                return matcher.group(1).trim();
            }
        }
        return "";
    }

    /**
     * Group 1 captures only the digits, and at most one letter may follow them.
     */
    static Pattern houseNumberPattern() {
        return Pattern.compile("(\\d+)[A-Za-zа-яА-Я]?");
    }

    /**
     * The words come from the ignoredWords resource and are used as case-insensitive regular
     * expressions with an optional trailing dot. Entries starting with "-" are cut out anywhere.
     * The others are removed only as whole words between spaces or the ends of the line, and the
     * line is trimmed after each entry.
     */
    static String removeIgnoredWords(String addressLine) {
        String[] ignoredWordsArray = TaxophoneApplication.getInstance().getResources().getStringArray(R.array.ignoredWords);
        if (ignoredWordsArray.length > 0 && addressLine != null) {
            for (String ignoredWord : ignoredWordsArray) {
                if (ignoredWord.startsWith("-")) {
                    addressLine = addressLine.replaceAll("(?i)" + ignoredWord + "\\.?", "");
                } else {
                    addressLine = addressLine.replaceAll("( |^)(?i)" + ignoredWord + "\\.?( |$)", " ").trim();
                }
            }
        }
        return addressLine;
    }

    /**
     * Matches tokens glued by splitAddressTokens, such as "1*Мая" or "12*".
     */
    static Pattern numberStarPattern() {
        return Pattern.compile("[0-9]+\\*[A-Za-zа-яА-Я]*");
    }

    /**
     * Each non-letter, non-digit character becomes one space, so the length stays the same:
     * "Ленина,12-а" becomes "Ленина 12 а".
     */
    private static String replaceNonAlnumWithSpace(String addressLine) {
        StringBuilder addressBuilder = new StringBuilder(addressLine);
        for (int i = 0, size = addressBuilder.length(); i < size; i++) {
            if (!Character.isLetterOrDigit(addressBuilder.charAt(i))) {
                addressBuilder.replace(i, i + 1, " ");
            }
        }
        return addressBuilder.toString();
    }

    /**
     * ignoredWordsPattern receives the city-name pattern here.
     */
    static AddressPatterns createPatterns() {
        return new AddressPatterns(AddressParser.houseNumberPattern(), AddressParser.buildCityPattern(), AddressParser.numberStarPattern());
    }

    static String getCurrentPlaceName() {
        GeoObject activeCity = VirtualServicesManager.getInstance().getSelectedCity();
        if (activeCity != null) {
            return activeCity.getName();
        } else {
            return "";
        }
    }

    /**
     * The loop re-reads the length, so inserted spaces are covered. After an insert the digit
     * follows a space and is not split again.
     */
    private static String insertSpaceBeforeDigits(String addressLine) {
        StringBuilder stringBuilder = new StringBuilder(addressLine);
        for (int i = 1; i < stringBuilder.length(); i++) {
            if (Character.isDigit(stringBuilder.charAt(i))) {
                if (stringBuilder.charAt(i - 1) != ' ' && !Character.isDigit(stringBuilder.charAt(i - 1))) {
                    stringBuilder.insert(i, ' ');
                }
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Only the number at the very start is split off. A line of digits only, or an empty line,
     * comes back unchanged, and the test on stillDigits keeps charAt(i) in range.
     */
    private static String insertSpaceAfterLeadingDigits(String addressLine) {
        StringBuilder stringBuilder = new StringBuilder(addressLine);
        boolean stillDigits = true;
        int i = 0;
        while (stillDigits && i < stringBuilder.length()) {
            if (Character.isDigit(stringBuilder.charAt(i))) {
                i++;
            } else {
                stillDigits = false;
            }
        }
        if (i > 0 && !stillDigits && stringBuilder.charAt(i) != ' ') {
            stringBuilder.insert(i, ' ');
        }
        return stringBuilder.toString();
    }

    /**
     * extractBuildingLetters and splitAddressTokens split this joined text on "|" to get the names
     * back.
     */
    private static Pattern buildCityPattern() {
        List<String> citiesList = AddressParser.getAllNames();
        String joinedPattern = TextUtils.join("|", citiesList);
        return Pattern.compile(joinedPattern.toUpperCase());
    }

    static class AddressPatterns {
        Pattern numberPattern;
        Pattern ignoredWordsPattern;
        Pattern starPattern;

        AddressPatterns(Pattern numberPattern, Pattern ignoredWordsPattern, Pattern starPattern) {
            this.numberPattern = numberPattern;
            this.ignoredWordsPattern = ignoredWordsPattern;
            this.starPattern = starPattern;
        }
    }

    private static Comparator<String> stringLengthComparator() {
        return (first, second) -> lengthDifference(first, second);
    }

    private static Comparator<GeoObject> placeLengthComparator() {
        return (first, second) -> compareByNameLength(first, second);
    }
}

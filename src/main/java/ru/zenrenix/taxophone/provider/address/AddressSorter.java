/*
 * Filters, orders and trims lists of Address search candidates. The filter methods each scan a
 * list, keep the entries that pass a check based on city, type, title or recognition settings, and
 * log how many passed. comparatorForQuery prepares the normalized query and the city hints once,
 * then returns a comparator that ranks pairs through compareQueryMatch. The comparator fills each
 * address's location data with derived keys on first comparison and reuses them afterwards.
 * filterByLocation sorts by distance instead, and limitResults caps a list at the configured
 * maximum.
 */
package ru.zenrenix.taxophone.provider.address;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.account.model.GeoObject;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.FormattedAddress;
import ru.zenrenix.taxophone.provider.address.model.HeuristicAddress;
import ru.zenrenix.taxophone.provider.address.model.LocationPoint;
import ru.zenrenix.taxophone.provider.address.model.RawAddress;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.helpers.settings.OrderSettings;
import ru.zenrenix.taxophone.util.Coordinates;
import ru.zenrenix.taxophone.util.Labeled;
import ru.zenrenix.taxophone.view.view.cancel.MarkerKind;

public class AddressSorter {

    /**
     * Wraps both coordinate pairs in osmdroid GeoPoints and returns their distanceToAsDouble
     * result, the distance in meters along the Earth's surface.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        return pointDistance(new org.osmdroid.util.GeoPoint(lat1, lon1), new org.osmdroid.util.GeoPoint(lat2, lon2));
    }

    private static double pointDistance(org.osmdroid.util.GeoPoint p1, org.osmdroid.util.GeoPoint p2) {
        return p1.distanceToAsDouble(p2);
    }

    /**
     * Сравнение пары адресов по соответствию поисковому запросу
     */
    private static int compareQueryMatch(ArrayList cities, String query, String normalized, String normalizedUpper, String[] terms, Address o1, Address o2) {
        // Ranking runs in tiers, and a later tier is consulted only while result is still 0. The
        // tiers are: city order when both cities match, exact search key, house-first key,
        // normalized label, word prefixes and query terms, alias and type level, plain type order,
        // and finally the label alphabetically. Derived values are cached in o1.location and
        // o2.location, so each is computed only on the first comparison involving that address.
        // Negative means o1 ranks first.
        int result = 0;

        // Both addresses get an empty AddressData holder so that the cached keys below always have
        // somewhere to live.
        if (o1.location == null) {
            o1.location = new Address.AddressData();
        }
        if (o2.location == null) {
            o2.location = new Address.AddressData();
        }

        // The cached city is the raw city with ignored words removed, not lower-cased;
        // buildSearchKey later reuses this value.
        if (o1.location.city == null) {
            o1.location.city = AddressParser.removeIgnoredWords(o1.getCity());
        }
        if (o2.location.city == null) {
            o2.location.city = AddressParser.removeIgnoredWords(o2.getCity());
        }

        // City order is consulted only when both cities are non-empty and equal ignoring case.
        // Addresses in different cities go straight to the text tiers.
        if (o1.location.city != null && !o1.location.city.isEmpty() && o2.location.city != null && !o2.location.city.isEmpty()) {
            if (o1.location.city.equalsIgnoreCase(o2.location.city)) {
                result = compareByCityOrder(cities, o1, o2);
            }
        }
        if (result == 0) {
            // The cached street is the whole label, normalized and upper-cased. The street tiers
            // compare it with normalizedUpper, so an address whose label equals the query wins.
            if (o1.location.street == null) {
                o1.location.street = normalizeText(o1.getLabel()).toUpperCase().trim();
            }
            if (o2.location.street == null) {
                o2.location.street = normalizeText(o2.getLabel()).toUpperCase().trim();
            }

            // упрощенный механизм подбора результатов
            if (query != null && !query.isEmpty()) {
                // Without a query, every pair that reaches this point compares as 0, so the sort
                // keeps city order only.
                if (o1.location.label == null) {
                    o1.location.label = buildSearchKey(o1, false);
                }
                if (o2.location.label == null) {
                    o2.location.label = buildSearchKey(o2, false);
                }
                // Tier one: the "city street house" key equals the normalized query. For example,
                // city "Moscow", street "Tverskaya" and house "7" give "moscow tverskaya 7". The
                // key is not trimmed, so an empty house leaves a trailing space and cannot match a
                // trimmed query.
                if (o1.location.label.equals(normalized) && !o2.location.label.equals(normalized)) {
                    result = -1;
                } else if (!o1.location.label.equals(normalized) && o2.location.label.equals(normalized)) {
                    result = 1;
                }

                if (result == 0) {
                    // Tier two uses the house-first key, such as "7 moscow tverskaya", so queries
                    // typed as house first still match exactly.
                    if (o1.location.house == null) {
                        o1.location.house = buildSearchKey(o1, true);
                    }
                    if (o2.location.house == null) {
                        o2.location.house = buildSearchKey(o2, true);
                    }
                    // Only one side matching decides the pair. Both or neither matching leaves 0
                    // for the next tier.
                    if (o1.location.house.equals(normalized) && !o2.location.house.equals(normalized)) {
                        result = -1;
                    } else if (!o1.location.house.equals(normalized) && o2.location.house.equals(normalized)) {
                        result = 1;
                    }
                }

                if (result == 0) {
                    // When both addresses are FormattedAddress, an exact label match whose extra
                    // info is "transport/station/search" does not outrank the other address. When
                    // both labels match, the non-station entry comes first.
                    if (o1 instanceof FormattedAddress && o2 instanceof FormattedAddress) {
                        FormattedAddress fa1 = (FormattedAddress) o1;
                        FormattedAddress fa2 = (FormattedAddress) o2;
                        // getExtraInfo is called without a null check, so FormattedAddress entries
                        // are expected to carry a non-null extra info.
                        if (o1.location.street.equals(normalizedUpper) && !o2.location.street.equals(normalizedUpper) && !fa1.getExtraInfo().equals("transport/station/search")) {
                            result = -1;
                        } else if (o2.location.street.equals(normalizedUpper) && !o1.location.street.equals(normalizedUpper) && !fa2.getExtraInfo().equals("transport/station/search")) {
                            result = 1;
                        } else if (o1.location.street.equals(normalizedUpper) && o2.location.street.equals(normalizedUpper)) {
                            if (!fa1.getExtraInfo().equals("transport/station/search") && fa2.getExtraInfo().equals("transport/station/search")) {
                                result = -1;
                            } else if (fa1.getExtraInfo().equals("transport/station/search") && !fa2.getExtraInfo().equals("transport/station/search")) {
                                result = 1;
                            }
                        }
                    } else {
                        if (o1.location.street.equals(normalizedUpper) && !o2.location.street.equals(normalizedUpper)) {
                            result = -1;
                        } else if (o2.location.street.equals(normalizedUpper) && !o1.location.street.equals(normalizedUpper)) {
                            result = 1;
                        }
                    }
                }

                // The alias flags stay false unless the next block runs. They are read only in the
                // later tiers, which also require result to be 0.
                boolean o1IsAlias = false;
                boolean o2IsAlias = false;

                if (result == 0) {
                    // Aliases are the label's space-separated words. o1 is flagged if any word
                    // starts with the raw upper-cased query or with the normalized one. For
                    // example, the label "Tverskaya street" and the query "tver" set the flag.
                    if (o1.location.aliases == null) {
                        o1.location.aliases = o1.getLabel().split(" ");
                    }
                    for (String s : o1.location.aliases) {
                        if (s != null && s.toUpperCase().startsWith(query.toUpperCase())) {
                            o1IsAlias = true;
                            break;
                        }
                    }
                    for (String s : o1.location.aliases) {
                        if (s != null && s.toUpperCase().startsWith(normalizedUpper)) {
                            o1IsAlias = true;
                            break;
                        }
                    }

                    // o2 gets the same check as o1, combined into one loop.
                    if (o2.location.aliases == null) {
                        o2.location.aliases = o2.getLabel().split(" ");
                    }
                    for (String s : o2.location.aliases) {
                        if (s != null && (s.toUpperCase().startsWith(normalizedUpper) || s.toUpperCase().startsWith(query.toUpperCase()))) {
                            o2IsAlias = true;
                            break;
                        }
                    }
                    // Tags are the label split on non-word characters, so "Lenina-5" yields
                    // "Lenina" and "5".
                    if (o1.location.tags == null) {
                        o1.location.tags = o1.getLabel().split("[\\W]");
                    }
                    if (o2.location.tags == null) {
                        o2.location.tags = o2.getLabel().split("[\\W]");
                    }
                    // Each query term that exactly one address contains (ignoring case) overwrites
                    // result. The loop does not stop early, so the last such term in query order
                    // decides the pair.
                    for (String term : terms) {
                        if (containsIgnoreCase(o1.location.tags, term) && !containsIgnoreCase(o2.location.tags, term)) {
                            result = -1;
                        } else if (!containsIgnoreCase(o1.location.tags, term) && containsIgnoreCase(o2.location.tags, term)) {
                            result = 1;
                        }
                    }
                }
                // When both addresses are aliases, STREET ranks above everything else. Among
                // non-STREET types, HOUSE ranks above the rest. Two STREET entries, or two entries
                // of the same other type, stay tied here.
                if (result == 0) {
                    // если у первого есть псевдонимы, а у второго нет - он более значим
                    if (o1IsAlias && !o2IsAlias) {
                        result = -1;
                    } else if (!o1IsAlias && o2IsAlias) {
                        result = 1;
                    } else if (o1IsAlias && o2IsAlias) {
                        // если оба псевданимы, то по уровню исходного справочника
                        if (o1.getType() == Address.AddressType.STREET && o2.getType() != Address.AddressType.STREET) {
                            // если у элемента тип STREET, затем другой
                            result = -1;
                        } else if (o2.getType() == Address.AddressType.STREET && o1.getType() != Address.AddressType.STREET) {
                            // если у другого элемента тип STREET, первый менее значим
                            result = 1;
                        } else if (o1.getType() != Address.AddressType.STREET && o2.getType() != Address.AddressType.STREET) {
                            // если оба не STREET
                            if (o1.getType() == Address.AddressType.HOUSE && o2.getType() != Address.AddressType.HOUSE) {
                                // если у первого тип HOUSE - он более значим
                                result = -1;
                            } else if (o2.getType() == Address.AddressType.HOUSE && o1.getType() != Address.AddressType.HOUSE) {
                                // если у другого элемента тип HOUSE - он более значим
                                result = 1;
                            }
                        }
                    }
                }
                // An address with a type ranks before one without. Between two typed addresses,
                // the lower enum ordinal comes first.
                if (result == 0) {
                    if (o1.getType() != null && o2.getType() == null) {
                        result = -1;
                    } else if (o1.getType() == null && o2.getType() != null) {
                        result = 1;
                    } else if (o1.getType() != null && o2.getType() != null) {
                        if (o1.getType().ordinal() < o2.getType().ordinal()) {
                            result = -1;
                        } else if (o1.getType().ordinal() > o2.getType().ordinal()) {
                            result = 1;
                        }
                    }
                }
                // в конце концов сортируем по алфавиту
                if (result == 0) {
                    // The last resort is case-insensitive label order, which keeps the comparator
                    // consistent for otherwise equal entries. Labels must be non-null here.
                    String name1 = o1.getLabel();
                    String name2 = o2.getLabel();
                    if (name1.compareToIgnoreCase(name2) > 0) {
                        result = 1;
                    } else if (name1.compareToIgnoreCase(name2) < 0) {
                        result = -1;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Метод сравнения по имени города. Предпочтительным считается тот, у которого
     * город наиболее приоритетный (стоит в списке раньше).
     *
     * @param cities ArrayList
     * @param o1     Address
     * @param o2     Address
     * @return int
     */
    private static int compareByCityOrder(ArrayList<String> cities, Address o1, Address o2) {
        // The names being ranked come from getHouse, with ignored words removed. The city list
        // holds upper-cased names, so the lookups upper-case them too.
        String name1 = AddressParser.removeIgnoredWords(o1.getHouse());
        String name2 = AddressParser.removeIgnoredWords(o2.getHouse());
        int result = 0;
        if (name1 != null && name2 != null) {
            // An empty or missing list gives no preference, even when only one name is known.
            if (cities == null || cities.size() <= 0) {
                return result;
            } else {
                // A listed name beats an unlisted one, and between two listed names the earlier
                // index wins. For example, with the list [A, B], the names "b" and "a" give pos1=1
                // and pos2=0, so the result is 1. Two unlisted names stay at 0.
                int pos1 = cities.indexOf(name1.toUpperCase());
                int pos2 = cities.indexOf(name2.toUpperCase());
                if (pos1 != -1 && pos2 == -1) {
                    result = -1;
                } else if (pos2 != -1 && pos1 == -1) {
                    result = 1;
                } else if (pos1 != -1 && pos1 > pos2) {
                    result = 1;
                } else if (pos2 != -1 && pos2 > pos1) {
                    result = -1;
                }
            }

        } else if (name1 == null && name2 != null && !name2.equals("")) {
            result = 1;
        } else if (name2 == null && name1 != null && !name1.equals("")) {
            result = -1;
        }
        return result;
    }

    /**
     * Метод сравнивает пару адресов по расстоянию до точки
     *
     * @param closest Location
     * @param o1      Address
     * @param o2      Address
     * @return int
     */
    private static int compareByDistance(LocationPoint closest, Address o1, Address o2) {
        // Both distances are measured to the same reference point, so the sort is nearest-first.
        // Equal distances return 0.
        double pos1 = distance(o1.getLatitude(), o1.getLongitude(), closest.getLatitude(), closest.getLongitude());
        double pos2 = distance(o2.getLatitude(), o2.getLongitude(), closest.getLatitude(), closest.getLongitude());
        if (pos1 == pos2) {
            return 0;
        } else if (pos1 > pos2) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Метод сравнивает пару названий городов по приоритету: город распознанного адреса,
     * выбранный город, порядок в списке приоритетных городов, затем по алфавиту
     *
     * @return int
     */
    private static int compareWithCity(HeuristicAddress det, GeoObject city, ArrayList c, String o1, String o2) {
        int result = 0;
        // A name equal to the detected city ranks first. The o2 check runs after the o1 check, so
        // if both names matched, o2 would win with 1.
        if (det != null && det.getCity() != null && !det.getCity().equals("")) {
            if (o1.equalsIgnoreCase(det.getCity())) {
                result = -1;
            } else {
                result = 0;
            }
            if (o2.equalsIgnoreCase(det.getCity())) {
                result = 1;
            }
        }
        // The selected city is consulted only when the detected city did not decide the pair.
        if (result == 0 && city != null && city.getName() != null) {
            if (o1.equalsIgnoreCase(city.getName())) {
                result = -1;
            }
            if (o2.equalsIgnoreCase(city.getName())) {
                result = 1;
            }
        }
        // The position in the priority list decides next: a listed name beats an unlisted one, and
        // otherwise the lower index wins. For example, if o1 is unlisted and o2 sits at index 2,
        // the result is 1. Two unlisted names both give -1 and fall through.
        if (result == 0 && c.size() > 0) {
            int pos1 = c.indexOf(o1);
            int pos2 = c.indexOf(o2);
            if (pos1 != -1 && pos2 == -1) {
                result = -1;
            } else if (pos2 != -1 && pos1 == -1) {
                result = 1;
            } else if (pos1 < pos2) {
                result = -1;
            } else if (pos1 > pos2) {
                result = 1;
            }
        }
        // Alphabetical order ignoring case breaks the remaining ties, so distinct names always get
        // a definite order.
        if (result == 0) {
            result = o1.compareToIgnoreCase(o2);
        }
        return result;
    }

    private static String normalizeText(String text) {
        // удаляем в тексте все кроме букв и цифр
        String result = "";
        if (text == null || text.isEmpty()) {
            return result;
        }
        // Keeps letters, digits, whitespace and hyphens, and drops every other character. The
        // result is not trimmed, so callers that compare exactly trim it themselves.
        result = text.replaceAll("[^\\p{Alnum}\\s-]", "");
        // удаляем игнорируемые слова
        result = AddressParser.removeIgnoredWords(result);
        // в строке все буквы приводим к одному регистру и удаляем двойные пробелы
        result = result.toLowerCase().replaceAll("\\s{2,}", " ");
        // Null or empty input yields the empty string, which never equals a non-empty key.
        return result;
    }

    private static String buildSearchKey(Address a, boolean forHouse) {
        if (a == null) {
            return "";
        }

        String city;
        if (a.location != null && a.location.city != null) {
            city = a.location.city;
        } else {
            city = normalizeText(a.getCity());
        }
        // The house keeps its hyphens and spaces but loses other punctuation, so "7/2" becomes
        // "72". The street is used as is and is lower-cased only with the whole key.
        String house = a.getHouse() != null ? a.getHouse().replaceAll("[^\\p{Alnum}\\s-]", "") : "";

        String key;
        // forHouse puts the house first. The two orders let a query match whether the user typed
        // the house number before or after the street.
        if (forHouse) {
            String street = a.getStreet() != null ? a.getStreet() : "";
            key = house + " " + city + " " + street;
        } else {
            String street = a.getStreet() != null ? a.getStreet() : "";
            key = city + " " + street + " " + house;
        }
        // Lower-casing the whole key also lower-cases the cached city. Collapsing runs of spaces
        // removes the double spaces left by missing parts.
        key = key.toLowerCase().replaceAll("\\s{2,}", " ");
        return key;
    }

    /**
     * Метод для получения списка названий приоритетных городов. Берется список из настроек,
     * дополняется значением текущего города из профиля
     *
     * @return ArrayList
     */
    private static ArrayList<String> getCityNameList() {
        // The selected city's name is appended when it is not already present, ignoring case. When
        // no city is selected, the name is null, containsIgnoreCase returns false for null, and
        // null is appended.
        ArrayList<String> cities = SearchSettings.getPriorityCityList();
        String selected = null;
        GeoObject city = VirtualServicesManager.getInstance().getSelectedCity();
        if (city != null) {
            selected = city.getName();
        }
        // Duplicates are checked ignoring case, so "MOSCOW" and "Moscow" count as the same city.
        if (!containsIgnoreCase(cities, selected)) {
            cities.add(selected);
        }
        return cities;
    }

    static ArrayList<Address> filterByActiveCities(ArrayList<Address> addresses) {
        ArrayList<String> cities = getCityNameList();
        ArrayList<Address> filtered = new ArrayList<>();
        if (cities.size() > 0) {
            for (Address a : addresses) {
                // The city is recognized in the full address first. getHouse is the fallback when
                // no name matches there.
                String city = AddressParser.findMatchingName(a.getFullAddress());
                if (city==null){
                    city = AddressParser.findMatchingName(a.getHouse());
                }
                // Addresses whose city cannot be recognized are dropped, and an empty city list
                // drops every address.
                if (!TextUtils.isEmpty(city)) {
                    if (containsIgnoreCase(cities, city)) {
                        filtered.add(a);
                    }
                }
            }
        }
        String message = "Включена фильтрация по выбранному городу, всего адресов " + addresses.size() + ", из них прошли фильтр " + filtered.size();
        AppLogger.getInstance().logMessage(AddressSorter.class, message);
        return filtered;
    }

    /**
     * Метод для фильтрации по целевому городу. В результат попадают адреса, город которых
     * совпадает с указанным
     *
     * @param addresses ArrayList
     * @param cityName2 String
     * @return ArrayList
     */
    static ArrayList<Address> filterByCityName(ArrayList<Address> addresses, String cityName2) {
        // A null cityName2 lets no address through, because the comparison is guarded by the null
        // check.
        ArrayList<Address> filtered = new ArrayList<>();
        for (Address a : addresses) {
            String city = AddressParser.findMatchingName(a.getFullAddress());
            String city2 = cityName2;
            // The comparison runs in the direction that tolerates a null city recognized from the
            // address.
            if (city2 != null && city2.equalsIgnoreCase(city)) {
                filtered.add(a);
            }
        }
        String message = "Включена фильтрация по городу " + cityName2 + ", всего адресов " + addresses.size() + ", из них прошли фильтр " + filtered.size();
        AppLogger.getInstance().logMessage(AddressSorter.class, message);
        return filtered;
    }

    static ArrayList<Address> filterByStreetHouse(ArrayList<Address> addresses, RawAddress rawaddr) {
        ArrayList<Address> result = new ArrayList<Address>();
        String house = rawaddr.getHouse();
        for (Address a : addresses) {
            // Keeps addresses whose house and city both equal the raw address's, ignoring case.
            // Each address must have a non-null house and city, since the calls are made on them.
            if (a.getHouse().equalsIgnoreCase(house) && a.getCity().equalsIgnoreCase(rawaddr.getCity())) {
                result.add(a);
            }
        }
        return result;
    }


    static ArrayList<Address> filterByCityList(ArrayList<Address> addresses, HeuristicAddress det, String current) {
        ArrayList<Address> filtered = new ArrayList<>();
        if (addresses != null) {
            // The names that getHouse returns are checked against every known name from
            // AddressParser. Null addresses give an empty list.
            ArrayList<String> datacities = AddressParser.getAllNames();

            for (Address a : addresses) {
                String city = a.getHouse();
                if (containsIgnoreCase(datacities, city)) {
                    // When the detected address and the current place match according to
                    // isMatchingCity, only addresses in the detected city remain. Otherwise every
                    // address with a known name passes.
                    if (!LocationAddressHelper.isMatchingCity(det, current) || det.getCity().equalsIgnoreCase(city)) {
                        filtered.add(a);
                    }
                }
            }
        }
        return filtered;
    }

    static ArrayList<Address> filterByMode(ArrayList<Address> addresses, MarkerKind kind) {
        // acceptStreet is passed to both filters as their isRequired flag, so an optional arrival
        // point loosens both checks.
        boolean acceptStreet = true;
        if (kind.equals(MarkerKind.ARRIVAL) && !OrderManager.getInstance().isRouteRequired()) {
            // для точки прибытия адрес не обязателен, если не требуется маршрут
            acceptStreet = false;
        }
        // The empty-title filter runs first, and recognition is checked on what remains.
        ArrayList<Address> filtered = filterByEmptyTitle(addresses, acceptStreet);
        filtered = filterByRecognition(filtered, acceptStreet);
        return filtered;
    }

    /**
     * When isRequired is false, the input list itself is returned rather than a copy, and no entry
     * is removed.
     */
    private static ArrayList<Address> filterByEmptyTitle(ArrayList<Address> addresses, boolean isRequired) {
        ArrayList<Address> filtered = new ArrayList<>();
        if (isRequired) {
            for (Address a : addresses) {
                if (isSuitableAddress(a, true)) {
                    filtered.add(a);
                }
            }
        } else {
            filtered = addresses;
        }
        String message = "Фильтрация по пустому тайтлу адреса, всего адресов " + addresses.size() + ", из них прошли фильтр " + filtered.size();
        AppLogger.getInstance().logMessage(AddressSorter.class, message);
        return filtered;
    }

    static ArrayList<Address> filterByType(ArrayList<Address> addresses, Address.AddressType... types) {
        ArrayList<Address> filtered = new ArrayList<>();
        for (Address a : addresses) {
            // Addresses with a null type are always kept. A typed address passes only if its type
            // is among those given, so an empty types argument keeps only the untyped ones.
            if (a.getType() != null && !Arrays.asList(types).contains(a.getType())) {
                continue;
            }
            filtered.add(a);
        }
        String message = "Фильтрация по типу адреса, всего адресов " + addresses.size() + ", из них прошли фильтр " + filtered.size();
        AppLogger.getInstance().logMessage(AddressSorter.class, message);
        return filtered;
    }

    private static ArrayList<String> buildCityHints(List<Address> choices, HeuristicAddress det) {
        // The set upper-cases every name so that different spellings of one city collapse into a
        // single hint.
        Set<String> names = new HashSet<>();
        if (det != null && det.getCity() != null && !det.getCity().equals("")) {
            names.add(det.getCity().toUpperCase());
        }
        GeoObject city = VirtualServicesManager.getInstance().getSelectedCity();
        if (city != null && city.getName() != null) {
            names.add(city.getName().toUpperCase());
        }
        ArrayList<String> list = new ArrayList<>();
        // The upper-cased copy of the priority list is kept separately because compareWithCity
        // uses its index order for ranking.
        ArrayList<String> appPriorities = SearchSettings.getPriorityCityList();
        if (appPriorities != null && appPriorities.size() > 0) {
            for (String s : appPriorities) {
                list.add(s.toUpperCase());
            }
            names.addAll(list);
        }
        // Each candidate contributes its getHouse value, with ignored words removed, as a possible
        // city name.
        for (Address a : choices) {
            String t = a.getHouse();
            if (!TextUtils.isEmpty(t)) {
                names.add(AddressParser.removeIgnoredWords(t).toUpperCase());
            }
        }
        ArrayList<String> result = new ArrayList<>(names);
        // Hints are ordered by detected city, then selected city, then priority order, then
        // alphabetically. compareByCityOrder later reads these indexes.
        Collections.sort(result, (o1, o2) -> compareWithCity(det, city, list, o1, o2));
        return result;
    }

    static ArrayList<Address> filterByLocation(LocationPoint current, ArrayList<Address> choices) {
        // Sorts the given list in place and returns the same instance, with the nearest entries
        // first.
        Collections.sort(choices, (o1, o2) -> compareByDistance(current, o1, o2));
        return choices;
    }

    public static boolean containsIgnoreCase(List<String> list, String str) {
        // A null list, or a null or empty string, yields false. Null entries in the list are
        // skipped.
        if (list != null && str != null && !str.isEmpty()) {
            for (String name : list) {
                if (name != null && name.equalsIgnoreCase(str)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isSuitableOrder(Coordinates coorinates, boolean isRequired, boolean isStreet) {
        boolean result = true;
        boolean allowRequired = OrderSettings.allowUnrecognizedRequiredAddresses();
        boolean allowOptional = OrderSettings.allowUnrecognizedOptionalAddresses();
        // An address passes when it has valid coordinates or is a street.
        boolean hasCoordinates = coorinates != null && coorinates.isValid();
        // Addresses with neither coordinates nor street type pass only if the settings allow
        // unrecognized addresses of the given required or optional kind.
        if (!hasCoordinates && !isStreet) {
            if (isRequired && allowRequired) {
                result = true;
            } else if (!isRequired && allowOptional) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    public static boolean isSuitableAddress(Labeled label, boolean isRequired) {
        boolean result;
        boolean allowRequired = OrderSettings.allowEmptyRequiredAddresses();
        // A null label object counts as empty in the same way as an empty label text.
        boolean isEmpty = label == null || TextUtils.isEmpty(label.getLabel());
        // A non-empty label always passes. An empty one passes when the address is optional, or
        // when it is required and the settings allow empty required addresses.
        if (!isEmpty) {
            result = true;
        } else if (isRequired && allowRequired) {
            result = true;
        } else if (!isRequired) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public static boolean containsIgnoreCase(String[] list, String str) {
        if (list != null && str != null && !str.isEmpty()) {
            for (String name : list) {
                if (name != null && name.equalsIgnoreCase(str)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String splitCamelCase(String input) {
        String result = input;
        if (input != null && !input.isEmpty()) {
            // Matches only strings that start with lowercase letters followed by an uppercase
            // letter. For example, "newYork" becomes "new York", while "NewYork" and "newyork"
            // stay as they are. Only the first boundary gets a space.
            String pattern = "^(\\p{Ll}+)(\\p{Lu}+.*)$";
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(result);
            // The pattern always has two groups, so the outcome depends on m.find alone.
            if (m.find() && m.groupCount() == 2) {
                result = m.group(1) + " " + m.group(2);
            }
        }
        return result;
    }

    static ArrayList<Address> limitResults(ArrayList<Address> list) {
        ArrayList<Address> result = null;
        if (list != null) {
            ArrayList<Address> limited = new ArrayList<>();
            // A list no longer than the maximum is returned as the same instance. A null list
            // yields null.
            int maxcount = SearchSettings.getMaxSearchedItems();
            int found = list.size();
            // A longer list is copied into a new list holding only its first maxcount entries, in
            // their current order. A maximum of zero or less gives an empty copy.
            if (found > maxcount) {
                for (int i = 0; i < maxcount && i < found; i++) {
                    limited.add(list.get(i));
                }
                result = limited;
            } else {
                result = list;
            }
        }
        return result;
    }

    private static ArrayList<Address> filterByRecognition(ArrayList<Address> list, boolean isRequired) {
        ArrayList<Address> filtered = new ArrayList<>();
        for (Address a : list) {
            // The address itself is passed as the Coordinates, and its street type is checked as
            // well.
            if (isSuitableOrder(a, isRequired, a.isStreetType())) {
                filtered.add(a);
            }
        }
        String message = "Фильтрация по распознанности адреса, всего адресов " + list.size() + ", из них прошли фильтр " + filtered.size();
        AppLogger.getInstance().logMessage(AddressSorter.class, message);
        return filtered;
    }

    static Comparator<Address> comparatorForQuery(ArrayList<Address> addresses, String query) {
        // определяем наличие города в поисковой строке
        AddressParser.AddressPatterns geopatterns = AddressParser.createPatterns();
        // Parses the query with the default place name to find the city it mentions.
        String defcityname = AddressParser.getCurrentPlaceName();
        String servedcity = AddressParser.parseAddress(query, geopatterns, defcityname).getCity();
        ArrayList<Address> filteredAddresses = AddressSorter.filterByCityName(addresses, servedcity);
        // Passing null as the detected address means hint order rests on the selected city, the
        // priority list and then the alphabet.
        ArrayList<String> cityHints = buildCityHints(addresses, null);
        // The query is normalized and trimmed once here, so the comparator does not repeat the
        // work on every comparison. Its upper-cased form is what gets compared with cached streets
        // and aliases.
        String clean = normalizeText(query).trim();
        String cleanUpper = clean.toUpperCase();
        // Terms are the upper-cased normalized query split on non-word characters.
        // containsIgnoreCase then matches them against each address's tags.
        String[] terms = cleanUpper.split("[\\W]");
        return (o1, o2) -> compareQueryMatch(cityHints, query,
                clean, cleanUpper, terms, o1, o2);
    }

    static void splitCamelCaseNames(ArrayList<Address> list) {
        // разбиваем названия городов, записанные в стиле CamelCase
        if (list != null && !list.isEmpty()) {
            // City names are rewritten in place through setCity. Null entries are skipped, and
            // null city names pass through unchanged.
            for (Address a : list) {
                if (a != null) {
                    String t = a.getCity();
                    a.setCity(splitCamelCase(t));
                }
            }
        }
    }

}

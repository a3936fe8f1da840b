/*
 * Keeps, for each crew type, the list of tariffs that have been marked active, and filters tariff
 * lists by crew group and by the car-search-acceleration flag. All state sits in one HashMap
 * inside a lazily created singleton. putItem, containsCurrent and clearCurrent resolve their key
 * from SelectionManager's current selection, so that selection must be set before they are called.
 */
package ru.zenrenix.taxophone.provider.cache3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crew2.model.Tariff;

/**
 * <b>Особенности структуры</b>
 * <p>
 * <ol>
 *     <li>Ключом является тип экипажа</li>
 *     <li>Значением является список активных item'ов</li>
 * </ol>
 */
public class ItemCache {
    /**
     * Created on first getInstance call inside a class-level synchronized block, so concurrent
     * first calls produce one shared cache.
     */
    private static ItemCache instance;
    private Map<CrewType, List<Tariff>> itemsByKey = new HashMap<>();

    public static ItemCache getInstance() {
        if (instance == null) {
            synchronized (ItemCache.class) {
                if (instance == null) {
                    instance = new ItemCache();
                }
            }
        }
        return instance;
    }

    /**
     * A missing list is created and put back under the key. Adding the same tariff twice stores it
     * twice, because ArrayList.add does not check for duplicates, and remove drops only the first
     * equal entry.
     */
    private void updateItem(Tariff item, boolean active, CrewType key) {
        List<Tariff> items = itemsByKey.get(key);
        if (items == null) {
            items = new ArrayList<>();
        }
        if (active) {
            items.add(item);
        } else {
            items.remove(item);
        }
        itemsByKey.put(key, items);
    }

    private boolean containsItem(Tariff item, CrewType key) {
        List<Tariff> items = itemsByKey.get(key);
        if (items == null) {
            return false;
        }
        return items.contains(item);
    }

    /**
     * With no target type or no group types, every tariff usable in orders whose acceleration flag
     * equals accelerated is kept. Otherwise the tariff must also list the target's crew type id
     * among its crew groups. For example, accelerated=false keeps a non-accelerated, order-usable
     * tariff but drops an accelerated one; groupTypes only chooses the branch.
     */
    public List<Tariff> filterItems(List<Tariff> items, List<CrewType> groupTypes, CrewType targetType, boolean accelerated) {
        List<Tariff> suitableItems = new ArrayList<>();

        if (items != null && !items.isEmpty()) {
            if (targetType == null || groupTypes == null || groupTypes.isEmpty()) {
                for (Tariff item : items) {
                    if (accelerated && item.isCarSearchAcceleration() && item.isCanUseInOrders()
                            || !accelerated && !item.isCarSearchAcceleration() && item.isCanUseInOrders()) {
                        suitableItems.add(item);
                    }
                }
            } else {
                for (Tariff item : items) {
                    // A matching id here keeps the tariff, provided the flag test passes, and a
                    // null list skips the tariff entirely.
                    List<Integer> prohibitedGroups = item.getCrewGroups();
                    if (prohibitedGroups == null) {
                        continue;
                    }
                    group_ids:
                    for (Integer groupId : prohibitedGroups) {
                        if (targetType.getCrewTypeId().equals(groupId)) {
                            if (accelerated && item.isCarSearchAcceleration() && item.isCanUseInOrders()
                                    || !accelerated && !item.isCarSearchAcceleration() && item.isCanUseInOrders()) {
                                suitableItems.add(item);
                            }
                            // Leaving the loop on the first match means a tariff is added at most
                            // once, even when its group list repeats the id.
                            break group_ids;
                        }
                    }
                }
            }
        }
        return suitableItems;
    }

    /**
     * Returns the stored list itself, so changes made by the caller change the cache; an unknown
     * type gives a fresh empty list.
     */
    public List<Tariff> getItems(CrewType type) {
        try {
            List<Tariff> items = itemsByKey.get(type);
            return items != null ? items : new ArrayList<>();
        } catch (NullPointerException e) {
            return new ArrayList<>();
        }
    }

    public void putItem(Tariff item, boolean active) {
        updateItem(item, active, SelectionManager.getInstance().getSelected());
    }

    public boolean containsCurrent(Tariff item) {
        return containsItem(item, SelectionManager.getInstance().getSelected());
    }

    /**
     * Puts an empty list in place of the old one instead of removing the key, so later lookups see
     * an empty list.
     */
    public void clearCurrent() {
        CrewType type = SelectionManager.getInstance().getSelected();
        itemsByKey.put(type, new ArrayList<>());
    }

    public void clearAll() {
        // Putting a value under a key that already exists is not a structural change to a HashMap,
        // so iterating keySet while doing it does not throw ConcurrentModificationException.
        for (CrewType key : itemsByKey.keySet()) {
            itemsByKey.put(key, new ArrayList<>());
        }
    }
}

/*
 * Narrows a cached CrewTypeGroup to the crew types offered in the currently selected city and
 * allowed for the selected client, and adjusts the shared selection in SelectionManager.
 * filterCrewGroups keeps regular types and folds all visible special-transport types into one
 * synthetic item from createSpecialItem, while filterCrewGroupsForMode keeps only the special
 * types themselves. Both read the selected city and client from their singletons on each call.
 * They return a new group with the source group id and status, or the untouched input when there
 * is nothing to filter or no city. The remaining methods read SelectionManager's current synced
 * group to pick or list items.
 */
package ru.zenrenix.taxophone.provider.crew.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.account.model.GeoObject;
import ru.zenrenix.taxophone.provider.bootstrap.AppDataProvider;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.order.model.ClientInfo;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crew.model.CrewTypeGroup;
import ru.zenrenix.taxophone.provider.crew.model.DefaultCrewType;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;

public class CrewGroupFilter {
    // Synthetic item that stands for all available special transport crew types
    static CrewType createSpecialItem() {
        CrewType crewType = new CrewType();
        crewType.setName(TaxophoneApplication.getInstance().getString(R.string.special_transport_item_item_id));
        // CrewGroupSelector compares against -100 to recognise this item in the saved preference
        // and in the current selection.
        crewType.setCrewTypeId(-100);
        crewType.setSpecialTransport(true);
        crewType.setCrewMapIcon(7);

        return crewType;
    }

    /**
     * Three branches share one pattern: no client or filter disabled, filter enabled with an empty
     * id list, and a non-empty list. The last branch also requires each regular type's id to be in
     * the list. For example, with filter ids [2, 4] and available regular types 1, 2 and 4, only 2
     * and 4 survive.
     */
    public static CrewTypeGroup filterCrewGroups(CrewTypeGroup group) {
        if (group == null || group.getCrewTypes() == null || group.getCrewTypes().isEmpty()) {
            return group;
        }

        GeoObject geoObject = VirtualServicesManager.getInstance().getSelectedCity();
        List<CrewType> oldItems = group.getCrewTypes();
        List<CrewType> items = new ArrayList<>();

        if (geoObject == null) {
            return group;
        }

        // A city with id 0 is treated like no city, so the full unfiltered group is returned.
        if (geoObject.getId() == 0) {
            return group;
        }

        int size = oldItems.size();
        ClientInfo clientInfo = ClientRepository.getInstance().getSelectedClient();
        boolean hasSpecialType = false;

        if (clientInfo == null || !clientInfo.isUseCrewGroupsFilter()) {
            for (int i = 0; i < size; i++) {
                CrewType item = oldItems.get(i);
                // Special types are never copied here. They only set the flag, and only when they
                // are available in the city and the client may use special transport.
                if (item.isSpecial()) {
                    if (isAvailableFor(geoObject, item) && isSpecialVisible(clientInfo, item)) {
                        hasSpecialType = true;
                    }

                    continue;
                }

                if (isAvailableFor(geoObject, item)) {
                    items.add(oldItems.get(i));
                }
            }

            // At most one synthetic item is appended, after all regular types, however many
            // special types qualify.
            if (hasSpecialType) {
                CrewType item = createSpecialItem();

                if (!items.contains(item)) {
                    items.add(item);
                }
            }

            // The source group id and status are carried over, so the new group differs from the
            // input only in its reduced list.
            CrewTypeGroup newGroup = new CrewTypeGroup(group.getGroupId(), items);
            newGroup.setStatus(group.getStatus());
            return newGroup;
        }

        List<Integer> crewGroups = Collections.unmodifiableList(clientInfo.getCrewGroupsFilter());

        if (crewGroups.isEmpty()) {
            for (int i = 0; i < size; i++) {
                CrewType item = oldItems.get(i);
                if (item.isSpecial()) {
                    if (isAvailableFor(geoObject, item) && isSpecialVisible(clientInfo, item)) {
                        hasSpecialType = true;
                    }

                    continue;
                }

                if (isAvailableFor(geoObject, item)) {
                    items.add(oldItems.get(i));
                }
            }

            if (hasSpecialType) {
                CrewType item = createSpecialItem();

                if (!items.contains(item)) {
                    items.add(item);
                }
            }

            CrewTypeGroup newGroup = new CrewTypeGroup(group.getGroupId(), items);
            newGroup.setStatus(group.getStatus());
            return newGroup;
        }

        for (int i = 0; i < size; i++) {
            CrewType item = oldItems.get(i);
            int itemId = item.getCrewTypeId();

            if (item.isSpecial()) {
                if (isAvailableFor(geoObject, item) && isSpecialVisible(clientInfo, item)) {
                    hasSpecialType = true;
                }

                continue;
            }

            if (item.isSpecial()) {
                continue;
            }

            if (isAvailableFor(geoObject, item) && crewGroups.contains(itemId)) {
                items.add(oldItems.get(i));
            }
        }

        if (hasSpecialType) {
            CrewType item = createSpecialItem();

            if (!items.contains(item)) {
                items.add(item);
            }
        }

        CrewTypeGroup newGroup = new CrewTypeGroup(group.getGroupId(), items);
        newGroup.setStatus(group.getStatus());
        return newGroup;
    }

    /**
     * Counterpart of filterCrewGroups for special transport: only special types are returned, each
     * as itself, with no synthetic item. The client's id list applies only when isHour is true,
     * the client has the filter enabled and the list is non-empty. Otherwise every special type
     * available in the city is kept.
     */
    public static CrewTypeGroup filterCrewGroupsForMode(CrewTypeGroup group, boolean isHour) {
        if (group == null || group.getCrewTypes() == null || group.getCrewTypes().isEmpty()) {
            return group;
        }

        GeoObject geoObject = VirtualServicesManager.getInstance().getSelectedCity();
        List<CrewType> oldItems = group.getCrewTypes();
        List<CrewType> items = new ArrayList<>();

        if (geoObject == null) {
            return group;
        }

        if (geoObject.getId() == 0) {
            return group;
        }

        int size = oldItems.size();
        ClientInfo clientInfo = ClientRepository.getInstance().getSelectedClient();

        if (clientInfo == null || !clientInfo.isUseCrewGroupsFilter() || !isHour) {
            for (int i = 0; i < size; i++) {
                CrewType item = oldItems.get(i);
                if (!item.isSpecial()) {
                    continue;
                }

                if (isAvailableFor(geoObject, item)) {
                    items.add(oldItems.get(i));
                }
            }

            CrewTypeGroup newGroup = new CrewTypeGroup(group.getGroupId(), items);
            newGroup.setStatus(group.getStatus());
            return newGroup;
        }

        List<Integer> crewGroups = Collections.unmodifiableList(clientInfo.getCrewGroupsFilter());

        if (crewGroups.isEmpty()) {
            for (int i = 0; i < size; i++) {
                CrewType item = oldItems.get(i);
                if (!item.isSpecial()) {
                    continue;
                }

                if (isAvailableFor(geoObject, item)) {
                    items.add(oldItems.get(i));
                }
            }

            CrewTypeGroup newGroup = new CrewTypeGroup(group.getGroupId(), items);
            newGroup.setStatus(group.getStatus());
            return newGroup;
        }

        for (int i = 0; i < size; i++) {
            CrewType item = oldItems.get(i);
            int itemId = item.getCrewTypeId();

            if (!item.isSpecial()) {
                continue;
            }

            if (isAvailableFor(geoObject, item) && crewGroups.contains(itemId)) {
                items.add(oldItems.get(i));
            }
        }

        CrewTypeGroup newGroup = new CrewTypeGroup(group.getGroupId(), items);
        newGroup.setStatus(group.getStatus());
        return newGroup;
    }

    /**
     * Decides city availability by API version. Below 1.5 a crew type carries a single geo object
     * id, where 0 means every city. From 1.5 on it carries a list, where an empty list means every
     * city. For example, city 12 matches a type with ids [12, 30] or [] but not [30].
     */
    private static boolean isAvailableFor(GeoObject geoObject, CrewType crewType) {
        if (geoObject == null || crewType == null) {
            return false;
        }

        if (AppDataProvider.getInstance().getApiVersion() < 1.5) {
            return geoObject.getId() == crewType.getGeoObjectId() || crewType.getGeoObjectId() == 0;
        }

        return crewType.getGeoObjectIds().contains(geoObject.getId()) || crewType.getGeoObjectIds().isEmpty();
    }

    /**
     * Requires both the client's special-transport permission and a special type; a missing client
     * hides every special type.
     */
    private static boolean isSpecialVisible(ClientInfo clientInfo, CrewType crewType) {
        if (crewType == null || clientInfo == null) {
            return false;
        }

        return clientInfo.isCanUseSpecialTransport() && crewType.isSpecial();
    }

    /**
     * Reapplies the client's default crew group to the shared selection, but only when nothing is
     * selected or a special item is selected. A selected regular type is left alone.
     */
    public static void applySelectionFromLocation() {
        CrewType selected = SelectionManager.getInstance().getSelected();
        if (selected != null && !selected.isSpecial()) {
            return;
        }

        CrewTypeGroup crewGroup = SelectionManager.getInstance().getCurrentSynced();
        ClientInfo clientInfo = ClientRepository.getInstance().getSelectedClient();
        // With the filter off this stays 0, so the loop below would pick a regular type whose id
        // is 0.
        int defaultGroupId = 0;

        if (clientInfo != null && clientInfo.isUseCrewGroupsFilter()) {
            defaultGroupId = clientInfo.getDefaultCrewGroup();
        }

        if (crewGroup == null) {
            return;
        }
        List<CrewType> crewTypes = crewGroup.getCrewTypes();

        if (crewTypes == null || crewTypes.isEmpty()) {
            return;
        }

        CrewType selectedType = SelectionManager.getInstance().getSelected();
        CrewType selectedItem;
        // A special selection is replaced by the group's first type, which serves as the fallback
        // when no default match exists.
        if (selectedType != null && selectedType.isSpecial()) {
            selectedItem = crewTypes.get(0);
        } else {
            selectedItem = selectedType;
        }

        if (selectedItem == null) {
            selectedItem = new DefaultCrewType();
        }

        for (CrewType crewType : crewTypes) {
            if (crewType == null) {
                continue;
            }

            if (crewType.isSpecial()) {
                continue;
            }

            // The first non-null regular type whose id equals the default group id wins over the
            // fallback.
            if (crewType.getCrewTypeId() == defaultGroupId) {
                selectedItem = crewType;
                break;
            }
        }

        SelectionManager.getInstance().setCurrent(selectedItem);
    }

    /**
     * When the client may use special transport and SelectionManager reports items, marks order
     * data cleared and then switches the shared selection to a fresh synthetic special item.
     */
    public static void updateSpecialItemSelection() {
        ClientInfo clientInfo = ClientRepository.getInstance().getSelectedClient();

        if (clientInfo == null || !clientInfo.isCanUseSpecialTransport()) {
            return;
        }

        List<CrewType> items = SelectionManager.getInstance().getItems(false);

        if (items == null || items.isEmpty()) {
            return;
        }

        OrderDataManager.getInstance().setCleared(true);
        CrewType item = createSpecialItem();

        SelectionManager.getInstance().setCurrent(item);
    }

    /**
     * Returns null rather than an empty list when there is no current synced group or it has no
     * types. Otherwise it returns a new list of the non-null regular types, which may be empty.
     */
    public static List<CrewType> getNonSpecialItems() {
        CrewTypeGroup crewTypeGroup = SelectionManager.getInstance().getCurrentSynced();
        if (crewTypeGroup == null) {
            return null;
        }

        List<CrewType> crewTypes = crewTypeGroup.getCrewTypes();
        if (crewTypes == null || crewTypes.isEmpty()) {
            return null;
        }

        List<CrewType> nonSpecialItems = new ArrayList<>();
        for (CrewType crewType : crewTypes) {
            if (crewType == null || crewType.isSpecial()) {
                continue;
            }

            nonSpecialItems.add(crewType);
        }

        return nonSpecialItems;
    }
}

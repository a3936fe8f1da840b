/*
 * Holds the current crew type choice over the cached crew groups and keeps it persisted. Groups
 * are saved to and read from CacheManager, while selection runs on the version narrowed by
 * CrewGroupFilter.filterCrewGroups, and selectedSubject publishes the unfiltered group.
 * updateSelection picks an item from the stored preferred id, the active order state and the
 * client's default crew group. Each choice goes through setSelectedItem, which writes the id to
 * PreferencesStore so a later instance can restore it.
 */
package ru.zenrenix.taxophone.provider.crew.utils;

import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.provider.cache4.CacheManager;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.order.model.ClientInfo;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crew.model.CrewTypeGroup;
import ru.zenrenix.taxophone.provider.crew.model.DefaultCrewType;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.prefs.PreferencesStore;

public class CrewGroupSelector {
    /**
     * A BehaviorSubject replays its latest group to each new subscriber; it stays empty until a
     * non-null group is cached or set.
     */
    public io.reactivex.subjects.BehaviorSubject<CrewTypeGroup> selectedSubject = io.reactivex.subjects.BehaviorSubject.create();

    private CrewType selectedItem;

    /**
     * Restores the selection from the cached groups; the preference read inside updateSelection
     * carries an earlier choice over to this instance.
     */
    public CrewGroupSelector() {
        CrewTypeGroup crewGroups = CacheManager.getInstance().getCurrentCrewGroups();
        updateSelection(CrewGroupFilter.filterCrewGroups(crewGroups), false);
        if (crewGroups != null) {
            selectedSubject.onNext(crewGroups);
        }
    }

    /**
     * Keeps the candidate unless the client filter is on with a positive default group and either
     * the candidate's id is outside a non-empty filter list or mandatory forces reselection. In
     * that case it looks up the default group id in the filtered cached groups, falling back to
     * the first type and then to DefaultCrewType. Example: with filter [3, 5], default 5,
     * candidate id 4 and mandatory false, 4 is not listed, so the type with id 5 is returned if
     * present.
     */
    private CrewType resolveSelection(CrewType selectedItem, boolean mandatory) {
        if (selectedItem == null) {
            return new DefaultCrewType();
        }

        ClientInfo clientInfo = ClientRepository.getInstance().getSelectedClient();
        if (clientInfo == null) {
            return selectedItem;
        }

        if (!clientInfo.isUseCrewGroupsFilter()) {
            return selectedItem;
        }

        int defaultGroupId = clientInfo.getDefaultCrewGroup();
        if (defaultGroupId <= 0) {
            return selectedItem;
        }

        List<Integer> crewGroups = Collections.unmodifiableList(clientInfo.getCrewGroupsFilter());
        if ((crewGroups.isEmpty() || crewGroups.contains(selectedItem.getCrewTypeId())) && !mandatory) {
            return selectedItem;
        }

        CrewTypeGroup crewGroup = CrewGroupFilter.filterCrewGroups(getCrewGroups());

        if (crewGroup == null) {
            return new DefaultCrewType();
        }

        List<CrewType> crewTypes = Collections.unmodifiableList(crewGroup.getCrewTypes());

        if (crewTypes.isEmpty()) {
            return new DefaultCrewType();
        }

        for (CrewType crewType : crewTypes) {
            if (crewType == null) {
                continue;
            }

            if (crewType.getCrewTypeId() == defaultGroupId) {
                return crewType;
            }
        }

        if (crewTypes.get(0) == null) {
            return new DefaultCrewType();
        }

        return crewTypes.get(0);
    }

    public static void saveCrewGroups(CrewTypeGroup crewTypeGroup) {
        CacheManager.getInstance().saveCurrentCrewGroups(crewTypeGroup);
    }

    private boolean hasSpecialItem(CrewTypeGroup crewTypeGroup) {
        if (crewTypeGroup == null) {
            return false;
        }
        List<CrewType> crewTypes = crewTypeGroup.getCrewTypes();

        if (crewTypes == null || crewTypes.isEmpty()) {
            return false;
        }

        for (CrewType crewType : crewTypes) {
            if (crewType == null) {
                continue;
            }

            if (crewType.isSpecial()) {
                return true;
            }
        }

        return false;
    }

    /**
     * An empty stored string reads as -1, the same value setSelectedItem stores for
     * DefaultCrewType, meaning no preference.
     */
    private int getPreferredType() {
        String intCrewId = PreferencesStore.getStringPref("PreferdeCrewGroupType");
        if (intCrewId.equalsIgnoreCase("")) {
            return -1;
        } else {
            return Integer.valueOf(intCrewId);
        }
    }

    public CrewTypeGroup getCrewGroups() {
        return CacheManager.getInstance().getCurrentCrewGroups();
    }

    /**
     * Every selection overwrites the stored preference. DefaultCrewType is stored as -1, so
     * getPreferredType reads it back as no preference.
     */
    public void setSelectedItem(CrewType item) {
        PreferencesStore.putStringPref(
                "PreferdeCrewGroupType",
                (item instanceof DefaultCrewType) ? "-1" : String.valueOf(item.getCrewTypeId())
        );
        selectedItem = item;
    }

    /**
     * Precedence: a missing or empty group gives DefaultCrewType. A stored -100 gives the
     * synthetic special item if the client may use special transport and the group has a special
     * type. Any other stored id gives the matching regular type through resolveSelection.
     * Otherwise the first type decides, depending on whether an order is active.
     */
    public void updateSelection(CrewTypeGroup crewTypeGroup, boolean mandatory) {
        DefaultCrewType defaultCrewType = new DefaultCrewType();

        if (crewTypeGroup == null) {
            setSelectedItem(defaultCrewType);
            OrderDataManager.getInstance().setCleared(false);
            return;
        }

        List<CrewType> list = crewTypeGroup.getCrewTypes();
        int preferredId = getPreferredType();

        if (list == null || list.isEmpty()) {
            setSelectedItem(defaultCrewType);
            OrderDataManager.getInstance().setCleared(false);
            return;
        }

        // -100 is the id of the synthetic special transport item
        if (preferredId == -100) {
            ClientInfo clientInfo = ClientRepository.getInstance().getSelectedClient();
            if (clientInfo != null && clientInfo.isCanUseSpecialTransport() && hasSpecialItem(crewTypeGroup)) {
                CrewType crewType = CrewGroupFilter.createSpecialItem();

                OrderDataManager.getInstance().setCleared(true);
                setSelectedItem(crewType);
                return;
            } else {
                // The special preference can't be honoured, so the cleared flag is reset and
                // selection falls through to the first-type rules.
                OrderDataManager.getInstance().setCleared(false);
            }
        } else if (preferredId != -1) {
            for (CrewType item : list) {
                if (item.getCrewTypeId().equals(preferredId) && !item.isSpecial()) {
                    setSelectedItem(resolveSelection(item, mandatory));
                    return;
                }
            }
        }

        // During an active order, a regular first type yields DefaultCrewType. With no active
        // order, a special first type yields the synthetic item and sets the cleared flag. Every
        // other case resolves the first type.
        if (OrderDataManager.getInstance().isActive()) {
            if (!list.get(0).isSpecial()) {
                setSelectedItem(defaultCrewType);
                return;
            }
        } else if (list.get(0).isSpecial()) {
            CrewType crewType = CrewGroupFilter.createSpecialItem();

            setSelectedItem(crewType);
            OrderDataManager.getInstance().setCleared(true);
            return;
        }

        setSelectedItem(resolveSelection(list.get(0), mandatory));
    }

    public CrewType getSelectedItem() {
        return selectedItem;
    }

    /**
     * Groups are cached before updateSelection because resolveSelection reads them back from
     * CacheManager; null input changes nothing.
     */
    public void setCrewGroups(CrewTypeGroup groups) {
        if (groups != null) {
            CacheManager.getInstance().saveCurrentCrewGroups(groups);
            updateSelection(CrewGroupFilter.filterCrewGroups(groups), false);
            selectedSubject.onNext(groups);
        }
    }

    /**
     * Forces the client's default crew group as the selection, using the filtered cached groups,
     * when the filter is on and the default id is positive. If no type has the default id, the
     * first type is chosen; with no groups, DefaultCrewType is chosen.
     */
    public void selectDefaultItem() {
        ClientInfo clientInfo = ClientRepository.getInstance().getSelectedClient();
        if (clientInfo == null) {
            return;
        }
        if (!clientInfo.isUseCrewGroupsFilter()) {
            return;
        }
        final int defaultGroupId = clientInfo.getDefaultCrewGroup();
        if (defaultGroupId <= 0) {
            return;
        }

        CrewTypeGroup crewGroup = CrewGroupFilter.filterCrewGroups(getCrewGroups());
        CrewType selected;

        if (crewGroup == null) {
            selected = new DefaultCrewType();
        } else {
            List<CrewType> crewTypes = Collections.unmodifiableList(crewGroup.getCrewTypes());

            if (crewTypes.isEmpty()) {
                selected = new DefaultCrewType();
            } else {
                for (CrewType crewType : crewTypes) {
                    if (crewType == null) {
                        continue;
                    }

                    if (crewType.getCrewTypeId() == defaultGroupId) {
                        selected = crewType;
                        setSelectedItem(selected);
                        return;
                    }
                }

                selected = crewTypes.get(0);
            }
        }

        setSelectedItem(selected);
    }

    /**
     * Acts only when the current selection's id is not in the client's filter list; an empty list
     * counts as not listed.
     */
    public void refreshSelection() {
        ClientInfo clientInfo = ClientRepository.getInstance().getSelectedClient();
        if (clientInfo == null) {
            return;
        }
        if (!clientInfo.isUseCrewGroupsFilter()) {
            return;
        }

        CrewType item = getSelectedItem();
        List<Integer> crewGroups = Collections.unmodifiableList(clientInfo.getCrewGroupsFilter());

        if (crewGroups.contains(item.getCrewTypeId())) {
            return;
        }

        int defaultGroupId = clientInfo.getDefaultCrewGroup();
        if (defaultGroupId <= 0) {
            return;
        }

        CrewTypeGroup crewGroup = CrewGroupFilter.filterCrewGroups(getCrewGroups());

        if (crewGroup == null) {
            setSelectedItem(new DefaultCrewType());
        } else {
            List<CrewType> crewTypes = Collections.unmodifiableList(crewGroup.getCrewTypes());

            if (!crewTypes.isEmpty()) {
                // A selected synthetic special item is kept as long as the client may use special
                // transport and the filtered groups still hold a special type.
                if (item.getCrewTypeId() == -100 && clientInfo.isCanUseSpecialTransport()) {
                    for (CrewType crewType : crewTypes) {
                        if (crewType == null) {
                            continue;
                        }

                        if (crewType.isSpecial()) {
                            return;
                        }
                    }
                }

                boolean found = false;
                for (CrewType crewType : crewTypes) {
                    if (crewType == null) {
                        continue;
                    }

                    if (crewType.getCrewTypeId() == defaultGroupId) {
                        setSelectedItem(crewType);
                        found = true;
                        break;
                    }
                }

                // Without a type matching the default id, neither the selection nor the client
                // subject changes.
                if (!found) {
                    return;
                }
            } else {
                setSelectedItem(new DefaultCrewType());
            }
        }

        // Reached only after the selection was changed, so subscribers of the client subject
        // receive the client again after each reselection.
        ClientRepository.getInstance().getClientSubject().onNext(clientInfo);
    }
}

/*
 * Pairs a numeric group id with its list of crew types, plus the status inherited from
 * StatusHolder.
 */
package ru.zenrenix.taxophone.provider.crew.model;

import java.util.List;

import ru.zenrenix.taxophone.provider.validation.StatusHolder;

public class CrewTypeGroup extends StatusHolder {
    private long groupId;
    private List<CrewType> crewTypes;

    /**
     * Unboxing the Long means a null id throws NullPointerException.
     */
    public CrewTypeGroup(Long groupId, List<CrewType> crewTypes) {
        this.groupId = groupId;
        this.crewTypes = crewTypes;
    }

    public long getGroupId() {
        return groupId;
    }

    public List<CrewType> getCrewTypes() {
        return crewTypes;
    }
}

/*
 * Reference to a crew group by id, serialized as a crew_group_id object inside the vehicles lists
 * of bundle drafts and requests.
 */
package ru.zenrenix.taxophone.provider.driver.model;

import com.google.gson.annotations.SerializedName;

public class CrewGroupRef {
    @SerializedName("crew_group_id")
    public int crewGroupId;

    public CrewGroupRef(int crewGroupId) {
        this.crewGroupId = crewGroupId;
    }
}

package ru.zenrenix.taxophone.provider.blacklist.utils;

import java.util.List;

import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;

public class BlacklistUtils {

    // Crew groups kept off the ordinary crews list: the special transport ones
    public static CrewType findHistoryById(int groupId) {
        List<CrewType> crewTypes = SelectionManager.getInstance().getItems(false);
        if (crewTypes == null) return null;

        for (CrewType crewType : crewTypes) {
            if (crewType != null && crewType.isSpecial() && crewType.getCrewTypeId() == groupId) return crewType;
        }

        return null;
    }
}

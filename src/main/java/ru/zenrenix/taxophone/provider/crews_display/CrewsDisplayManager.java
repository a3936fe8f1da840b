package ru.zenrenix.taxophone.provider.crews_display;

public class CrewsDisplayManager {

    private static CrewsDisplayManager instance;

    private boolean crewsVisible = true;

    public static CrewsDisplayManager getInstance() {
        if (instance == null) {
            synchronized (CrewsDisplayManager.class) {
                if (instance == null) {
                    instance = new CrewsDisplayManager();
                }
            }
        }
        return instance;
    }

    public boolean isCrewsVisible() {
        return crewsVisible;
    }

    public void setCrewsVisible(boolean crewsVisible) {
        this.crewsVisible = crewsVisible;
    }
}

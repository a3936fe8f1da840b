/*
 * A crew type whose id is set to 0 after the base constructor runs.
 */
package ru.zenrenix.taxophone.provider.crew.model;

public class DefaultCrewType extends CrewType {
    public DefaultCrewType() {
        super();
        this.crewTypeId = 0;
    }
}

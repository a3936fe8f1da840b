/*
 * Pairs a group id with its tariffs and inherits status tracking from StatusHolder. The list is
 * kept as passed, not copied.
 */
package ru.zenrenix.taxophone.provider.crew2.model;

import java.util.List;

import ru.zenrenix.taxophone.provider.validation.StatusHolder;

public class TariffGroup extends StatusHolder {

    private long id;
    private List<Tariff> tariffs;

    public TariffGroup(Long id, List<Tariff> tariffs) {
        // Unboxing the Long means a null id throws NullPointerException.
        this.id = id;
        this.tariffs = tariffs;
    }

    public long getId() {
        return id;
    }

    public List<Tariff> getTariffs() {
        return tariffs;
    }
}

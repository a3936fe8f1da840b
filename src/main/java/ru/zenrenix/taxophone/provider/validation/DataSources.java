/*
 * Mutable holder that groups four input objects for validation, each with a plain getter and
 * setter and each null until set.
 */
package ru.zenrenix.taxophone.provider.validation;

import ru.zenrenix.taxophone.provider.config.models.ConfigData;
import ru.zenrenix.taxophone.provider.crew.model.CrewTypeGroup;
import ru.zenrenix.taxophone.provider.serverdata.model.ServerData;
import ru.zenrenix.taxophone.provider.crew2.model.TariffGroup;

public class DataSources {
  /**
   * Names differ from types: routeSource holds a TariffGroup, tariffSource a CrewTypeGroup,
   * bonusSource a ConfigData and balanceSource a ServerData.
   */
  private TariffGroup routeSource;
  private CrewTypeGroup tariffSource;
  private ConfigData bonusSource;
  private ServerData balanceSource;

  public TariffGroup getRouteSource() {
    return routeSource;
  }

  public void setBalanceSource(ServerData balanceSource) {
    this.balanceSource = balanceSource;
  }

  public void setTariffSource(CrewTypeGroup tariffSource) {
    this.tariffSource = tariffSource;
  }

  public void setBonusSource(ConfigData bonusSource) {
    this.bonusSource = bonusSource;
  }

  public void setRouteSource(TariffGroup routeSource) {
    this.routeSource = routeSource;
  }

  public CrewTypeGroup getTariffSource() {
    return tariffSource;
  }

  public ConfigData getBonusSource() {
    return bonusSource;
  }

  public ServerData getBalanceSource() {
    return balanceSource;
  }
}

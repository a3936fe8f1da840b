/*
 * Reports whether cancel reasons are switched on by the boolean config key read here.
 */
package ru.zenrenix.taxophone.provider.cancelreasons.api;

import ru.zenrenix.taxophone.provider.config.ConfigManager;

public class CancelReasonFeature {
  public boolean isEnabled() {
    return ConfigManager.getInstance().getBoolean("use_order_cancel_reasons");
  }
}

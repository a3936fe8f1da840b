/*
 * Holds the money breakdown of one order (total, cash, cashless, card and discount sums) together
 * with its note, and derives a payment-type code from those sums when it is built. Sums come in
 * through the constructor and have no setters, so the derived type stays consistent with them. The
 * two format methods turn stored trip values into display text, using the application's string
 * resources and the Distances helper.
 */
package ru.zenrenix.taxophone.provider.order;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.util.Distances;

public class Fare implements Serializable {
    private double total;

    private double cashSum;

    private double cashlessSum;

    private double discount;

    private double cardSum;

    private long durationSeconds;

    private double distance;

    private String note;

    private String paymentType;

    private double walletAmount;

    private String cardId;

    public Fare(double total, String note, String paymentType, double cashSum, double cashlessSum, double discount,
                double cardSum) {
        this.total = total;
        this.cashSum = cashSum;
        this.cashlessSum = cashlessSum;
        this.discount = discount;
        this.cardSum = cardSum;

        this.note = note;

        // Derived once here from the sums just assigned, so it must run after them.
        updatePaymentType();
    }

    /**
     * Card wins over any other split; otherwise both cash and cashless above zero give
     * "cashless_n_cash", cashless alone gives "cashless", and everything else, including all
     * zeros, falls back to "cash". Example: card 0, cash 100, cashless 50 gives "cashless_n_cash".
     */
    private void updatePaymentType() {
        paymentType = cardSum > 0
                ? "card"
                : (cashSum > 0 && cashlessSum > 0 ? "cashless_n_cash" : (cashlessSum > 0 ? "cashless" : "cash"));
    }

    public String getPaymentType() {
        return paymentType;
    }

    public double getWalletAmount() {
        return walletAmount;
    }

    public String getCardId() {
        return cardId;
    }

    public String getNote() {
        return note;
    }

    public double getTotal() {
        return total;
    }

    public double getCashSum() {
        return cashSum;
    }

    public double getCashlessSum() {
        return cashlessSum;
    }

    public double getDiscount() {
        return discount;
    }

    public double getCardSum() {
        return cardSum;
    }

    public long getDurationSeconds() {
        return durationSeconds;
    }

    public double getDistance() {
        return distance;
    }

    /**
     * Splits the seconds into whole hours and leftover minutes and drops the remaining seconds.
     * Example: 3725 s gives 1 hour and 62 - 60 = 2 minutes. Under one hour only the minutes-only
     * resource is used, so 59 s shows as 0 minutes.
     */
    public String formatDuration() {
        long hours   = TimeUnit.SECONDS.toHours(durationSeconds);
        long minutes = TimeUnit.SECONDS.toMinutes(durationSeconds) - (TimeUnit.SECONDS.toHours(durationSeconds)*60);

        if (hours == 0) {
            return TaxophoneApplication.getInstance().getString(R.string.time_minutes_abbr, minutes);
        } else {
            return TaxophoneApplication.getInstance().getString(R.string.time_hours_minutes_abbr, hours, minutes);
        }
    }

    /**
     * The number is formatted first and then the unit is attached.
     */
    public String formatDistance() {
        return Distances.distanceWithUnit(Distances.formatDistance(distance));
    }
}

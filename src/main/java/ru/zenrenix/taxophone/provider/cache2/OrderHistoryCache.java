/*
 * Persists order records and crew summaries as Java-serialized files, one per key, in an
 * orders_history folder under the app cache directory, and reads them back. Every entry point
 * first checks the key through isValidKey, which also creates the folder on demand. Age is taken
 * from each file's last-modified time: save refreshes it for an entry under an hour old instead of
 * rewriting it, and clearExpired deletes files past that hour. load turns the stored OrderInfo
 * into an Order through toOrderModel, while loadSummary returns the stored Crew as it was read.
 * I/O errors are logged and become null, an empty model or a skipped write rather than being
 * thrown.
 */
package ru.zenrenix.taxophone.provider.cache2;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.order.Fare;
import ru.zenrenix.taxophone.provider.order.OrderDetails;
import ru.zenrenix.taxophone.provider.order.OrderInfo;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.models.order.details.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order.details.Feedback;
import ru.zenrenix.taxophone.provider.order_provider.models.order.details.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order.details.OrderOptions;

class OrderHistoryCache {
    /**
     * Resolved once when the class is loaded, so the application instance must exist before first
     * use.
     */
    private static final File cacheDir = new File(TaxophoneApplication.getInstance().getCacheDir(), "orders_history");

    /**
     * A null record, or a record without details, yields a blank Order with nothing set. Otherwise
     * only fields that are present are copied, so absent addresses, requirements, comment or
     * payment leave the Order's own defaults.
     */
    private Order toOrderModel(OrderInfo userOrder) {
        Order order = new Order();

        if (userOrder == null) {
            return order;
        }

        OrderDetails details = userOrder.getDetails();

        if (details == null) {
            return order;
        }

        order.setOrderId(userOrder.getOrderId());
        if (userOrder.getAddresses() != null && !userOrder.getAddresses().isEmpty()) {
            order.setAddresses(userOrder.getAddresses());
        }

        order.setFinishTime(userOrder.getFinishTime());

        // A CrewInfo is attached whenever details exist, even when the record has no zone; in that
        // case its id and driver name stay unset.
        CrewInfo crew = new CrewInfo();
        Crew cachedCrew = userOrder.getZone();
        if (cachedCrew != null) {
            crew.setCrewId(cachedCrew.getItemId());
            crew.setDriverName(cachedCrew.getDriverName());
        }
        order.setCrewInfo(crew);

        if (details.getPayment() != null) {
            order.setFeedback(new Feedback(details.getPayment().getRating(), details.getPayment().getText()));
        }

        if (details.getOptionIds() != null && !details.getOptionIds().isEmpty()) {
            order.setRequirements(details.getOptionIds());
        }

        // The tariff name comes from details but is set only together with the fare fields.
        // Without a fare, no OrderOptions is attached and the tariff name is dropped.
        OrderOptions orderOptions = new OrderOptions();
        Fare fare = details.getFare();
        if (fare != null) {
            orderOptions.setTariffName(details.getTariffName());
            orderOptions.setPaymentType(fare.getPaymentType());
            orderOptions.setDiscount(fare.getDiscount());
            orderOptions.setTotalCost(fare.getTotal());
            orderOptions.setBonus(fare.getWalletAmount());
            order.setOrderOptions(orderOptions);
        }

        if (!TextUtils.isEmpty(details.getComment())) {
            order.setComment(details.getComment());
        }
        order.setFare(fare);

        return order;
    }

    /**
     * Example: a file last modified at 1000 ms becomes expired once the clock passes 3601000 ms;
     * exactly at that moment it still counts as valid.
     */
    private boolean isExpired(long timeOfCreation) {
        // entries live for one hour
        return timeOfCreation + 3600000L < System.currentTimeMillis();
    }

    /**
     * Returns false only when the folder is missing and cannot be created; mkdir makes just the
     * last folder level.
     */
    private boolean ensureDirectory() {
        if (cacheDir.exists()) {
            return true;
        }
        try {
            return cacheDir.mkdir();
        } catch (SecurityException e) {
            AppLogger.getInstance().logException(e);
            return false;
        }
    }

    /**
     * The folder check runs first, so even a call with an empty key may create the folder.
     */
    private boolean isValidKey(String key) {
        return ensureDirectory() && !TextUtils.isEmpty(key);
    }

    /**
     * Null comes back for an empty key, a missing file or a read error.
     */
    Crew loadSummary(String key) {
        if (!isValidKey(key)) {
            return null;
        }
        File input = new File(cacheDir, key);
        Crew order = null;
        FileInputStream fileIn = null;
        ObjectInputStream in = null;
        try {
            if (!input.exists()) {
                return order;
            }
            fileIn = new FileInputStream(input);
            in = new ObjectInputStream(fileIn);
            order = (Crew) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            AppLogger.getInstance().logException(e);
        } finally {
            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (IOException e) {
                    AppLogger.getInstance().logException(e);
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    AppLogger.getInstance().logException(e);
                }
            }
        }
        return order;
    }

    /**
     * Because save refreshes the timestamp on repeat saves, an entry saved again within the hour
     * survives for a further hour from that save.
     */
    void clearExpired() {
        if (!ensureDirectory()) {
            return;
        }

        File[] files = cacheDir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }

        for (File item : files) {
            long timeOfCreation = item.lastModified();
            if (isExpired(timeOfCreation)) {
                // The result of delete is not checked, so a file that could not be removed is
                // tried again on the next call.
                item.delete();
            }
        }
    }

    /**
     * The key is used directly as the file name, so orders and summaries share one namespace. The
     * object must be serializable; otherwise writeObject throws NotSerializableException, an
     * IOException, which is logged.
     */
    void save(Object input, String key) {
        if (!isValidKey(key)) {
            return;
        }

        File output = new File(cacheDir, key);

        if (output.exists()) {
            long timeOfCreation = output.lastModified();
            // a still valid entry only gets its timestamp refreshed
            if (!isExpired(timeOfCreation)) {
                output.setLastModified(System.currentTimeMillis());
                return;
            }
            // Only an entry older than an hour reaches this point and is replaced with the new
            // object.
            output.delete();
        }

        FileOutputStream fileOut = null;
        ObjectOutputStream out = null;
        try {
            fileOut = new FileOutputStream(output);
            out = new ObjectOutputStream(fileOut);
            out.writeObject(input);
        } catch (IOException e) {
            AppLogger.getInstance().logException(e);
        } finally {
            // The object stream is closed first so its buffered bytes are flushed into the file
            // stream before that stream closes.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    AppLogger.getInstance().logException(e);
                }
            }
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                    AppLogger.getInstance().logException(e);
                }
            }
        }
    }

    /**
     * For a valid key this never returns null: a missing file or a failed read passes null into
     * toOrderModel, which returns a blank Order. Null comes back only for an empty key or an
     * unavailable folder.
     */
    Order load(String key) {
        if (!isValidKey(key)) {
            return null;
        }

        File input = new File(cacheDir, key);
        OrderInfo userOrder = null;
        FileInputStream fileIn = null;
        ObjectInputStream in = null;
        try {
            if (!input.exists()) {
                return toOrderModel(userOrder);
            }
            fileIn = new FileInputStream(input);
            in = new ObjectInputStream(fileIn);
            userOrder = (OrderInfo) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            AppLogger.getInstance().logException(e);
        } finally {
            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (IOException e) {
                    AppLogger.getInstance().logException(e);
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    AppLogger.getInstance().logException(e);
                }
            }
        }
        return toOrderModel(userOrder);
    }

    /**
     * A key whose file does not exist counts as removed and returns true. False means an empty
     * key, no folder, or a failed delete.
     */
    boolean remove(String key) {
        if (!isValidKey(key)) {
            return false;
        }

        File file = new File(cacheDir, key);
        if (!file.exists()) {
            return true;
        }
        try {
            return file.delete();
        } catch (SecurityException e) {
            return false;
        }
    }
}

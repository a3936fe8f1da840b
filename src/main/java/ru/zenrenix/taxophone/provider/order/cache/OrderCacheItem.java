/*
 * A cached order-address record, built either from an address about to be ordered or from a
 * recent-address suggestion, with coordinates, tariff, status, creation time and a SHA-1
 * fingerprint of its from and to addresses. Through Coordinates and Labeled it exposes its
 * position and uses the from-address as its label. equals compares the stored fields one by one,
 * and two nested comparators sort cached items either by an assigned sort key or by creation time.
 */
package ru.zenrenix.taxophone.provider.order.cache;

import java.security.MessageDigest;
import java.util.Comparator;
import java.util.Date;

import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.suggest.model.RecentAddress;
import ru.zenrenix.taxophone.util.Coordinates;
import ru.zenrenix.taxophone.util.Labeled;

public class OrderCacheItem implements Coordinates, Labeled {
    private Integer serverId;

    private String fromAddress;

    private String toAddress;

    private String details;

    private double latitude;

    private double longitude;

    private String tariffName;

    private String sortKey;

    private int status;

    private Date createdAt;

    private String contentHash;

    public OrderCacheItem() {}

    /**
     * Fills the item from an address about to become an order: status starts at 1, createdAt is
     * the construction time, and serverId comes from the rank. contentHash is computed only after
     * fromAddress and toAddress are set, because it hashes their concatenation.
     */
    public OrderCacheItem(AddressBeforeCreating addressBeforeCreating) {
        this.fromAddress = addressBeforeCreating.getLabel();
        this.toAddress = addressBeforeCreating.getBuilding();
        this.details = addressBeforeCreating.getEntrance();
        this.latitude = addressBeforeCreating.getLatitude();
        this.longitude = addressBeforeCreating.getLongitude();
        this.tariffName = addressBeforeCreating.getSource();
        this.status = 1;
        this.createdAt = new Date();
        this.contentHash = sha1Hex(this.fromAddress + this.toAddress);
        this.serverId = addressBeforeCreating.getRank();
    }

    /**
     * Here status carries the use count and createdAt the last-used date, both taken from the
     * suggestion. serverId is not assigned, so it stays null.
     */
    public OrderCacheItem(RecentAddress recentAddress) {
        this.fromAddress = recentAddress.getValue();
        this.toAddress = recentAddress.getTitle();
        this.details = recentAddress.getEntrance();
        this.latitude = recentAddress.getLatitude();
        this.longitude = recentAddress.getLongitude();
        this.tariffName = recentAddress.getKind();
        this.status = recentAddress.getCount();
        this.createdAt = recentAddress.getLastDate();
        this.contentHash = sha1Hex(this.fromAddress + this.toAddress);
    }

    // Hex-encoded SHA-1 of the input, or null if hashing fails
    private String sha1Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(input.getBytes("UTF-8"));
            byte[] bytes = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Adding 0x100 forces three hex digits, so substring(1) leaves a zero-padded pair.
                // For example, byte 0x0A gives 266, which prints as "10a" and is cut to "0a".
                // Without it, small bytes would lose their leading zero.
                sb.append(Integer.toString((b & 0xFF)+0x100,16).substring(1));
            }
            return sb.toString();
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }
        return null;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setServerId(Integer serverId) {
        this.serverId = serverId;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public boolean isValid() {
        // Coordinates of exactly (0, 0) count as unset. A point with either value nonzero, such as
        // (0, 37.6), is valid.
        return !((latitude == 0) && (longitude == 0));
    }

    public Integer getServerId() {
        return serverId;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    /**
     * Returns the same value as getLatitude. equals reads the other item's coordinates through
     * this method and getLongitude2.
     */
    public double getLatitude2() {
        return latitude;
    }

    public void setTariffName(String tariffName) {
        this.tariffName = tariffName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OrderCacheItem that = (OrderCacheItem) o;

        // Each reference field matches only when it is non-null on both sides and equal. So two
        // items that both lack a serverId are equal only if they are the same object.
        boolean serverIdOk = this.serverId != null && that.getServerId() != null && this.serverId.equals(that.getServerId());
        boolean fromAddressOk = this.fromAddress != null && that.getLabel() != null && this.fromAddress.equals(that.getLabel());

        boolean toAddressOk = this.toAddress != null && that.getToAddress() != null && this.toAddress.equals(that.getToAddress());
        boolean detailsOk = this.details != null && that.getDetails() != null && this.details.equals(that.getDetails());

        boolean latitudeOk = this.latitude == that.getLatitude2();
        boolean longitudeOk = this.longitude == that.getLongitude2();

        boolean tariffOk = this.tariffName != null && that.getTariffName() != null && this.tariffName.equals(that.getTariffName());
        boolean statusOk = this.status == that.getStatus();
        boolean contentHashOk = this.contentHash != null && that.getContentHash() != null && this.contentHash.equals(that.getContentHash());

        // Equality holds only when all nine checks pass. sortKey and createdAt are not compared.
        return !(
            !serverIdOk
            || !fromAddressOk
            || !toAddressOk
            || !detailsOk
            || !latitudeOk
            || !longitudeOk
            || !tariffOk
            || !statusOk
            || !contentHashOk
        );
    }

    public double getLongitude2() {
        return longitude;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    public String getTariffName() {
        return tariffName;
    }

    /**
     * The Labeled label is the from-address, and equals reads the other item's from-address
     * through this method.
     */
    @Override
    public String getLabel() {
        return fromAddress;
    }

    public int getStatus() {
        return status;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getContentHash() {
        return contentHash;
    }

    public void setContentHash(String contentHash) {
        this.contentHash = contentHash;
    }

    public String getSortKey() {
        return sortKey;
    }

    public static class SortKeyComparator implements Comparator<OrderCacheItem> {
        public int compareBySortKey(final OrderCacheItem address1, final OrderCacheItem address2) {
            // A null item or a null key returns 0, so that item counts as equal to whatever it is
            // compared with. Otherwise keys follow String.compareTo, so "a1" sorts before "b0".
            if ((address1 == null) || (address2 == null) || address1.getSortKey() == null || address2.getSortKey() == null) {
                return 0;
            } else {
                return address1.getSortKey().compareTo(address2.getSortKey());
            }
        }

        @Override
        public int compare(final OrderCacheItem address1, final OrderCacheItem address2) {
            return compareBySortKey(address1, address2);
        }
    }

    // Newest first
    public static class CreatedAtComparator implements Comparator<OrderCacheItem> {
        @Override
        public int compare(final OrderCacheItem address1, final OrderCacheItem address2) {
            return compareByCreatedAt(address1, address2);
        }


        /**
         * The arguments are swapped to give descending order. If item1 was created later,
         * item2.compareTo(item1) is negative and item1 sorts first. A null item or a null date
         * returns 0.
         */
        public int compareByCreatedAt(final OrderCacheItem item1, final OrderCacheItem item2) {
            if ((item1 == null) || (item2 == null) || item1.getCreatedAt() == null || item2.getCreatedAt() == null) {
                return 0;
            } else {
                return item2.getCreatedAt().compareTo(item1.getCreatedAt());
            }
        }
    }
}

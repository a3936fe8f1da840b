/*
 * Holds one client's account data as Gson reads it from JSON, matched to keys by the
 * SerializedName annotations. It covers identity, employee, client type, email settings, the crew
 * group filter, cashless balance limits, bonus limits and referral codes. Keys absent from the
 * reply leave fields at Java defaults, so numbers read 0, flags false, and strings and the list
 * null. Only email, email informing and client type can be changed after parsing; every other
 * field is exposed only through a getter, if at all.
 */
package ru.zenrenix.taxophone.provider.order.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Хранит информацию о клиенте.
 */
public class ClientInfo {
    /**
     * Together with name, these are the only fields equals compares.
     */
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("employee_id")
    private int employeeId;

    @SerializedName("employee_name")
    private String employeeName;

    /**
     * Raw string. getClientType, isEntity and isIndividual all compare it case-sensitively with
     * "entity" and "individual".
     */
    @SerializedName("client_type")
    private String clientType;

    @SerializedName("taxophone_can_view_balance")
    private boolean taxophoneCanViewBalance;

    /** Можно ли применять реферальные коды в приложении. */
    @SerializedName("can_use_referral_codes")
    private boolean canUseReferralCodes;

    /** Можно ли применять промо-коды в приложении. */
    @SerializedName("can_use_promo_codes")
    private boolean canUsePromoCodes;

    /** Можно ли назначать специальные транспорты. */
    @SerializedName("can_use_special_transport")
    private boolean canUseSpecialTransport;

    @SerializedName("email")
    private String email;

    @SerializedName("use_email_informing")
    private boolean useEmailInforming;

    @SerializedName("use_crew_groups_filter")
    private boolean useCrewGroupsFilter;

    @SerializedName("default_crew_group")
    private int defaultCrewGroup;

    /**
     * Null when the reply has no crew_groups_filter key, whatever useCrewGroupsFilter holds.
     */
    @SerializedName("crew_groups_filter")
    private List<Integer> crewGroupsFilter;

    @SerializedName("use_cashless")
    private boolean useCashless;

    @SerializedName("balance")
    private double balance;

    /**
     * Each limit below comes with its own use flag under a separate key; the class exposes the
     * flag and the amount separately and does not combine them.
     */
    @SerializedName("use_min_balance")
    private boolean useMinBalance;

    @SerializedName("min_balance")
    private double minBalance;

    @SerializedName("use_min_balance_for_use_cashless")
    private boolean useMinBalanceForCashless;

    @SerializedName("min_balance_for_use_cashless")
    private double minBalanceForCashless;

    @SerializedName("can_use_bonus")
    private boolean canUseBonus;

    @SerializedName("bonus_balance")
    private double bonusBalance;

    @SerializedName("use_min_balance_for_use_bonus")
    private boolean useMinBalanceForBonus;

    @SerializedName("min_balance_for_use_bonus")
    private double minBalanceForBonus;

    @SerializedName("use_max_bonus_sum")
    private boolean useMaxBonusSum;

    @SerializedName("max_bonus_sum")
    private double maxBonusSum;

    @SerializedName("referral_code")
    private String referralCode;

    @SerializedName("invite_referral_code")
    private String inviteReferralCode;

    @SerializedName("invite_referral_code_used")
    private boolean inviteReferralCodeUsed;

    public boolean isCanUseReferralCodes() {
        return canUseReferralCodes;
    }

    public boolean isCanUsePromoCodes() {
        return canUsePromoCodes;
    }

    public boolean isCanUseSpecialTransport() {
        return canUseSpecialTransport;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setUseEmailInforming(boolean useEmailInforming) {
        this.useEmailInforming = useEmailInforming;
    }

    public boolean isCanUseBonus() {
        return canUseBonus;
    }

    public double getBonusBalance() {
        return bonusBalance;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public boolean isUseMinBalanceForBonus() {
        return useMinBalanceForBonus;
    }

    public double getMinBalanceForBonus() {
        return minBalanceForBonus;
    }

    public boolean isUseMaxBonusSum() {
        return useMaxBonusSum;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ClientInfo that = (ClientInfo) o;

        // The receiver's name must be non-null because equalsIgnoreCase is called on it; a null
        // name on the other side just gives false.
        return id == that.id && name.equalsIgnoreCase(that.name);
    }

    public double getMaxBonusSum() {
        return maxBonusSum;
    }

    public double getBalance() {
        return balance;
    }

    public boolean isUseMinBalanceForCashless() {
        return useMinBalanceForCashless;
    }

    public double getMinBalanceForCashless() {
        return minBalanceForCashless;
    }

    public boolean isUseMinBalance() {
        return useMinBalance;
    }

    public double getMinBalance() {
        return minBalance;
    }

    public boolean isUseCashless() {
        return useCashless;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public String getInviteReferralCode() {
        return inviteReferralCode;
    }

    public boolean isInviteReferralCodeUsed() {
        return inviteReferralCodeUsed;
    }

    public String getEmail() {
        return email;
    }

    public boolean isUseEmailInforming() {
        return useEmailInforming;
    }

    public boolean isUseCrewGroupsFilter() {
        return useCrewGroupsFilter;
    }

    public int getDefaultCrewGroup() {
        return defaultCrewGroup;
    }

    public List<Integer> getCrewGroupsFilter() {
        return crewGroupsFilter;
    }

    @Override
    public String toString() {
        // Labels here differ from the JSON keys: for example, balance appears as cashlessValue and
        // useCashless as useCashlessByDefault, so read log output by field, not by key.
        return "ClientInfo{" +
                "name=" + name +
                " useBonus=" + canUseBonus +
                ", bonusValue=" + bonusBalance +
                ", useBonusLeft=" + useMinBalanceForBonus +
                ", bonusLeft=" + minBalanceForBonus +
                ", useBonusMax=" + useMaxBonusSum +
                ", bonusMax=" + maxBonusSum +
                ", cashlessValue=" + balance +
                ", useCashlessLeft=" + useMinBalanceForCashless +
                ", cashlessLeft=" + minBalanceForCashless +
                ", useCashlessMinLimit=" + useMinBalance +
                ", cashlessMinLimit=" + minBalance +
                ", useCashlessByDefault=" + useCashless +
                ", refCodeForSharing='" + referralCode + '\'' +
                ", refCodeFromUsers='" + inviteReferralCode + '\'' +
                ", isRefCodeFromUsersUsed=" + inviteReferralCodeUsed +
                ", email='" + email + '\'' +
                ", useEmailInforming=" + useEmailInforming +
                ", useCrewGroupsFilter=" + useCrewGroupsFilter +
                ", defaultCrewGroup=" + defaultCrewGroup +
                ", crewGroupsFilter=" + crewGroupsFilter +
                ", id=" + id +
                ", employeeId=" + employeeId +
                ", employeeName=" + employeeName +
                ", clientType=" + clientType +
                ", taxophoneCanViewBalance=" + taxophoneCanViewBalance +
                ", canUseReferralCodes=" + canUseReferralCodes +
                ", canUsePromoCodes=" + canUsePromoCodes +
                ", canUseSpecialTransport=" + canUseSpecialTransport +
                '}';
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ClientType getClientType() {
        // A null clientType makes this switch throw NullPointerException. Any other unknown
        // string, such as "Entity" with a capital letter, falls through to INDIVIDUAL.
        switch (clientType) {
            case "entity":
                return ClientType.ENTITY;
            case "individual":
                return ClientType.INDIVIDUAL;
        }

        return ClientType.INDIVIDUAL;
    }

    public boolean isEntity() {
        // Unlike getClientType, an unknown type makes both isEntity and isIndividual return false,
        // and a null type throws.
        return clientType.equals("entity");
    }

    public boolean isIndividual() {
        return clientType.equals("individual");
    }

    public boolean isTaxophoneCanViewBalance() {
        return taxophoneCanViewBalance;
    }

    /**
     * Typed form of clientType, produced only by getClientType.
     */
    public enum ClientType {
        ENTITY, INDIVIDUAL
    }
}

/*
 * Holds a preliminary cost estimate: a list of per-crew-group costs and an optional route of
 * GeoPoints. getSelectedCost asks SelectionManager for the selected crew type and returns the
 * first cost whose crewGroupId matches that type's id. When there is no selection or no match, it
 * returns a new empty Cost with cost 0.0, kind NORMAL and a null comment. Equality compares only
 * the costs lists, by position, and ignores the route.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.view.view.cancel.GeoPoint;

public class OrderPreliminaryInfo {

    @Keep
    public enum TariffKind {
        @SerializedName("normal")
        NORMAL,
        @SerializedName("increased")
        INCREASED,
        @SerializedName("reduced")
        REDUCED;
    }

    @Keep
    public static class Cost {

        @SerializedName("tariff_comment")
        private String tariffComment;

        @SerializedName("crew_group_id")
        private int crewGroupId;

        @SerializedName("cost")
        private double cost;

        /**
         * NORMAL is the value a Cost keeps when it is created without a tariff_kind, as the
         * fallback in getCostForCrewType is.
         */
        @SerializedName("tariff_kind")
        private TariffKind tariffKind = TariffKind.NORMAL;

        Cost() {}

        public double getCost() {
            return this.cost;
        }
        public String getTariffComment() {
            return this.tariffComment;
        }
        public TariffKind getTariffKind() {
            return this.tariffKind;
        }

        /**
         * Compares group id, amount and kind, and ignores tariffComment. Double.compare treats NaN
         * as equal to NaN and 0.0 as different from -0.0.
         */
        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            Cost cost1 = (Cost) obj;

            if (crewGroupId != cost1.crewGroupId) return false;
            if (Double.compare(cost1.cost, cost) != 0) return false;
            //noinspection RedundantIfStatement
            if (tariffKind != cost1.tariffKind) return false;

            return true;
        }

    }

    @SerializedName("costs")
    private List<Cost> costs;

    @SerializedName("route")
    private GeoPoint[] route;

    /**
     * Returns false when either list is null, so two infos that both lack costs are still unequal.
     * Elements are paired by index, so [A, B] and [B, A] differ.
     */
    private boolean costsEqual(List<Cost> list1, List<Cost> list2) {
        if (list1 == null || list2 == null) {
            return false;
        }

        if (list1.size() != list2.size()) {
            return false;
        }

        int size = list1.size();
        for (int i = 0; i < size; i++) {
            Cost cost1 = list1.get(i);
            Cost cost2 = list2.get(i);
            if (!cost1.equals(cost2)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Skips null entries and returns the first match, so a duplicate crewGroupId later in the list
     * is never returned. For example, for a crew type with id 3 and costs with groups [1, 3, 3],
     * the first group-3 entry is returned.
     */
    public Cost getCostForCrewType(CrewType crewType) {
        if (crewType == null) {
            return new Cost();
        }

        if (this.costs != null) {
            for (Cost cost : this.costs) {
                if (cost != null && cost.crewGroupId == crewType.getCrewTypeId().intValue()) {
                    return cost;
                }
            }
        }

        return new Cost();
    }

    public void setRoute(GeoPoint[] route) {

        this.route = route;
    }

    /**
     * Returns a new empty array when no route is set, so callers can iterate the result without a
     * null check.
     */
    public GeoPoint[] getRoute() {
        return (this.route != null) ? this.route : new GeoPoint[0];
    }

    /**
     * The result depends on the current selection in SelectionManager, so two calls can return
     * different costs if the selection changes between them.
     */
    public Cost getSelectedCost() {
        return getCostForCrewType(SelectionManager.getInstance().getSelected());
    }

    /**
     * Two infos count as equal when their costs match element by element. A different route does
     * not make them unequal.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;

        if (obj == null || getClass() != obj.getClass()) return false;

        OrderPreliminaryInfo that = (OrderPreliminaryInfo) obj;

        return costsEqual(costs, that.costs);
    }

}

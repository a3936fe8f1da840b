/*
 * Orders language options for display: the system option first, then the default one, then
 * ordinary languages sorted by code, with the "ar" option placed after all of them. The raw
 * compare casts both arguments and delegates to compareItems, which ranks each option with
 * getSortRank.
 */
package ru.zenrenix.taxophone.provider.locale.language;

import java.util.Comparator;

public class LanguageComparator implements Comparator {

    /**
     * A USUAL option, or any other kind reaching the default branch, gets rank 2, except code
     * "ar", which gets 3 so it sorts last.
     */
    private int getSortRank(LanguageOption option) {
        LanguageOption.LanguageKind kind = option.getKind();
        switch (kind) {
            case SYSTEM:
                return 0;
            case DEFAULT:
                return 1;
            case USUAL:
            default:
                if (option.getLanguage().equals("ar")) {
                    return 3;
                }

                return 2;
        }
    }

    public int compareItems(LanguageOption left, LanguageOption right) {
        Integer leftRank = getSortRank(left);
        Integer rightRank = getSortRank(right);
        // Only two rank-2 options fall back to code order, so "de" sorts before "en". Two options
        // that share rank 0, 1 or 3 compare as equal.
        if (leftRank == 2 && rightRank == 2) {
            return left.getLanguage().compareTo(right.getLanguage());
        }

        return leftRank.compareTo(rightRank);
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        // Arguments that are not LanguageOption instances fail the cast with ClassCastException.
        return compareItems((LanguageOption) lhs, (LanguageOption) rhs);
    }
}

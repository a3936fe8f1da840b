/*
 * Value object pairing a language code with its kind (system, default or ordinary), used as a
 * sortable list entry. Equality and hashing both cover the two fields.
 */
package ru.zenrenix.taxophone.provider.locale.language;

public class LanguageOption {

    public enum LanguageKind {
        SYSTEM,
        DEFAULT,
        USUAL
    }

    private String language = "";

    private LanguageKind kind;

    public LanguageOption(String lang, LanguageKind kind) {
        this.language = lang;
        this.kind = kind;
    }

    public String getLanguage() {
        return language;
    }

    public LanguageKind getKind() {
        return kind;
    }

    /**
     * Both fields feed the hash, matching equals. Options that are equal by code and kind
     * therefore hash alike and work as set or map keys.
     */
    @Override
    public int hashCode() {
        int result = 17;

        result = 31 * result + language.hashCode();
        result = 31 * result + kind.hashCode();

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        LanguageOption other = (LanguageOption) obj;

        if (!language.equals(other.language)) return false;
        // Enum constants are singletons, so identity comparison is enough here.
        if (kind != other.kind) return false;

        return true;
    }

}

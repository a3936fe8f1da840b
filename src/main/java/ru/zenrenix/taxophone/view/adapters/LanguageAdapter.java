/*
 * Shows the language choices on the settings screen as a RecyclerView list, colouring each row and
 * making it clickable either by its language kind or by whether it is the current locale.
 * setLanguages replaces the backing list and refreshes it. RecyclerView then calls
 * onCreateViewHolder, which inflates a row into a LanguageViewHolder, and onBindViewHolder, which
 * hands the option at that position to the holder's bind. bind formats the name through the outer
 * formatLanguageName and picks one of two colouring modes, fixed per holder from the LocaleManager
 * singleton.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.locale.LocaleManager;
import ru.zenrenix.taxophone.provider.locale.language.LanguageOption;
import ru.zenrenix.taxophone.view.adapters.selectable.SelectableAdapter;

/**
 * Адаптер списка языков для экрана настроек.
 */

public class LanguageAdapter extends SelectableAdapter {

    /**
     * Starts empty, so getItemCount returns zero until setLanguages is called.
     */
    private List<LanguageOption> languages = new ArrayList<>();
    /**
     * Needed for string resources and colours while binding rows, since holders reach it through
     * the outer instance.
     */
    private Context context;

    public LanguageAdapter(Context context) {
        this.context = context;
    }

    /**
     * Форматирует язык в строку.
     */
    private String formatLanguageName(LanguageOption lang) {
        String language = lang.getLanguage();

        // A Locale built from the bare language code names itself in its own language, for example
        // "ru" gives "русский", which the last step turns into "Русский".
        Locale locale = new Locale(language);
        String displayName = locale.getDisplayName(locale);

        // This replaces the name for the "tg" code with a fixed spelling, and it runs before the
        // kind switch so that a DEFAULT entry still wraps it.
        if (lang.getLanguage().equals("tg"))
            displayName = "тоҷикӣ";

        // SYSTEM discards the computed name and uses a fixed resource text, DEFAULT passes the
        // name as the format argument of its resource, and any other kind keeps the name as
        // computed.
        switch (lang.getKind()) {
            case SYSTEM:
                displayName = context.getString(R.string.provider_locale_system_lang);
                break;
            case DEFAULT:
                displayName = context.getString(R.string.provider_locale_default_lang, displayName);
                break;
        }

        // Первую букву названия делаем заглавной
        return displayName.substring(0, 1).toUpperCase() + displayName.substring(1);
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createLanguageViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindLanguage((LanguageViewHolder) holder, position);
    }

    /**
     * Keeps the passed list itself, not a copy, and redraws every row because no changed positions
     * are reported.
     */
    public void setLanguages(List<LanguageOption> languages) {
        this.languages = languages;
        this.notifyDataSetChanged();
    }

    /**
     * onBindViewHolder casts the holder, so only holders made by createLanguageViewHolder may
     * reach here.
     */
    public void bindLanguage(LanguageViewHolder holder, int position) {
        LanguageOption lang = languages.get(position);
        holder.bind(lang, position);
    }

    public LanguageViewHolder createLanguageViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_lang, parent, false);
        return new LanguageViewHolder(view);
    }

    /**
     * ViewHolder для языков.
     */
    class LanguageViewHolder extends RecyclerView.ViewHolder {
        private ViewGroup container;
        private TextView title;
        /**
         * Read once when the holder is created, so a later change in LocaleManager's state reaches
         * only holders created afterwards.
         */
        private boolean useSystemColors;

        LanguageViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.item_lang_view);
            title = itemView.findViewById(R.id.item_lang_title);
            useSystemColors = LocaleManager.getInstance().isLanguageUnsupported();
        }

        /**
         * Окрашивает элемент в зависимости от его типа.
         */
        private void applyKindColors(LanguageOption language, int position) {
            LanguageOption.LanguageKind kind = language.getKind();

            if (kind.equals(LanguageOption.LanguageKind.DEFAULT)) {
                title.setTextColor(ContextCompat.getColor(context, R.color.accent));
            }

            if (kind.equals(LanguageOption.LanguageKind.SYSTEM)) {
                title.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
            }

            // Only kinds other than DEFAULT and SYSTEM get the primary colour and a click
            // listener, so the default and system rows cannot be picked in this mode.
            if (!kind.equals(LanguageOption.LanguageKind.DEFAULT) && !kind.equals(LanguageOption.LanguageKind.SYSTEM)) {
                title.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                bindClickListener(container, position);
            }
        }

        /**
         * Окрашивает текущую локаль в цвет аккента, а все остальные - в основной цвет текста.
         */
        private void applyCurrentLocaleColors(LanguageOption language, int position) {
            LocaleManager localeManager = LocaleManager.getInstance();
            // The current locale is shown in accent and gets no click listener, while every other
            // row is made clickable.
            if (localeManager.isCurrentLocale(language)) {
                title.setTextColor(ContextCompat.getColor(context, R.color.accent));
            } else {
                title.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                bindClickListener(container, position);
            }
        }

        /**
         * Наполняет содержимым элемент.
         */
        void bind(LanguageOption language, int position) {
            String langName = formatLanguageName(language);
            title.setText(langName);
            // Colouring is by kind when the language is reported unsupported, and by current
            // locale otherwise.
            if (useSystemColors) {
                applyKindColors(language, position);
            } else {
                applyCurrentLocaleColors(language, position);
            }
        }
    }
}

/*
 * Shows a list of extra requirements (tariffs) and can put up to two link rows at its head, marked
 * by the ids -100 (order comment) and -200 (another phone number). setRequirements stores the
 * given list, adds the link items to that same list and refreshes. getItemViewType turns an item's
 * id into the view type -100, -200 or 0, and createRequirementViewHolder builds a
 * LinkToOtherViewView or inflates the ordinary row layout to match. RequirementViewHolder.bind
 * then fills ordinary rows from the tariff and its active state, and link rows from the order's
 * phone or comment.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.auth.core.MaskSymbols;
import ru.zenrenix.taxophone.provider.crew2.CrewRepository;
import ru.zenrenix.taxophone.provider.crew2.model.Tariff;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.adapters.selectable.SelectableAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherViewView;

/**
 * Адаптер списка доп. требований.
 */
public class RequirementsAdapter3 extends SelectableAdapter {

    private List<Tariff> requirements = new ArrayList<>();
    private Context context;

    public RequirementsAdapter3(Context context) {
        this.context = context;
    }

    /**
     * Добавляет в адаптер специальные элементы-ссылки, которые не являются доп. требованиями.
     */
    private void addSpecialItems() {
        // Makes setRequirements(null) give an empty list, so getItemCount and the insertions below
        // do not fail.
        if (requirements == null) {
            requirements = new ArrayList<>();
        }

        OrderManager orderManager = OrderManager.getInstance();

        boolean routeEditable = orderManager.isRouteEditable();

        // Элемент-ссылка на комментарий к заказу
        if (routeEditable) {
            Tariff item1 = new Tariff();
            item1.setId(-100);
            // contains uses Tariff equality, so a link item is added only once when the same list
            // object is passed again, as far as equals treats two items with id -100 as equal.
            if (!requirements.contains(item1)) {
                requirements.add(0, item1);
            }
        }

        // Элемент-ссылка на выбор другого телефона
        if (orderManager.isOrderForFriendAllowed()) {
            Tariff item2 = new Tariff();
            item2.setId(-200);
            if (!requirements.contains(item2)) {
                // With both links enabled, the comment link takes index 0 and the phone link goes
                // to index 1 just after it. Without the comment link, the phone link takes index
                // 0.
                requirements.add(orderManager.isRouteEditable() ? 1 : 0, item2);
            }
        }
    }

    @Override
    public int getItemCount() {
        return requirements.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the id only. Every regular tariff shares type 0, so ids -100 and
        // -200 must not be used by real requirements.
        long id = requirements.get(position).getId();
        int type;
        if (id == -100) type = -100;
        else if (id == -200) type = -200;
        else type = 0;
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRequirementViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRequirement((RequirementViewHolder) holder, position);
    }

    /**
     * The special items must be added before notifyDataSetChanged, or the link rows would be
     * missing until the next refresh.
     */
    public void setRequirements(List<Tariff> requirements) {
        this.requirements = requirements;
        this.addSpecialItems();
        this.notifyDataSetChanged();
    }

    public void bindRequirement(RequirementViewHolder holder, int position) {
        Tariff requirement = requirements.get(position);
        holder.bind(requirement, position);
    }

    public RequirementViewHolder createRequirementViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Link rows are built in code with full width and wrapped height, and only their hint text
        // differs. Any other type gets the inflated requirement layout.
        switch (viewType) {
            case -100:
                v = new LinkToOtherViewView(context);
                v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ((LinkToOtherViewView) v).setTextResource(R.string.finish_order_comment_hint);
                break;
            case -200:
                v = new LinkToOtherViewView(context);
                v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ((LinkToOtherViewView) v).setTextResource(R.string.menu_select_other_phone_desc);
                break;
            default:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_requirements, parent, false);
        }

        return new RequirementViewHolder(v, viewType);
    }

    /**
     * ViewHolder для отображения доп. требований.
     */
    class RequirementViewHolder extends RecyclerView.ViewHolder {
        private ViewGroup container;
        private TextView title;
        private ImageView icon;

        private TextView subTitle;
        private View linkRoot;

        /**
         * Holds the view type this holder was built for. bind uses it to choose between the
         * requirement row and a link row.
         */
        private int type;

        private RequirementViewHolder(View itemView, int viewType) {
            super(itemView);
            this.type = viewType;
            // Only type 0 holders look up container, title and icon, and link holders look up only
            // subTitle and linkRoot. The other fields stay null, so bind must branch on type
            // before using them.
            if (viewType == 0) {
                container = itemView.findViewById(R.id.item_requirements_view);
                title = itemView.findViewById(R.id.item_requirements_title);
                icon = itemView.findViewById(R.id.item_requirements_icon);
            } else {
                subTitle = itemView.findViewById(R.id.sub_title);
                linkRoot = itemView.findViewById(R.id.link_root);
            }
        }

        /**
         * When there is no phone mask, the Russian phone slots are used. Otherwise every hash sign
         * in the mask becomes an underscore before it is parsed. An empty or null number returns
         * null.
         */
        private String formatMask(String url) {
            if (!TextUtils.isEmpty(url)) {
                String phoneMask = AuthManager.getInstance().getPhoneMask();
                ru.tinkoff.decoro.Mask formatter = ru.tinkoff.decoro.MaskImpl.createTerminated(phoneMask == null ? ru.tinkoff.decoro.slots.PredefinedSlots.RUS_PHONE_NUMBER
                        : new ru.tinkoff.decoro.parser.PhoneNumberUnderscoreSlotsParser()
                        .parseSlots(phoneMask.replace(MaskSymbols.HASH_SIGN, MaskSymbols.UNDERSCORE)));
                formatter.insertFront(url);
                return formatter.toString();
            }
            return null;
        }

        void bind(Tariff requirement, int position) {
            // An item whose id is 0 is left as it is, so that view keeps whatever it showed
            // before.
            if (requirements.get(position).getId() != 0) {
                if (type == 0) {
                    title.setText(requirement.getName());

                    // The checked look comes from CrewRepository and not from this adapter, so a
                    // toggle shows only after the row is bound again.
                    boolean requirementActive = CrewRepository.getInstance().isCrewActive(requirement);

                    // Если доп. требование выбрано - активная иконка и основной цвет текста, иначе неактивная иконка и вторичный цвет
                    if (requirementActive) {
                        Drawable iconDrawable = DrawableUtils.getDrawable(R.drawable.icon_chek_active);
                        icon.setImageDrawable(iconDrawable);
                        title.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                    } else {
                        icon.setImageResource(R.drawable.icon_chek_inactive);
                        title.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
                    }

                    // Устанавливаем обработчик нажатия по доп. требованию.
                    bindClickListener(container, position);
                } else {
                    // Link rows pass their type (-100 or -200) rather than the position to the
                    // click handler, so the handler can tell which link was pressed.
                    bindClickListener(linkRoot, type);

                    if (type == -200) {
                        // A missing phone clears the subtitle, so a reused holder does not keep an
                        // old number.
                        String phoneToDial = OrderManager.getInstance().getPhoneToDial();
                        if (!TextUtils.isEmpty(phoneToDial)) {
                            subTitle.setText(formatMask(phoneToDial));
                        } else {
                            subTitle.setText(null);
                        }
                    } else if (type == -100) {
                        String comment = OrderManager.getInstance().getSelection().getComment();
                        subTitle.setText(comment);
                    }
                }
            }
        }
    }
}

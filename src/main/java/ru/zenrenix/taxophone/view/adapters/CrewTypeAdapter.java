package ru.zenrenix.taxophone.view.adapters;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crew.model.DefaultCrewType;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.adapters.selectable.SelectableAdapter;

/**
 * Адаптер для списка типов экипажей
 * с возможностью убрать выделение с выбранного экипажа
 */
public class CrewTypeAdapter extends SelectableAdapter {

    private List<CrewType> crewTypes = new ArrayList<>();
    private CrewSelectionListener listener3;
    private CrewType selectedCrewType;

    /**
     * Проверяет, можно ли показывать стоимость заказа на экипажах.
     * <p>
     * Условия:
     * 1) Ордер должен быть заблокирован и комиссия включена
     * 2) Адрес назначения должен быть задан и не пуст
     * 3) Заказ ещё не доставлен
     *
     * @return выбираем ли экипаж или нет
     */
    private boolean isCrewSelectable() {
        OrderManager orderManager = OrderManager.getInstance();

        // Если ордер был заблокирован
        if (!orderManager.isPreliminaryCostEnabled())
            return false;

        // и комиссия включена, то отображаем цены на экипажи.
        if (!orderManager.isCommissionEnabled())
            return false;

        boolean isOrderDelivered = orderManager.isPreliminaryRequested();

        AddressBeforeCreating destination = orderManager.getSelection().getLastStop();
        boolean destinationIsEmpty = destination == null || destination.isAddressEmpty();

        // Если адрес назначения не заполнен
        // или заказ был доставлен, то показываем цену в формате "от"
        if (destinationIsEmpty || isOrderDelivered)
            return false;

        return true;
    }

    @Override
    public int getItemCount() {
        return crewTypes != null ? crewTypes.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCrewViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCrewType((CrewViewHolder) holder, position);
    }

    public void setCrewTypes(List<CrewType> crewTypes) {
        this.crewTypes = crewTypes;
        this.notifyDataSetChanged();
    }

    /**
     * Устанавливает новый listener для событий выбора экипажа
     */
    public void setListener(CrewSelectionListener listener) {
        this.listener3 = listener;
    }

    /**
     * Наполняет содержимым элемент
     */
    public void bindCrewType(CrewViewHolder holder, int position) {
        CrewType crewType = crewTypes.get(position);
        holder.bind(crewType);
    }

    /**
     * Создаёт новый CrewViewHolder и возвращает его
     */
    public CrewViewHolder createCrewViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_crew_type_new, parent, false);
        return new CrewViewHolder(view);
    }

    /**
     * Убирает выделение с текущего выбраного экипажа
     */
    public void clearSelection() {
        selectedCrewType = null;
    }

    public class CrewViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout rootLayout;

        private ImageView crewImage;
        private ImageView incImage;
        private TextView typeName;
        private TextView minPrice;
        private View borderView;
        private ImageView infoImage;

        public CrewViewHolder(View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.root);

            crewImage = itemView.findViewById(R.id.crew_image);
            incImage = itemView.findViewById(R.id.inc_image_view);
            typeName = itemView.findViewById(R.id.type_name);
            minPrice = itemView.findViewById(R.id.min_price);
            borderView = itemView.findViewById(R.id.border_view);
            infoImage = itemView.findViewById(R.id.info_image_view);

            rootLayout.setOnClickListener(this::onItemClick);
        }

        /**
         * Срабатывание клика по строке списка
         */
        private void onItemClick(View view) {
            int position = getAdapterPosition();
            if (position >= 0 && position < crewTypes.size()) {
                CrewType clickedCrewType = crewTypes.get(position);

                // Если кликнули на уже выделенный экипаж, то убираем его выделение
                // и вызываем коллбэк об убирании выделения
                if (selectedCrewType != null && selectedCrewType.getCrewTypeId().equals(clickedCrewType.getCrewTypeId())) {
                    if (listener3 != null) {
                        listener3.onCrewDeselected(clickedCrewType);
                        selectedCrewType = null;
                    }
                } else {
                    if (selectedCrewType == null || !selectedCrewType.equals(clickedCrewType)) {
                        // Кликнули на новый экипаж, убираем выделение с текущего и выделяем новый
                        selectedCrewType = clickedCrewType;

                        // Вызываем коллбэк о новом выбранном экипаже
                        if (listener3 != null) {
                            listener3.onCrewSelected(clickedCrewType);
                        }
                    }
                }
            }
        }

        /**
         * Обновление прозрачности вьюшек в зависимости от выделения
         */
        private void updateAlpha(CrewType crewType) {
            float alpha = isSelected(crewType) ? 1f : 0.5f;

            crewImage.setAlpha(alpha);
            incImage.setAlpha(alpha);
            typeName.setAlpha(alpha);
            minPrice.setAlpha(alpha);
            borderView.setAlpha(alpha);
            infoImage.setAlpha(alpha);
        }

        /**
         * Обновление положения вьюшки, если есть галка
         * увеличенной стоимости
         */
        private void updateLayout(boolean isIncreased) {
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(rootLayout);

            int endIcon;
            int endSide;
            int endMargin;

            if (isIncreased) {
                endIcon = R.id.inc_image_view;
                endSide = ConstraintSet.END;
                endMargin = 0;
            } else {
                endIcon = R.id.root;
                endSide = ConstraintSet.START;
                endMargin = (int) TaxophoneApplication.getInstance()
                        .getResources().getDimension(R.dimen.small_margin);
            }

            constraintSet.connect(R.id.type_name, ConstraintSet.START, endIcon, endSide, endMargin);
            constraintSet.applyTo(rootLayout);
        }

        /**
         * Проверяет, выбран ли передаваемый crew
         */
        private boolean isSelected(CrewType crewType) {
            CrewType selected = SelectionManager.getInstance().getSelected();
            return selected != null && crewType.getCrewTypeId().equals(selected.getCrewTypeId());
        }

        /**
         * Установка текста в поле стоимости
         */
        @SuppressLint("StringFormatInvalid")
        private void updateMinPrice(CrewType crewType) {
            if (crewType == null) {
                minPrice.setText("---");
                return;
            }

            OrderManager orderManager = OrderManager.getInstance();
            if (crewType.getCrewTypeId() == -100) {
                minPrice.setText(null);
                return;
            }

            SessionManager sessionManager = SessionManager.getInstance();
            String minimalCostFormat = TaxophoneApplication.getInstance().getString(R.string.available_crew_minimal_cost_format_from);

            OrderPreliminaryInfo preliminaryCostInfo = orderManager.getPreliminaryInfo();
            if (preliminaryCostInfo == null || !orderManager.isPreliminaryCostEnabled()
                    || orderManager.isPreliminaryRequested()) {
                // Если не пришёл ответ на расчёт стоимости
                // Если ещё не заблокирован ордер или доставлен
                // То стоимость берём из списка экипажей
                if (crewType.getMinCost() > 0) {
                    minPrice.setText(String.format(minimalCostFormat,
                            sessionManager.formatPrice(crewType.getMinCost())));
                } else {
                    minPrice.setText("---");
                }
            } else {
                // Для экипажа по умолчанию выставляем признак финальной стоимости
                if (crewType instanceof DefaultCrewType)
                    crewType.setEstimateIsFinal(orderManager.isEstimateFinal());

                OrderPreliminaryInfo.Cost cost = preliminaryCostInfo.getCostForCrewType(crewType);

                if (isCrewSelectable()) {
                    // Выставляем стоимость заказа на текущем экипаже
                    // без префикса, если стоимость уже финальная,
                    // с префиксом "~", если стоимость ещё может поменяться
                    String costString = sessionManager.formatPrice(cost.getCost());
                    String prefix = crewType.isEstimateIsFinal() || !(cost.getCost() > 0) ? "" : "~";
                    minPrice.setText(String.format("%1$s%2$s",
                            prefix, costString));
                } else {
                    // Иначе выставляем минимальную цену
                    if (crewType.getMinCost() > 0) {
                        minPrice.setText(String.format(minimalCostFormat,
                                sessionManager.formatPrice(crewType.getMinCost())));
                    } else {
                        minPrice.setText("---");
                    }
                }
            }
        }

        /**
         * @return Увеличенный ли тариф
         */
        private boolean isTariffIncreased(CrewType crewType) {
            if (crewType == null) {
                return false;
            } else {
                OrderPreliminaryInfo preliminaryCostInfo = OrderManager.getInstance().getPreliminaryInfo();
                if (preliminaryCostInfo == null)
                    return false;

                OrderPreliminaryInfo.Cost cost = preliminaryCostInfo.getCostForCrewType(crewType);
                return OrderPreliminaryInfo.TariffKind.INCREASED == cost.getTariffKind();
            }
        }

        /**
         * Наполнение строки списка данными
         */
        void bind(CrewType crewType) {
            if (crewType != null) {
                // Заполняем название
                typeName.setText(crewType.getName());

                // Заполняем картинку
                crewImage.setImageBitmap(CrewType.getIcon(crewType.getCrewMapIcon()));

                // Галочка увеличенного тарифа
                boolean isIncreased = isTariffIncreased(crewType);

                if (isIncreased) {
                    Drawable drawable = DrawableUtils.getDrawable(R.drawable.icon_tariff_increased);
                    incImage.setImageDrawable(drawable);
                } else {
                    // Если картинка подгрузилась на прошлом биндинге, то чтобы это не ломало дизайн,
                    // убираем картинку
                    incImage.setImageDrawable(null);
                }

                // Если тариф не увеличен, то убираем галочку увеличенного тарифа
                // И двигаем название, чтобы оно не сдвигалось вправо от лишнего места
                incImage.setVisibility(isIncreased ? View.VISIBLE : View.INVISIBLE);
                updateLayout(isIncreased);

                // Текст стоимости
                updateMinPrice(crewType);

                // Если выбран - отображаем кнопку перехода
                infoImage.setVisibility(isSelected(crewType)
                        && crewType.getCrewTypeId() != -100
                        ? View.VISIBLE : View.INVISIBLE);

                // Фон зависит от того, выбран ли экипаж
                borderView.setBackgroundResource(
                        isSelected(crewType) ? R.drawable.rounded_corners_background : android.R.color.white
                );

                // Прозрачность контента элемента
                updateAlpha(crewType);
            }
        }
    }

    /**
     * Коллбэки выбора и убирания выбора экипажа
     */
    public interface CrewSelectionListener {
        void onCrewSelected(CrewType selected);
        void onCrewDeselected(CrewType deselected);
    }
}

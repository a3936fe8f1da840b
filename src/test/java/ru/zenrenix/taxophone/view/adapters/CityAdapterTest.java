package ru.zenrenix.taxophone.view.adapters;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.account.model.GeoObject;

@RunWith(RobolectricTestRunner.class)
public class CityAdapterTest {

    private static GeoObject city(String name, boolean favorite) {
        GeoObject city = new GeoObject();
        city.setName(name);
        city.setFavorite(favorite);
        return city;
    }

    @Test
    public void bindsCitiesIntoItsLayoutAndReportsTheTappedOne() {
        Context context = RuntimeEnvironment.getApplication();
        CityAdapter adapter = new CityAdapter(context);
        adapter.setCities(Arrays.asList(city("Kazan", true), city("Samara", false)));
        int[] selected = {-1};
        adapter.setOnItemSelectedListener(position -> selected[0] = position);
        assertEquals(2, adapter.getItemCount());

        FrameLayout parent = new FrameLayout(context);
        RecyclerView.ViewHolder favorite = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(favorite, 0);
        RecyclerView.ViewHolder plain = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(plain, 1);

        TextView favoriteTitle = favorite.itemView.findViewById(R.id.item_city_title);
        TextView plainTitle = plain.itemView.findViewById(R.id.item_city_title);
        assertEquals("Kazan", favoriteTitle.getText().toString());
        assertEquals(ContextCompat.getColor(context, R.color.accent), favoriteTitle.getCurrentTextColor());
        assertEquals("Samara", plainTitle.getText().toString());
        assertEquals(ContextCompat.getColor(context, R.color.primary_text_color), plainTitle.getCurrentTextColor());

        plain.itemView.findViewById(R.id.item_city_view).performClick();
        assertEquals(1, selected[0]);
    }
}

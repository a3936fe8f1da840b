package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.messages.MessageRepository;
import ru.zenrenix.taxophone.provider.driver.StandInSession;
import ru.zenrenix.taxophone.view.Screens;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

    @Test
    public void opensANewsItemAndCountsItRead() throws Exception {
        StandInSession.logIn("+7 999 444-55-66");
        NewsActivity news = Drawer.open(Drawer.openMain(), R.id.nav_item_news);
        assertTrue(Screens.print(news).contains("Child seats"));
        long unread = MessageRepository.getInstance().getTimeOf("city-taxi");

        Drawer.firstRow(news.findViewById(R.id.news_list_recycler)).performClick();
        Screens.settle(1000);

        assertEquals("Child seats", ((TextView) news.findViewById(R.id.news_detail_title)).getText().toString());
        assertEquals("Order a child seat as an order option", ((TextView) news.findViewById(R.id.news_detail_text)).getText().toString());
        assertEquals(unread - 1, MessageRepository.getInstance().getTimeOf("city-taxi"));
    }
}

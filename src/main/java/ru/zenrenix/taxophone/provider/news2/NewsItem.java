/*
 * Holds one news message's id, title, text, link, date, type and read flag, filled through the
 * five-argument constructor or the setters. formatDate turns the date into a short display label,
 * and equals matches two messages by id, text fields, link and read state.
 */
package ru.zenrenix.taxophone.provider.news2;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.R;

public class NewsItem {
    private Long messageId;
    private String title = "";
    private String text = "";
    private String link = "";
    public Date date;
    /**
     * setReadFlag and setRead both write this one flag, and isRead and isSeen both return it.
     */
    private boolean read = false;
    private Integer type;

    public NewsItem() {
    }

    public NewsItem(Long messageId, String title, String text, Date date, String link) {
        this.messageId = messageId;
        this.title = title;
        this.text = text;
        this.date = date;
        this.read = false;
        this.link = link;
    }

    /**
     * Both dates are formatted with day precision and two-digit years, so any time earlier today
     * produces the same string as now and yields the localized today label instead.
     */
    public String formatDate(Context context) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
        String dateStr = formatter.format(getDate());
        String todayDateStr = formatter.format(new Date());

        if (dateStr.equals(todayDateStr)) {
            return context.getString(R.string.news_provider_date_today);
        }

        return dateStr;
    }

    public String getLink() {
        return link;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public Date getDate() {
        return date;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isSeen() {
        return read;
    }

    public Long getNewsId() {
        return messageId;
    }

    public Integer getType() {
        return type;
    }

    public void setNewsId(Long messageId) {
        this.messageId = messageId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setReadFlag(boolean value) {
        read = value;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * Date and type play no part in the comparison.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NewsItem item = (NewsItem) o;

        // A null field on this side makes its check false, so items with a null id, title, text or
        // link never equal another instance, even one with the same nulls.
        boolean isMessageIdEqual = messageId != null && messageId.equals(item.getNewsId());
        boolean isTitleEqual = title != null && title.equals(item.getTitle());
        boolean isTextEqual = text != null && text.equals(item.getText());
        boolean isReadEqual = read == item.read;
        boolean isLinkEqual = link != null && link.equals(item.getLink());

        return isMessageIdEqual && isTitleEqual && isTextEqual && isReadEqual && isLinkEqual;
    }
}

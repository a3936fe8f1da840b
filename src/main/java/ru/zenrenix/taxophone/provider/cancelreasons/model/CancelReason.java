/*
 * Holds one cancel reason: id and name come from the JSON, while the selected flag and comment are
 * changed through setters.
 */
package ru.zenrenix.taxophone.provider.cancelreasons.model;

import com.google.gson.annotations.SerializedName;

public class CancelReason {
  @SerializedName("id")
  private int reasonId;
  @SerializedName("name")
  private String name;
  /**
   * These two fields are unannotated. Gson fills them only from keys with the same names;
   * otherwise they start as false and null.
   */
  private boolean selected;
  private String comment;

  public int getReasonId() {
    return reasonId;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public String getName() {
    return name;
  }

  public boolean isSelected() {
    return selected;
  }

  public String getComment() {
    return comment;
  }
}

/*
 * Holds one unchangeable row of a dialog list: the text to display and the index it was built
 * with.
 */
package de.melrobex.signosign.subclasses;

/**
 * One row of DialogListViewActivity: the text shown and the row's index in the offered list.
 */
public class DialogListViewModel {

  private final String text;
  private final int index;

  public DialogListViewModel(String text, int index) {
    this.text = text;
    this.index = index;
  }

  public String getText() {
    return text;
  }
}

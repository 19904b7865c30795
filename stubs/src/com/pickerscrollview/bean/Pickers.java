// Stand-in for com.pickerscrollview.bean.Pickers (an item of the local PickerScrollView module; not served by any registry).
package com.pickerscrollview.bean;

/** One item of a PickerScrollView: the text shown and the id it stands for. */
public class Pickers {
    private final String showContent;
    private final String showId;

    public Pickers(String showContent, String showId) {
        this.showContent = showContent;
        this.showId = showId;
    }

    public String getShowConetnt() {
        return showContent;
    }

    public String getShowId() {
        return showId;
    }
}

/*
 * Small working replacement of a card-deck library's card model, written from this app's calls
 * (SearchResultsFragment): an id, a title, a description (this app puts the picture URL there),
 * a fallback image, a blur level, and the listeners told when the card is swiped away or tapped.
 */
package com.andtinder.model;

import android.graphics.drawable.Drawable;

public class CardModel {

    /** Told when a card leaves the deck; isLastItem follows when that card was the last one. */
    public interface OnCardDimissedListener {
        void onLike(CardModel card);

        void onDislike(CardModel card);

        void isLastItem();
    }

    /** Told when the card is tapped. */
    public interface OnClickListener {
        void OnClickListener(CardModel cardModel);
    }

    private final Object mId;
    private String mTitle;
    private String mDescription;
    private Drawable mCardImageDrawable;
    private Integer mBlur;
    private OnCardDimissedListener mOnCardDimissedListener;
    private OnClickListener mOnClickListener;

    public CardModel(Object id, String title, String description, Drawable cardImage) {
        mId = id;
        mTitle = title;
        mDescription = description;
        mCardImageDrawable = cardImage;
    }

    public Object getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public Drawable getCardImageDrawable() {
        return mCardImageDrawable;
    }

    public Integer getBlur() {
        return mBlur;
    }

    public void setBlur(Integer blur) {
        mBlur = blur;
    }

    public OnCardDimissedListener getOnCardDimissedListener() {
        return mOnCardDimissedListener;
    }

    public void setOnCardDimissedListener(OnCardDimissedListener listener) {
        mOnCardDimissedListener = listener;
    }

    public OnClickListener getOnClickListener() {
        return mOnClickListener;
    }

    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }
}

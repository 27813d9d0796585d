/*
 * Small working replacement of a card-deck library's adapter, written from this app's calls
 * (SearchResultsFragment.CardAdapter): a list of CardModels; subclasses build each card's view in
 * getCardView. CardContainer shows the last item first (top of the stack) and works down to the
 * first item.
 */
package com.andtinder.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.andtinder.model.CardModel;

import java.util.ArrayList;
import java.util.List;

public abstract class CardStackAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<CardModel> mData = new ArrayList<CardModel>();

    public CardStackAdapter(Context context) {
        mContext = context;
    }

    /** Puts the card on top of the stack. */
    public void add(CardModel item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    /** The live list of cards, bottom of the stack first. */
    public List<CardModel> getItems() {
        return mData;
    }

    public CardModel getCardModel(int position) {
        return mData.get(position);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public CardModel getItem(int position) {
        return getCardModel(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        return getCardView(position, getCardModel(position), convertView, parent);
    }

    public Context getContext() {
        return mContext;
    }

    public abstract View getCardView(int position, CardModel model, View convertView, ViewGroup parent);
}

package com.quameren.interfaces;

/**
 * this is interface return data for interaction on list selection
 *
 * @param <T>
 */
public interface ListInteractionListener<T> {
    /**
     * Loading callbacks bracket the work done for a selected list item.
     */
    void startLoading();

    void onItemClick(T item);

    void endLoading(boolean loading);

    void endLoadingWithDialog(boolean loading, T item);

}

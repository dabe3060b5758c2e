// Stand-in for Android-PickerView's wheel (com.contrarywind, not served): what WheelView reads its items from.
package com.contrarywind.adapter;

public interface WheelAdapter<T> {

    int getItemsCount();

    T getItem(int index);

    int indexOf(T item);
}

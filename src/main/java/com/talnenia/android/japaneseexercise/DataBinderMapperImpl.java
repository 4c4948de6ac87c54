/*
 * Registers no layouts of its own and sends data binding lookups on to one dependency, the base
 * adapters mapper from the data binding library, which collectDependencies returns.
 */
package com.talnenia.android.japaneseexercise;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * Empty and never filled, so this mapper maps no layout ids.
     */
    private static final SparseIntArray layoutIds = new SparseIntArray(0);

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // A list of one: lookups that miss here fall through to the base adapters mapper.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    // With no layouts of its own, nothing is bound here and every lookup misses.
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    /**
     * Returns 0 for any tag, including null, because no layout tags are known here.
     */
    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    /**
     * No binding ids are known here, so every id maps to null.
     */
    @Override
    public String convertBrIdToString(int localId) {
        return null;
    }
}

/*
 * Dialog that shows taxonomies from TaxonomiesManager in a grid. Tapping a cell passes that
 * taxonomy to the registered TaxonomyListener and dismisses the dialog. onCreateView builds the
 * view through the overridable getTaxonomies, setCategoriesAdapter and showCategoryAds, so
 * subclasses can change the list and the click behaviour.
 */
package com.miretra.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;

import com.miretra.adapters.TaxonomyListAdapter;
import com.miretra.base.R;
import com.miretra.interfaces.TaxonomyListener;
import com.miretra.models.Taxonomy;
import com.miretra.utils.TaxonomiesManager;

import java.util.List;

@Deprecated
public class SelectCategoryFragmentDialog extends DialogFragment {

    /**
     * The listener is package-private so subclasses in this package can call it, and it may stay
     * null if setListener is never called.
     */
    TaxonomyListener listener;
    View rootview;

    public void setListener (TaxonomyListener buttonListener) {
        listener = buttonListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootview = inflater.inflate(R.layout.fragment_categorylist_dialog, container, false);

        setCancelable(true);
        setButtonListeners();
        setCategoriesAdapter(rootview);

        return rootview;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, which runs before the dialog window is created, for
        // the no-title style to apply.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SelectCategoryDialog);
    }

    private void setButtonListeners()
    {
        View.OnClickListener goBackListener = new View.OnClickListener () {
            @Override
            public void onClick(View v) {

            }
        };
    }

    protected void setCategoriesAdapter(View v)
    {
        GridView grid = (GridView)v.findViewById(R.id.category_list);
        // The adapter and the click handler each call getTaxonomies, so a click position maps to
        // the right taxonomy only while that method keeps returning the same list.
        grid.setAdapter(new TaxonomyListAdapter(getActivity(), getTaxonomies()));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                showCategoryAds(getTaxonomies().get(position));
            }
        });
    }

    protected List<Taxonomy> getTaxonomies()
    {
        return TaxonomiesManager.getInstance().getTaxonomies();
    }


    protected void showCategoryAds (Taxonomy t)
    {
        // The listener is optional, and the dialog is dismissed whether or not one is set.
        if (listener != null)
            listener.onTaxonomySelected(t);

        dismiss();
    }
}

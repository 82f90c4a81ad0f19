/*
 * Lets the user go down a taxonomy tree level by level and returns the chosen taxonomy to the
 * hosting activity. Each level is a SelectCategoryFragment in the child fragment manager. The
 * first level lists the top-level taxonomies, led by the root taxonomy when the activity's intent
 * asks for it, and each deeper level lists the children of the taxonomy tapped. Every level
 * reports taps through onTaxonomySelected. A taxonomy with children pushes a deeper level onto the
 * child back stack. A leaf, or the root taxonomy, finishes the activity with RESULT_OK and the
 * taxonomy stored under TAXONOMY_SELECTED.
 */
package com.miretra.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.instantapps.InstantApps;
import com.miretra.base.R;
import com.miretra.interfaces.TaxonomyListener;
import com.miretra.models.Taxonomy;
import com.miretra.utils.TaxonomiesManager;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class DynamicTaxonomySelectorFragment extends Fragment implements TaxonomyListener {
    /**
     * Intent extra keys: INCLUDE_ROOT_TAXONOMY is read from the host activity's intent, and
     * TAXONOMY_SELECTED carries the result back.
     */
    public final static String INCLUDE_ROOT_TAXONOMY = "includeRootTaxonomy";
    public final static String TAXONOMY_SELECTED = "taxonomySelected";
    public final static String ALL_CATEGORIES = "allCategories";
    public static final String SUB_CATEGORIES_ALL = "subCategoriesAll";

    private boolean subCategoriesAll;
    private boolean allCategories;
    private FrameLayout mainFrame, frame1, frame2, frame3;
    private Toolbar mainToolbar;
    private View rootView;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is required for onCreateOptionsMenu below to be called.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.activity_dynamictaxonomyselector, container, false);

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        SelectCategoryFragment fragment = new SelectCategoryFragment();



        ((AppCompatActivity) getActivity()).setSupportActionBar((Toolbar) rootView.findViewById(R.id.toolbar));

        // The extra defaults to false, so when it is absent the first list starts with the
        // top-level taxonomies and leaves out the root.
        boolean mIncludeRootTaxonomy = getActivity().getIntent().getBooleanExtra(INCLUDE_ROOT_TAXONOMY, false);
        allCategories = false;
        subCategoriesAll = false;

        // The first level is built on every call, but it is committed only on first creation;
        // after recreation the child fragment manager's own restored copy is used.
        fragment.setTaxonomyList(getBaseTaxonomies(mIncludeRootTaxonomy));
        fragment.setListener(this);

        // Even the top level goes on the child back stack, tagged "0". Deeper levels are tagged
        // with their parent's level.
        // On recreation the child fragment manager restores the levels and back stack itself.
        if (savedInstanceState == null) {
            fragmentTransaction.addToBackStack("0");
            fragmentTransaction.replace(R.id.main_frame, fragment, "0");

            fragmentTransaction.commit();
        }

        return rootView;
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // Levels restored by the child fragment manager are not created by this class, so this is
        // where they get this fragment set as their listener; new levels pass through here as
        // well.
        if (childFragment instanceof SelectCategoryFragment) {
            ((SelectCategoryFragment) childFragment).setListener(this);
        }
    }

    @Override
    public void onTaxonomySelected(Taxonomy taxonomy) {
        // The root taxonomy counts as a final choice even though it has children, so picking it
        // from the first list ends the activity instead of opening a deeper level.
        if (taxonomy.hasChildren() && !taxonomy.equals(TaxonomiesManager.getInstance().getRootTaxonomy())) {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.enter, R.anim.exit);

            SelectCategoryFragment fragment = new SelectCategoryFragment();
            fragment.setListener(this);
            fragment.setTaxonomyList(taxonomy.getChildren());

            // The tag and back-stack name are the tapped taxonomy's level; for example, a level-1
            // parent pushes an entry named "1", and Back returns to the list it was picked from.
            fragmentTransaction.addToBackStack(String.valueOf(taxonomy.getLevel()));
            fragmentTransaction.replace(R.id.main_frame, fragment, String.valueOf(taxonomy.getLevel()));
            fragmentTransaction.commit();
        } else {
            Intent intent = new Intent();
            intent.putExtra(TAXONOMY_SELECTED, taxonomy);

            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();

            // The custom slide-out transition is applied only outside instant apps.
            if (!InstantApps.isInstantApp(getActivity())) {
                getActivity().overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The up arrow and title are set on the toolbar installed in onCreateView, so this relies
        // on that view having been created first.
        inflater.inflate(R.menu.simple_menu, menu);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.M3PIFS));
    }

    /**
     * A new list is built on every call, so adding the root does not change the collection
     * returned by the manager.
     */
    private List<Taxonomy> getBaseTaxonomies(boolean includeRootTaxonomy) {
        List<Taxonomy> taxonomies = new ArrayList<>();
        if (includeRootTaxonomy) {
            taxonomies.add(TaxonomiesManager.getInstance().getRootTaxonomy());
        }

        taxonomies.addAll(TaxonomiesManager.getInstance().getTaxonomies());

        return taxonomies;
    }
}

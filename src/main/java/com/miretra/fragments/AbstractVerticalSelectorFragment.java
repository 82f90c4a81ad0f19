/*
 * Fragment base for vertical selectors: subclasses share the protected verticalValue and report
 * the user's choice through getResults as a VerticalAttribute.Holder.
 */
package com.miretra.fragments;

import androidx.fragment.app.Fragment;

import com.miretra.models.VerticalAttribute;
import com.miretra.models.VerticalValue;

public abstract class AbstractVerticalSelectorFragment extends Fragment {

    protected VerticalValue verticalValue;

    public abstract VerticalAttribute.Holder getResults();
}

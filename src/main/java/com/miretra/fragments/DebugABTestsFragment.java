/*
 * Shows every A/B test known to ABTestingManager as a list row reading "name: selected
 * alternative", and a tap on a row moves that test to its next alternative. The fragment installs
 * the adapter once its view exists. The adapter copies the tests into a list when it is built, so
 * tests added to the manager afterwards only appear once the view is created again. A tap writes
 * the new choice back with setSelectedAlternative and updates only that row's text.
 */
package com.miretra.fragments;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import com.miretra.R;
import com.miretra.utils.ABTestingManager;

import java.util.ArrayList;

public class DebugABTestsFragment  extends ListFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new adapter, and so a new copy of the tests, is made each time the view is created;
        // the activity is the context used to inflate rows.
        setListAdapter(new ABTestsDebugAdapter(getActivity()));
        getListView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white_color));

    }

    private static class ABTestsDebugAdapter implements ListAdapter {
        private final ArrayList<ABTestingManager.ABTest> mTests;
        private Context mContext;

        ABTestsDebugAdapter(Context context) {
            mContext = context;
            // The map's values are copied into a list so rows can be reached by position; row
            // order follows the map's iteration order.
            mTests = new ArrayList<>(ABTestingManager.getTests().values());
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * No observer is kept, because the list never changes size and a tap updates its own row
         * directly instead of notifying the list.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public int getCount() {
            return mTests.size();
        }

        @Override
        public Object getItem(int position) {
            return mTests.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position works as the id because mTests is never reordered or resized after
            // construction.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ABTestingManager.ABTest abTest = (ABTestingManager.ABTest) getItem(position);

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.text_row, parent, false);
            }
            final TextView text = convertView.findViewById(R.id.row_textview);
            text.setText(abTest.getName() + ": " + abTest.getSelectedAlternative().getName());

            // The listener is replaced on every bind, so a recycled row acts on the test it now
            // shows, not on the one it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With alternatives [A, B, C] and B selected, index is 2 and C is chosen; with
                    // C selected, index is 3, which wraps to 0 and selects A; an alternative that
                    // is missing from the list gives -1 + 1 = 0, so A.
                    int index = abTest.getAlternatives().indexOf(abTest.getSelectedAlternative()) + 1;
                    if (index >= abTest.getAlternatives().size())
                        index = 0;
                    abTest.setSelectedAlternative(abTest.getAlternatives().get(index));
                    text.setText(abTest.getName() + ": " + abTest.getSelectedAlternative().getName());

                }
            });

            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return mTests.size() == 0;
        }
    }
}

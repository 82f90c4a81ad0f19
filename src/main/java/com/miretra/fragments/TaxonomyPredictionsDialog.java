/*
 * Shows a full-width dialog that lists the predicted taxonomies, followed by one final row for
 * picking another taxonomy. newInstance stores the prediction in the arguments, and onCreateView
 * reads it back for PredictionsAdapter. The adapter appends the marker -1 to the prediction's
 * other ids and resolves each id through TaxonomiesManager when it binds a row. Tapping a row
 * reports either the chosen id or selectAnother to the listener, and the dialog is dismissed in
 * both cases. The listener is kept in a field, not in the arguments, so a recreated dialog has no
 * listener until it is set again.
 */
package com.miretra.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miretra.models.Taxonomy;
import com.miretra.models.TaxonomyPrediction;
import com.miretra.post.R;
import com.miretra.utils.TaxonomiesManager;

import java.util.ArrayList;
import java.util.List;

public class TaxonomyPredictionsDialog extends DialogFragment {

    private View rootView;
    private RecyclerView predictionsRecycler;
    /**
     * Optional. When it is null, taps still dismiss the dialog but report nothing.
     */
    private OnPredictionSelectedListener predictionSelectedListener;

    private static final String BUNDLE_PREDICTION = "prediction";

    /**
     * The prediction travels in the arguments bundle, so it must be Serializable, and it survives
     * fragment recreation.
     */
    public static TaxonomyPredictionsDialog newInstance(TaxonomyPrediction prediction) {
        TaxonomyPredictionsDialog dialog = new TaxonomyPredictionsDialog();

        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_PREDICTION, prediction);

        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog returns null when the fragment is not shown as a dialog, so the resize is
        // skipped in that case.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // This runs in onStart, once the window exists. It stretches the window to the full
            // width and sizes its height to the rows.
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.dialog_taxonomy_predictions,container);

        TaxonomyPrediction prediction = (TaxonomyPrediction) getArguments().getSerializable(BUNDLE_PREDICTION);

        setupPredictions(prediction);

        setListeners();

        return rootView;
    }

    public void setPredictionSelectedListener(OnPredictionSelectedListener predictionSelectedListener) {
        this.predictionSelectedListener = predictionSelectedListener;
    }

    private void setupPredictions(TaxonomyPrediction prediction) {
        predictionsRecycler = rootView.findViewById(R.id.predictions_recycler);
        predictionsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        predictionsRecycler.setAdapter(new PredictionsAdapter(prediction));
    }

    private void setListeners() {

    }

    private class PredictionsAdapter extends RecyclerView.Adapter<ViewHolder> {

        /**
         * Holds the taxonomy ids in display order, and the last entry is always -1.
         */
        List<Integer> predictions;

        PredictionsAdapter(TaxonomyPrediction prediction) {
            // -1 marks the extra entry that lets the user select another taxonomy
            predictions = prediction.getOthers();
            // The ids are copied, so adding the marker leaves the prediction's own list untouched.
            // For example, others [12, 40] become [12, 40, -1], which gives three rows.
            predictions = new ArrayList<>(predictions);
            predictions.add(-1);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the row itself.
            return new ViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.row_prediction, predictionsRecycler, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
            // The lookup runs before the -1 check, and its result is not used for the marker row.
            Taxonomy taxonomy = TaxonomiesManager.getInstance().findTaxonomy(predictions.get(position));
            String path = "";

            // The Integer is unboxed for this comparison, so it compares values, not object
            // identity.
            if(predictions.get(position) == -1) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                // setMargins takes pixels, so this is 16 px above the marker row, not 16 dp.
                params.setMargins(0, 16, 0, 0);
                holder.itemView.setLayoutParams(params);
                holder.taxonomyName.setText(com.miretra.base.R.string.MZFD62);
                holder.taxonomyPath.setVisibility(View.GONE);
                holder.divisor.setVisibility(View.INVISIBLE);
            } else {
                holder.taxonomyName.setText(taxonomy.getNameString());

                // The path shows at most two ancestors. A taxonomy under B, where B is under A,
                // shows "A > B", and any higher levels are omitted.
                if (taxonomy.hasFather()) {
                    Taxonomy parent = taxonomy.getFather();
                    path = parent.getNameString();

                    if (parent.hasFather()) {
                        path = parent.getFather().getNameString() + " > " + path;
                    }
                } else {
                    // A taxonomy without a parent shows a fixed string in place of a path.
                    path = getContext().getResources().getString(com.miretra.base.R.string.MH5Q6O);
                }

                holder.taxonomyPath.setText(path);
            }




            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the bind position captured when the row was bound. The marker
                    // row goes to the else branch, and so does any row when no listener is set.
                    if (predictionSelectedListener != null && predictions.get(position) != -1) {
                        predictionSelectedListener.onTaxonomyPredictionSelected(predictions.get(position));
                        dismiss();
                    } else {
                        // On this branch the dialog is dismissed before the listener is called,
                        // the opposite order from the branch above.
                        dismiss();
                        if (predictionSelectedListener != null) {
                            predictionSelectedListener.selectAnother();
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return predictions.size();
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        TextView taxonomyName;
        TextView taxonomyPath;
        View divisor;

        public ViewHolder(View itemView) {
            super(itemView);

            taxonomyName = itemView.findViewById(R.id.taxonomy_name);
            taxonomyPath = itemView.findViewById(R.id.taxonomy_path);
            // divisor is the view with id row_view. Only the marker row makes it invisible.
            divisor = itemView.findViewById(R.id.row_view);
        }
    }

    /**
     * Receives either a predicted taxonomy id or a request to choose another taxonomy.
     */
    public interface OnPredictionSelectedListener {
        void onTaxonomyPredictionSelected(int taxonomyId);

        void selectAnother();
    }
}

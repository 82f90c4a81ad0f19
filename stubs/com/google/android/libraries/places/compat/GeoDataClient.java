/*
 * Stand-in for places-compat's GeoDataClient (not served by any registry): Google's place service
 * can't be had, so autocomplete answers from a short list of place names shipped here, matching
 * the typed text at the start of any word, ignoring case and accents.
 */
package com.google.android.libraries.places.compat;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Place autocomplete over {@link #PLACE_NAMES}.
 */
public class GeoDataClient {

    /** At most this many predictions per query. */
    private static final int MAX_PREDICTIONS = 5;

    /** The places this stand-in knows. */
    static final List<String> PLACE_NAMES = Arrays.asList(
            "Madrid, Spain",
            "Barcelona, Spain",
            "Valencia, Spain",
            "Sevilla, Spain",
            "Zaragoza, Spain",
            "Málaga, Spain",
            "Bilbao, Spain",
            "Alicante, Spain",
            "Valladolid, Spain",
            "Murcia, Spain",
            "Palma de Mallorca, Spain",
            "Granada, Spain",
            "A Coruña, Spain",
            "Las Palmas de Gran Canaria, Spain",
            "Lisbon, Portugal",
            "Mexico City, Mexico",
            "Buenos Aires, Argentina",
            "Bogotá, Colombia",
            "Lima, Peru",
            "Santiago, Chile");

    GeoDataClient() {
    }

    /**
     * Completes at once. Bounds and filter are not applied; a blank query gives no predictions.
     */
    public Task<AutocompletePredictionBufferResponse> getAutocompletePredictions(String query,
            LatLngBounds bounds, Object filter) {
        List<AutocompletePrediction> predictions = new ArrayList<>();
        String wanted = normalize(query == null ? "" : query.trim());
        if (!wanted.isEmpty()) {
            for (String name : PLACE_NAMES) {
                int start = matchStart(normalize(name), wanted);
                if (start >= 0) {
                    predictions.add(new Prediction(name, start, start + wanted.length()));
                    if (predictions.size() == MAX_PREDICTIONS) {
                        break;
                    }
                }
            }
        }
        return Tasks.forResult(new AutocompletePredictionBufferResponse(predictions));
    }

    /**
     * Where the query starts in the name, at the start of a word; -1 if nowhere.
     */
    private static int matchStart(String name, String query) {
        int from = 0;
        while (true) {
            int index = name.indexOf(query, from);
            if (index < 0) {
                return -1;
            }
            if (index == 0 || !Character.isLetterOrDigit(name.charAt(index - 1))) {
                return index;
            }
            from = index + 1;
        }
    }

    /**
     * Lower case without accents; keeps the length of names such as these (one letter per
     * accented letter).
     */
    private static String normalize(String text) {
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /** One matched place name. */
    private static class Prediction implements AutocompletePrediction {

        private final String fullText;
        private final int matchStart;
        private final int matchEnd;

        Prediction(String fullText, int matchStart, int matchEnd) {
            this.fullText = fullText;
            this.matchStart = matchStart;
            this.matchEnd = matchEnd;
        }

        @Override
        public CharSequence getFullText(CharacterStyle matchStyle) {
            if (matchStyle == null) {
                return fullText;
            }
            SpannableString text = new SpannableString(fullText);
            text.setSpan(CharacterStyle.wrap(matchStyle), matchStart,
                    Math.min(matchEnd, fullText.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return text;
        }

        @Override
        public AutocompletePrediction freeze() {
            return this;
        }

        @Override
        public boolean isDataValid() {
            return true;
        }
    }
}

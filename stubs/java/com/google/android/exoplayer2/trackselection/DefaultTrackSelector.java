// Stand-in for ExoPlayer's DefaultTrackSelector (minified names): keeps the disabled renderers and selection overrides.
package com.google.android.exoplayer2.trackselection;

import android.content.Context;

import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultTrackSelector extends MappingTrackSelector {

    private Parameters parameters = new Parameters(new HashSet<>(), new HashMap<>());

    /**
     * Both arguments are ignored in this stub; ExoPlayer uses the context for its default
     * parameters and the factory to create adaptive track selections.
     */
    public DefaultTrackSelector(Context context, AdaptiveTrackSelection.Factory trackSelectionFactory) {
    }

    /** getParameters. */
    public Parameters w() {
        return parameters;
    }

    /** setParameters(Parameters). */
    public void L(Parameters parameters) {
        // This stub only stores the parameters, while ExoPlayer also invalidates and re-runs track
        // selection when they change.
        this.parameters = parameters;
    }

    /** setParameters(ParametersBuilder). */
    public void M(ParametersBuilder parametersBuilder) {
        L(parametersBuilder.a());
    }

    /** buildUponParameters. */
    public ParametersBuilder m() {
        return parameters.f();
    }

    private static Map<Integer, Map<TrackGroupArray, SelectionOverride>> copy(
            Map<Integer, Map<TrackGroupArray, SelectionOverride>> overrides) {
        Map<Integer, Map<TrackGroupArray, SelectionOverride>> copy = new HashMap<>();
        for (Map.Entry<Integer, Map<TrackGroupArray, SelectionOverride>> entry : overrides.entrySet()) {
            copy.put(entry.getKey(), new HashMap<>(entry.getValue()));
        }
        return copy;
    }

    public static final class Parameters {

        private final Set<Integer> disabledRenderers;
        private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> overrides;

        private Parameters(Set<Integer> disabledRenderers, Map<Integer, Map<TrackGroupArray, SelectionOverride>> overrides) {
            this.disabledRenderers = new HashSet<>(disabledRenderers);
            this.overrides = copy(overrides);
        }

        /** buildUpon. */
        public ParametersBuilder f() {
            return new ParametersBuilder(disabledRenderers, overrides);
        }

        public boolean getRendererDisabled(int rendererIndex) {
            return disabledRenderers.contains(rendererIndex);
        }

        public SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
            Map<TrackGroupArray, SelectionOverride> rendererOverrides = overrides.get(rendererIndex);
            return rendererOverrides == null ? null : rendererOverrides.get(groups);
        }
    }

    public static final class ParametersBuilder {

        private final Set<Integer> disabledRenderers;
        private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> overrides;

        private ParametersBuilder(Set<Integer> disabledRenderers, Map<Integer, Map<TrackGroupArray, SelectionOverride>> overrides) {
            this.disabledRenderers = new HashSet<>(disabledRenderers);
            this.overrides = copy(overrides);
        }

        /** setRendererDisabled. */
        public ParametersBuilder j(int rendererIndex, boolean disabled) {
            if (disabled) {
                disabledRenderers.add(rendererIndex);
            } else {
                disabledRenderers.remove(rendererIndex);
            }
            return this;
        }

        /** setSelectionOverride. */
        public ParametersBuilder k(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
            Map<TrackGroupArray, SelectionOverride> rendererOverrides = overrides.get(rendererIndex);
            if (rendererOverrides == null) {
                rendererOverrides = new HashMap<>();
                overrides.put(rendererIndex, rendererOverrides);
            }
            rendererOverrides.put(groups, override);
            return this;
        }

        /** build. */
        public Parameters a() {
            return new Parameters(disabledRenderers, overrides);
        }
    }

    public static final class SelectionOverride {

        public final int groupIndex;

        public SelectionOverride(int groupIndex, int... tracks) {
            // The tracks argument is dropped here, unlike ExoPlayer, which keeps the chosen track
            // indices in the override.
            this.groupIndex = groupIndex;
        }
    }
}

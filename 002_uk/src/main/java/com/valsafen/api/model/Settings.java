/*
 * Copies calculation settings between JSON and the logic layer, at two levels. For a model,
 * loadSettings applies each key that is present to the logic model, then merges the object into
 * the model's kept JSON settings. toJson starts from a copy of that kept JSON and overwrites the
 * known keys with the logic model's current values, so keys without a setter are echoed back
 * unchanged. For a network, loadNetworkSettings calls the override setters of its ExtendedBN, and
 * networkToJson reads those overrides back.
 */
package com.valsafen.api.model;

import org.json.JSONObject;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;

/**
 * Calculation settings of a model, {@code model.settings}: {@code iterations}, {@code convergence},
 * {@code tolerance}, {@code sampleSizeRanked}, {@code discreteTails}, {@code simulationLogging},
 * {@code parameterLearningLogging} and {@code particle: {count, autoCount, seed, targetSe}}; and of a
 * network, {@code settings} of the network: {@code iterations}, {@code convergence}, {@code tolerance},
 * {@code splitMetric}, {@code engine} ({@code dd} or {@code particle}), {@code seed}, {@code targetSe}.
 */
public final class Settings {

    /** Members of the settings. */
    public enum Field {
        /**
         * The constant names are the JSON keys through toString, so renaming a constant changes
         * the key that is read and written.
         */
        iterations, convergence, tolerance, sampleSizeRanked, discreteTails, simulationLogging,
        parameterLearningLogging, particle, splitMetric, engine
    }

    /** Members of the particle engine's settings. */
    public enum Particle {
        /**
         * The model reads these inside the particle object, but the network level reads seed and
         * targetSe as top-level keys.
         */
        count, autoCount, seed, targetSe
    }

    private Settings() {
    }

    /** Applies the settings the object names to the model; the others stay as they are. */
    public static void loadSettings(Model model, JSONObject settings) {
        // A null object changes neither the logic model nor the kept JSON.
        if (settings == null) {
            return;
        }
        uk.co.weltevik.minerva.model.Model m = model.getLogicModel();
        // A value of the wrong type makes the getter throw a JSONException; setters already called
        // stay applied, and the kept JSON is then not updated.
        if (settings.has(Field.iterations.toString())) {
            m.setSimulationNoOfIterations(settings.getInt(Field.iterations.toString()));
        }
        if (settings.has(Field.convergence.toString())) {
            m.setSimulationEntropyConvergenceTolerance(settings.getDouble(Field.convergence.toString()));
        }
        if (settings.has(Field.tolerance.toString())) {
            m.setSimulationEvidenceTolerancePercent(settings.getDouble(Field.tolerance.toString()));
        }
        if (settings.has(Field.sampleSizeRanked.toString())) {
            m.setRankedSampleSize(settings.getInt(Field.sampleSizeRanked.toString()));
        }
        if (settings.has(Field.discreteTails.toString())) {
            m.setSimulationTails(settings.getBoolean(Field.discreteTails.toString()));
        }
        if (settings.has(Field.simulationLogging.toString())) {
            m.setSimulationLogging(settings.getBoolean(Field.simulationLogging.toString()));
        }
        if (settings.has(Field.parameterLearningLogging.toString())) {
            m.setEMLogging(settings.getBoolean(Field.parameterLearningLogging.toString()));
        }
        // optJSONObject gives null when particle is absent or not an object, so a non-object value
        // is not applied here but is still copied into the kept JSON below.
        JSONObject particle = settings.optJSONObject(Field.particle.toString());
        if (particle != null) {
            if (particle.has(Particle.count.toString())) {
                m.setParticleCount(particle.getInt(Particle.count.toString()));
            }
            if (particle.has(Particle.autoCount.toString())) {
                m.setParticleAutoCount(particle.getBoolean(Particle.autoCount.toString()));
            }
            if (particle.has(Particle.seed.toString())) {
                m.setParticleSeed(particle.getLong(Particle.seed.toString()));
            }
            if (particle.has(Particle.targetSe.toString())) {
                m.setParticleTargetSe(particle.getDouble(Particle.targetSe.toString()));
            }
        }
        // Example: kept {particle: {count: 500, x: 1}} with new {particle: {seed: 7}} gives
        // particle {count: 500, x: 1, seed: 7}, while any other key replaces its kept value
        // outright.
        JSONObject kept = model.getJsonSettings();
        for (String key : settings.keySet()) {
            // The merge happens only when both the new and the kept particle values are objects;
            // otherwise the new value replaces the kept one.
            if (Field.particle.toString().equals(key) && particle != null && kept.optJSONObject(key) != null) {
                particle.keySet().forEach(k -> kept.getJSONObject(key).put(k, particle.get(k)));
            } else {
                kept.put(key, settings.get(key));
            }
        }
        model.setJsonSettings(kept);
    }

    /** The model's settings as they now are. */
    static JSONObject toJson(Model model) {
        uk.co.weltevik.minerva.model.Model m = model.getLogicModel();
        // Parsing the text gives a separate object, so the puts below leave the model's kept
        // settings as they were.
        JSONObject json = new JSONObject(model.getJsonSettings().toString())
                .put(Field.iterations.toString(), m.getSimulationNoOfIterations())
                .put(Field.convergence.toString(), m.getSimulationEntropyConvergenceTolerance())
                .put(Field.tolerance.toString(), m.getSimulationEvidenceTolerancePercent())
                .put(Field.sampleSizeRanked.toString(), m.getRankedSampleSize())
                .put(Field.discreteTails.toString(), m.isSimulationTails())
                .put(Field.simulationLogging.toString(), m.isSimulationLogging())
                .put(Field.parameterLearningLogging.toString(), m.isEMLogging());
        // Extra keys of a kept particle object survive, and the four engine values overwrite their
        // own keys.
        JSONObject particle = json.optJSONObject(Field.particle.toString());
        json.put(Field.particle.toString(), (particle == null ? new JSONObject() : particle)
                .put(Particle.count.toString(), m.getParticleCount()).put(Particle.autoCount.toString(), m.isParticleAutoCount())
                .put(Particle.seed.toString(), m.getParticleSeed()).put(Particle.targetSe.toString(), m.getParticleTargetSe()));
        return json;
    }

    /** Applies a network's own settings. */
    static void loadNetworkSettings(Network network, JSONObject settings) {
        if (settings == null) {
            return;
        }
        ExtendedBN ebn = network.getLogicNetwork();
        // These calls set overrides on the network's logic object and leave the model-wide values
        // unchanged.
        if (settings.has(Field.iterations.toString())) {
            ebn.setSimulationNoOfIterationsOverride(settings.getInt(Field.iterations.toString()));
        }
        if (settings.has(Field.convergence.toString())) {
            ebn.setSimulationEntropyConvergenceToleranceOverride(settings.getDouble(Field.convergence.toString()));
        }
        if (settings.has(Field.tolerance.toString())) {
            ebn.setSimulationEvidenceTolerancePercentOverride(settings.getDouble(Field.tolerance.toString()));
        }
        if (settings.has(Field.splitMetric.toString())) {
            // splitMetric and engine strings are passed on as given, with no check of their value
            // here.
            ebn.setSplitMetricOverride(settings.getString(Field.splitMetric.toString()));
        }
        if (settings.has(Field.engine.toString())) {
            ebn.setEngineOverride(settings.getString(Field.engine.toString()));
        }
        // Unlike model settings, seed and targetSe are read at the top level of the object, not
        // from a particle object.
        if (settings.has(Particle.seed.toString())) {
            ebn.setParticleSeedOverride(settings.getLong(Particle.seed.toString()));
        }
        if (settings.has(Particle.targetSe.toString())) {
            ebn.setParticleTargetSeOverride(settings.getDouble(Particle.targetSe.toString()));
        }
    }

    /** A network's own settings; empty when it has none. */
    static JSONObject networkToJson(Network network) {
        ExtendedBN ebn = network.getLogicNetwork();
        // putOpt leaves out each key whose override getter returns null, so only overrides that
        // are set appear.
        return new JSONObject().putOpt(Field.iterations.toString(), ebn.getSimulationNoOfIterationsOverride())
                .putOpt(Field.convergence.toString(), ebn.getSimulationEntropyConvergenceToleranceOverride())
                .putOpt(Field.tolerance.toString(), ebn.getSimulationEvidenceTolerancePercentOverride())
                .putOpt(Field.splitMetric.toString(), ebn.getSplitMetricOverride())
                .putOpt(Field.engine.toString(), ebn.getEngineOverride())
                .putOpt(Particle.seed.toString(), ebn.getParticleSeedOverride())
                .putOpt(Particle.targetSe.toString(), ebn.getParticleTargetSeOverride());
    }
}

/*
 * Builds the engine RPC handlers, each given the parameter object p and the call c. Parameters go
 * through config and absolute, which reject bad input with -32602. run and calculate get a
 * Jobs.Job from jobs.start, which blocks until the job is admitted, and close it to release its
 * thread share. calculate also borrows a warm model keyed by the model file's content and gives it
 * back. Engine errors become ENGINE_FAILED with the cause's message.
 */
package com.valsafen.sidecar;

import com.valsafen.api.EngineRequests;
import com.valsafen.api.tools.calculator.Calculator;
import com.valsafen.learning.structure.StructureLearner;
import com.valsafen.learning.structure.utility.ReservedHeaders;
import com.valsafen.sidecar.rpc.RpcConnection;
import com.valsafen.sidecar.rpc.RpcException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.util.Concurrency;

/**
 * The engine calls, answered through {@link EngineRequests}, the structure learner and the calculator.
 *
 * <p>{@code run} and {@code calculate} execute under a {@link Jobs.Job}: they queue when memory is short,
 * run against a leased {@link ThreadShares thread grant}, stream their output and answer cancellation. The
 * other calls run directly, outside the job queue.</p>
 */
final class EngineMethods {

    /** An engine call itself failed. */
    static final int ENGINE_FAILED = -32020;

    private EngineMethods() {}

    /**
     * client is the job's owner in the jobs registry, and jobs.start passes it on when it opens
     * the thread share.
     */
    static Map<String, RpcConnection.Method> methods(final Jobs jobs, final WarmModels warm, final Object client) {
        final Map<String, RpcConnection.Method> m = new LinkedHashMap<>();

        m.put("capabilities", (p, c) -> EngineRequests.capabilities());
        m.put("reservedWords", (p, c) -> EngineRequests.reservedWords());

        m.put("validate", (p, c) -> {
            final JSONObject config = config(p); final Path base = absolute(p, "base");
            try {
                return EngineRequests.validate(config, base);
            } catch (final Exception e) {
                throw new RpcException(ENGINE_FAILED, "Could not validate the workflow: " + e.getMessage());
            }
        });

        m.put("run", (p, c) -> {
            final JSONObject config = config(p); final Path base = absolute(p, "base");
            // reviseNode selects revising orientations instead of a full run.
            final String revise = p.optString("reviseNode", "");
            // This blocks until the memory gate admits the job, or throws -32800 if the call is
            // cancelled first; a config without threads asks for 0.
            final Jobs.Job job = jobs.start(client, "run", p.optString("label", "Workflow run"), Jobs.of(c),
                    config.optInt("threads", 0));
            final StructureLearner learner = new StructureLearner().setSharedProcess(true).setRunAllocation(job.allocation());
            learner.setConfigDir(base);
            // Progress and log lines reach the client as notifications while the run is alive.
            learner.setProgressSink(event -> { try { c.progress(event); } catch (final IOException ignored) {} });
            learner.setLogSink(text -> { try { c.log(text); } catch (final IOException ignored) {} });
            // Cancelling the call is forwarded to the learner's own cancellation.
            c.onCancel(learner.cancellation()::cancel);
            // Closing the job ends it and releases its threads before the result is read; only
            // RuntimeExceptions from the learner become ENGINE_FAILED.
            try (Jobs.Job running = job) {
                if (revise.isEmpty()) learner.executeJson(config);
                else learner.reviseOrientationsJson(config.toString(), revise);
            } catch (final RuntimeException e) {
                throw new RpcException(ENGINE_FAILED, "The run failed: " + e.getMessage());
            }
            c.checkCancelled();
            final JSONObject result = learner.getLastResult();
            // A run that left no result answers {"result": null}.
            return new JSONObject().put("result", result == null ? JSONObject.NULL : result);
        });

        m.put("calculate", (p, c) -> {
            final Path model = absolute(p, "model"), data = absolute(p, "data"), out = absolute(p, "out");
            final Calculator calculator = new Calculator();
            // These are declared outside the try so the finally block can give the model back;
            // stillGood stays false if execution throws, so a borrowed model goes back marked not
            // good.
            WarmModels.Kept lent = null;
            boolean stillGood = false;
            int code;
            try (Jobs.Job job = jobs.start(client, "calculate", p.optString("label", "Calculation"), Jobs.of(c), 0)) {
                final String content = WarmModels.contentOf(model);
                lent = warm.borrow(content);
                if (lent != null) calculator.withLoadedModel(lent.model()); else calculator.withModel(model.toString());
                calculator.withData(data.toString()).savingTo(out.toString())
                        .stoppingWhen(c::cancelled)
                        .sendingLinesTo(line -> { try { c.log(line); } catch (final IOException ignored) {} });
                // The calculator runs under the job's thread allocation. An exit code of 3 counts
                // as not good, and any other code counts as good.
                code = Concurrency.callWithAllocation(job.allocation(), calculator::execute);
                stillGood = code != 3;
                // Keep the loaded model for the next calculation on the same content.
                if (lent == null && stillGood) warm.keep(content, calculator.getModel());
            } catch (final RpcException e) {
                throw e;
            } catch (final RuntimeException | IOException e) {
                // Reported as a failed calculation rather than as an RPC error.
                return new JSONObject().put("code", 2)
                        .put("output", "Failed: " + e.getMessage() + "\n");
            } catch (final Exception e) {
                throw new RpcException(ENGINE_FAILED, "The calculation failed: " + e.getMessage());
            } finally {
                // This runs on every path, including the early failure return above.
                if (lent != null) lent.giveBack(stillGood);
            }
            c.checkCancelled();
            // warm is true only when a kept model was borrowed for this calculation.
            return new JSONObject().put("code", code).put("output", calculator.getTranscript())
                    .put("warm", lent != null);
        });

        m.put("renameReservedHeaders", (p, c) -> {
            final Path path = absolute(p, "path");
            try {
                final JSONArray renames = new JSONArray();
                // Each map entry becomes a two-element array, so {"A": "B"} is sent as {"renames":
                // [["A", "B"]]}.
                for (final Map.Entry<String, String> e : ReservedHeaders.renameInPlace(path).entrySet())
                    renames.put(new JSONArray().put(e.getKey()).put(e.getValue()));
                return new JSONObject().put("renames", renames);
            } catch (final IOException e) {
                throw new RpcException(ENGINE_FAILED, "Could not rename the columns in " + path + ": " + e.getMessage());
            }
        });

        m.put("prepare", (p, c) -> {
            final JSONObject config = config(p); final Path base = absolute(p, "base");
            final String node = p.optString("node", "");
            // An absent node and an empty one are rejected alike.
            if (node.isEmpty()) throw new RpcException(-32602, "prepare needs node, the data node's label");
            // `out` is optional; without it null is passed on.
            final Path out = p.has("out") ? absolute(p, "out") : null;
            try {
                return EngineRequests.prepare(config, base, node, out);
            } catch (final Exception e) {
                throw new RpcException(ENGINE_FAILED, "Could not prepare " + node + ": " + e.getMessage());
            }
        });

        return m;
    }

    private static JSONObject config(final JSONObject params) throws RpcException {
        final JSONObject config = params.optJSONObject("config");
        if (config == null) throw new RpcException(-32602, "config must be the workflow config, as an object");
        return config;
    }

    /**
     * A missing or empty value gives no path and is rejected, as is a relative one such as
     * "data/x.csv"; "/data/x.csv" passes.
     */
    private static Path absolute(final JSONObject params, final String key) throws RpcException {
        final String text = params.optString(key, "");
        final Path path = text.isEmpty() ? null : Path.of(text);
        if (path == null || !path.isAbsolute())
            throw new RpcException(-32602, key + " must be an absolute path");
        return path;
    }
}

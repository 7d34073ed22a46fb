package com.valsafen.learning.structure.execution.graph;

import com.valsafen.api.model.DataSet;
import com.valsafen.api.model.Model;
import com.valsafen.api.model.Observation;
import com.valsafen.learning.structure.execution.graph.node.EvaluationNode;
import com.valsafen.learning.structure.execution.graph.node.GraphNode;
import com.valsafen.learning.structure.execution.graph.node.ModelNode;
import com.valsafen.learning.structure.logger.BLogger;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.util.Concurrency;
import uk.co.weltevik.minerva.util.concurrency.CpuMeter;
import uk.co.weltevik.minerva.util.helpers.ToolRun;

/**
 * Generates the <i>prior-charts</i> data for a compiled model on a background
 * thread and writes them next to the model as <code>&lt;model&gt;.priors.json</code>.
 * Priors are the no-evidence marginals for each node.
 * <br><br>
 * {@link #offer(GraphNode)} queues a model for the worker once it has compiled;
 * {@link #finish(boolean)} stops accepting models and waits for the worker to end.
 * A model is charted from the same bytes its hash is taken from.
 */
final class PriorCharts {

    static final String FILE_SUFFIX = ".priors.json";
    static final String STATUS_PENDING = "pending";

    /** A claim pending longer than this is assumed to be a crashed run and is recalculated. */
    static final long CLAIM_TTL_MS = 120_000L;

    /** Learning caps applied to prior-chart calculation. */
    private static final int DD_ITERATIONS = 50;
    private static final double DD_CONVERGENCE = 0.1;

    private static final Model.CalculationFlag[] PARTICLE_FLAGS = {Model.CalculationFlag.USE_PARTICLE_ENGINE};

    /** One model awaiting prior-chart calculation, most urgent first. */
    private final class Job implements Comparable<Job> {
        final ModelNode node;
        final long rank;
        final long seq = sequence.incrementAndGet();

        Job(ModelNode node) {
            this.node = node;
            // A node missing from the order gives -1, which is clamped to 0 so it sorts as the
            // first of its group.
            int pos = order.indexOf(node);
            // evaluation parents first: user-evaluated models jump ahead;
            // within that, earliest position in the execution order first
            boolean feedsEvaluation = evaluated.contains(node.getLabel().toLowerCase());
            // Rank 0..size-1 for models feeding an evaluation node, size..2*size-1 for the rest;
            // with 10 nodes, an evaluated model at position 3 gets 3 and a plain one at position 3
            // gets 13. Labels are compared in lower case on both sides.
            rank = (feedsEvaluation ? 0 : order.size()) + Math.max(0, pos);
        }

        @Override
        public int compareTo(Job other) {
            int byRank = Long.compare(rank, other.rank);
            // Equal ranks fall back to the queue sequence, so jobs of the same urgency run in the
            // order they were offered.
            return byRank != 0 ? byRank : Long.compare(seq, other.seq);
        }
    }

    private final GraphExecutionContext ctx;
    private final int particleCount;
    private final Set<String> evaluated = new HashSet<>();
    /** Nodes in execution order. */
    private final List<GraphNode> order;
    /** Per-model jobs, drained most-urgent first by the {@link #worker}. */
    private final PriorityBlockingQueue<Job> queue = new PriorityBlockingQueue<>();
    private final AtomicLong sequence = new AtomicLong();
    private final Thread worker;
    private volatile boolean closing = false;
    /** When set the run was abandoned: discard the queue instead of draining it. */
    private volatile boolean abandon = false;

    private PriorCharts(List<GraphNode> order, GraphExecutionContext ctx, int particleCount) {
        this.ctx = ctx;
        this.particleCount = particleCount;
        this.order = order;
        for (GraphNode cell : order) {
            if (cell instanceof EvaluationNode) {
                for (String label : cell.getInputLabels()) {
                    evaluated.add(label.toLowerCase());
                }
            }
        }
        worker = new Thread(this::work, "workflow-prior-charts");
        // A daemon thread does not keep the JVM alive if finish is never called.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Starts a prior-chart worker for the run, or returns {@code null} when the
     * prior particle count is not positive.
     */
    static PriorCharts start(List<GraphNode> order, GraphExecutionContext ctx) {
        int count = ctx.getPriorParticleCount();
        // Zero or a negative count disables prior charts entirely; callers must handle null.
        return count > 0 ? new PriorCharts(order, ctx, count) : null;
    }

    /**
     * Queues a compiled model for prior-chart calculation. Only model nodes that
     * finished with success or warning are queued, and nothing once closing.
     */
    void offer(GraphNode node) {
        // Checked before the status test so nothing is queued or reported once finish has begun.
        if (!(node instanceof ModelNode) || closing) {
            return;
        }
        if (node.getStatus() != GraphNode.Status.success && node.getStatus() != GraphNode.Status.warning) {
            return;
        }
        ModelNode model = (ModelNode) node;
        emit("priorQueued", model, null);
        queue.add(new Job(model));
    }

    /**
     * Stops accepting models and waits for the worker to end.
     *
     * @param drain true to finish every queued model; false to discard whatever
     *              has not started and let the calculation in hand wind down
     */
    void finish(boolean drain) {
        closing = true;
        if (!drain) {
            abandon = true;
            // discard jobs that have not started
            queue.clear();
        }
        try {
            worker.join();
        } catch (InterruptedException ex) {
            // The interrupt status is restored so the caller still sees it; the worker itself may
            // still be running.
            Thread.currentThread().interrupt();
        }
    }

    /** Drains the queue, most-urgent model first. */
    private void work() {
        while (true) {
            Job job;
            try {
                // The 100 ms poll lets the worker notice the closing flag without needing an
                // interrupt.
                job = queue.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                return;
            }
            if (job == null) {
                // The queue is empty here; the worker ends only once closing is set, so when
                // draining every queued job is finished first.
                if (closing) {
                    return;
                }
                continue;
            }
            // Checked after the poll, so a job taken just as the run is abandoned is dropped
            // rather than calculated.
            if (abandon) {
                // the run was stopped - do not start another calculation
                return;
            }
            try {
                calculate(job.node);
            } catch (Throwable ex) {
                // never fatal - the model is simply left without prior charts
                BLogger.logConditional("Prior charts for '" + job.node.getLabel() + "' failed: " + ex);
                BLogger.logThrowableIfDebug(ex);
            }
        }
    }

    /**
     * Reuses or writes the prior charts for one compiled model.
     */
    private void calculate(ModelNode node) throws Exception {
        Path priorsPath = priorsPath(node.getModelPath(ctx));
        // one read serves both the hash and the calculation, so a rewrite
        // during this window can never split them
        byte[] bytes = ctx.files().read(node.getPriorChartsSource(ctx));
        String hash = sha256(bytes);
        JSONObject existing = readCurrent(priorsPath, hash);
        if (existing != null) {
            emit("priorComplete", node, existing.optString("status"));
            return;
        }
        JSONObject record = new JSONObject()
                .put("modelSha256", hash)
                .put("particleCount", particleCount);
        // capability verdict before anything is calculated, so these models
        // emit no start event and no CPU time
        String unavailable = node.priorChartsUnavailableReason(ctx);
        if (unavailable != null) {
            write(priorsPath, record.put("status", "skipped").put("reason", unavailable));
            emit("priorComplete", node, "skipped");
            return;
        }
        emit("priorStart", node, null);
        CpuMeter meter = new CpuMeter();
        try {
            // measured CPU time, calculated under the run's allocation
            JSONArray dataSets = CpuMeter.call(meter, () -> Concurrency.callWithAllocation(
                    ctx.getRunAllocation(), () -> priors(new JSONObject(withoutBom(new String(bytes, StandardCharsets.UTF_8))))));
            record.put("status", "ready").put("dataSets", dataSets);
        } catch (Exception | StackOverflowError ex) {
            // A null or empty message falls back to the exception's simple class name, so the
            // failed record always carries some error text.
            String message = ex.getMessage() == null || ex.getMessage().isEmpty()
                    ? ex.getClass().getSimpleName() : ex.getMessage();
            record.put("status", "failed").put("error", message);
        }
        // Ready and failed records are both written, so a model that failed with the same bytes
        // and particle count is not retried.
        write(priorsPath, record);
        JSONObject extra = new JSONObject();
        if (CpuMeter.isSupported()) {
            extra.put("cpuMs", meter.getMillis());
        }
        // CPU time is added only where the meter is supported, so consumers must not rely on cpuMs
        // being present.
        emit("priorComplete", node, record.getString("status"), extra);
    }

    /**
     * Calculates the model with no evidence on the particle engine and returns
     * the resulting data set, without its flags and observations.
     */
    private JSONArray priors(JSONObject jModel) throws Exception {
        Model model = Model.createModel(withPriorSettings(jModel, particleCount));
        // replace all existing data sets with a single empty one
        model.getDataSetList().forEach(model::removeDataSet);
        DataSet dataSet = model.createDataSet("Prior");
        try (ToolRun run = ToolRun.open("prior charts")) {
            run.bind(model.getLogicModel());
            model.calculate(null, Collections.singletonList(dataSet), PARTICLE_FLAGS);
        }
        JSONObject jResult = dataSet.toJson();
        // Flags and observations are dropped from the stored result; only the calculated values
        // are kept.
        jResult.remove(DataSet.Field.active.toString());
        jResult.remove(DataSet.Field.displayable.toString());
        jResult.remove(Observation.Field.observations.toString());
        return new JSONArray().put(jResult);
    }

    /**
     * Applies the prior-chart learning caps and the particle count.
     */
    static JSONObject withPriorSettings(JSONObject jModel, int particleCount) {
        JSONObject model = jModel.optJSONObject("model");
        // JSON without a model object is returned unchanged and left for model creation to handle.
        if (model == null) {
            return jModel;
        }
        JSONObject settings = model.optJSONObject("settings");
        if (settings == null) {
            settings = new JSONObject();
            model.put("settings", settings);
        }
        settings.put("iterations", DD_ITERATIONS);
        settings.put("convergence", DD_CONVERGENCE);

        JSONObject particle = settings.optJSONObject("particle");
        if (particle == null) {
            particle = new JSONObject();
            settings.put("particle", particle);
        }
        // Auto count is off and the target standard error is 0, so the particle count always comes
        // from the configured value.
        particle.put("autoCount", false);
        particle.put("targetSe", 0);
        particle.put("count", particleCount);

        // networks with their own settings get the same caps;
        // every network is set to the particle engine
        JSONArray networks = model.optJSONArray("networks");
        for (int i = 0; networks != null && i < networks.length(); i++) {
            JSONObject network = networks.optJSONObject(i);
            if (network == null) {
                continue;
            }
            JSONObject own = network.optJSONObject("settings");
            if (own == null) {
                own = new JSONObject();
                network.put("settings", own);
            } else {
                // A network that had no settings gets only the engine; the iteration and
                // convergence caps are written only into settings that already existed.
                own.put("iterations", DD_ITERATIONS);
                own.put("convergence", DD_CONVERGENCE);
            }
            own.put("engine", "particle");
        }
        return jModel;
    }

    /** Strips a leading UTF-8 byte-order mark, which String decoding leaves in place. */
    private static String withoutBom(String text) {
        // A leading mark would otherwise reach the JSON parser as text before the opening brace.
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    /** <code>&lt;name without .cmpx&gt;.priors.json</code> beside the model. */
    static Path priorsPath(Path modelPath) {
        String name = modelPath.getFileName().toString();
        // Only a trailing .cmpx, in any case, is removed: "Net.CMPX" becomes "Net.priors.json",
        // while "net.json" becomes "net.json.priors.json".
        String base = name.toLowerCase().endsWith(".cmpx") ? name.substring(0, name.length() - 5) : name;
        return modelPath.resolveSibling(base + FILE_SUFFIX);
    }

    /**
     * Returns the existing record when it is still valid for the given model
     * bytes and particle count.
     * A "pending" claim is also honoured while fresh.
     */
    private JSONObject readCurrent(Path path, String hash) {
        if (!Files.isRegularFile(path)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
            // The record is reused only when the model hash, the particle count and a non-empty
            // status all match; any mismatch means recalculation.
            if (!hash.equals(json.optString("modelSha256"))
                    || json.optInt("particleCount") != particleCount
                    || json.optString("status").isEmpty()) {
                return null;
            }
            if (!STATUS_PENDING.equals(json.optString("status"))
                    || System.currentTimeMillis() - json.optLong("startedAt", 0) <= CLAIM_TTL_MS) {
                return json;
            }
        } catch (Exception ex) {
            // unreadable record - treat as absent
        }
        return null;
    }

    /** tmp-then-move with a non-atomic move fallback. */
    private static void write(Path path, JSONObject record) throws Exception {
        // Writing to a sibling temp file first means a reader never sees a half-written record
        // where the move is atomic.
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        Files.write(temp, record.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (java.nio.file.AtomicMoveNotSupportedException ex) {
            // Without atomic move support the replace is still done, but a reader may briefly find
            // the file missing or partial; readCurrent treats that as absent.
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static String sha256(byte[] bytes) throws Exception {
        byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Two lower-case hex digits per byte give a 64-character digest, the form stored as
            // modelSha256.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private void emit(String type, ModelNode node, String status) {
        emit(type, node, status, null);
    }

    private void emit(String type, ModelNode node, String status, JSONObject extra) {
        // With progress output off no event is built, which also skips resolving the model path.
        if (!ctx.isProgressOutput()) {
            return;
        }
        JSONObject event = new JSONObject()
                .put("type", type)
                .put("nodeLabel", node.getLabel())
                .put("modelPath", node.getModelPath(ctx).toAbsolutePath().toString());
        if (status != null) {
            event.put("status", status);
        }
        if (extra != null) {
            for (String key : extra.keySet()) {
                event.put(key, extra.get(key));
            }
        }
        ctx.progress().emit(event);
    }
}

package com.valsafen.sidecar;

import com.valsafen.api.util.VersionApi;
import com.valsafen.sidecar.rpc.RpcConnection;
import com.valsafen.sidecar.win.PipeEndpoint;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;

import uk.co.weltevik.minerva.util.Concurrency;
import uk.co.weltevik.minerva.util.Config;

/**
 * The engine service's start. Once the licence allows it, the service takes over its home from any service
 * running there ({@link Handover}), listens on its {@link Endpoint}, serves each admitted client over an
 * {@link RpcConnection} of its own, and runs until its {@link Lifetime} ends.
 */
public final class Sidecar {

    /** Exit codes: the service ran and ended; it did not start; the licence refused it. */
    static final int ENDED = 0, NOT_STARTED = 1, REFUSED = 2;

    /** How long the service stays with no client. */
    static final Duration IDLE = Duration.ofMinutes(5);

    /** How long a newcomer waits for the running service to hand over. */
    static final Duration TAKEOVER = Duration.ofSeconds(30);

    /**
     * String.valueOf turns a null version text into "null", so the descriptor and the handover
     * request always carry a string.
     */
    private static final String ENGINE = String.valueOf(VersionApi.getVersionText());

    private final SidecarHome home;
    private final PeerPolicy peers;
    private final Lifetime lifetime;
    private final WarmModels warm;
    private final Jobs jobs;

    /** The clients being served, by their connection. */
    private final Map<RpcConnection, Endpoint.Client> served = new ConcurrentHashMap<>();

    /** Set once a newer service has asked to take over. */
    private volatile boolean replaced;

    private Sidecar(final SidecarHome home, final PeerPolicy peers, final Lifetime lifetime, final WarmModels warm) {
        this.home = home;
        this.peers = peers;
        this.lifetime = lifetime;
        this.warm = warm;
        jobs = new Jobs(new ThreadShares(Concurrency.getProcessBudget()), Heap.watching());
        jobs.whenMemoryShort(warm::dropIdle);
    }

    /**
     * Runs the service in the user's home, after {@link Config#init} has taken the arguments; unsigned clients
     * are served only when WELTEVIK_ENGINE_ACCEPT_UNSIGNED (or com.valsafen.sidecar.acceptUnsigned) is true.
     */
    public static void main(final String[] args) throws Exception {
        Config.init(args);
        // The setting is read under both names; only "true" in any case, or "1", turns it on.
        final String unsigned = Config.getSetting("WELTEVIK_ENGINE_ACCEPT_UNSIGNED", "com.valsafen.sidecar.acceptUnsigned");
        System.exit(run(LicenceGate.MACHINE, new SidecarHome(Path.of(Config.getDirectoryHomeValsaFen(), "engine")),
                PeerPolicy.forThisOs("true".equalsIgnoreCase(unsigned) || "1".equals(unsigned)), IDLE));
    }

    /** Runs the service behind the given licence until it ends, and answers the exit code. */
    static int run(final Licence licence, final SidecarHome home, final PeerPolicy peers, final Duration idle)
            throws Exception {
        // The licence is checked before the home's lock is touched, so a refused start leaves a
        // running service alone.
        final String refusal = licence.refusal();
        if (refusal != null) {
            System.err.println("The engine service cannot start: " + refusal);
            return REFUSED;
        }
        if (!takeOver(home)) return NOT_STARTED;
        // The warm models and the home are closed however serving ends: the warm models first,
        // then the home.
        try (home; WarmModels warm = new WarmModels(WarmModels.configuredCapacity())) {
            return new Sidecar(home, peers, new Lifetime(idle), warm).serve(licence);
        }
    }

    /** Takes the home's lock, asking the service holding it to hand over; false when it does not. */
    private static boolean takeOver(final SidecarHome home) throws IOException, InterruptedException {
        // A free lock needs no handover.
        if (home.acquire()) return true;
        final JSONObject incumbent = home.readDescriptor();
        // The pid is 0 when the running service has left no descriptor.
        final long pid = incumbent == null ? 0 : incumbent.optLong("pid");
        // The request carries this service's protocol, engine version and pid, which the running
        // service reads in answerHandover.
        Handover.writeRequest(home, new Handover.Request(Protocol.CURRENT, ENGINE, ProcessHandle.current().pid()));
        final Handover.Outcome outcome = Handover.awaitLock(home, pid, TAKEOVER);
        if (outcome == Handover.Outcome.ACQUIRED) return true;
        System.err.println(switch (outcome) {
            case REFUSED -> "The running engine service stays: " + Handover.refusalReason(home);
            case OTHER_WON -> "Another engine service has taken over.";
            // Any other outcome is taken as the running service not answering in time.
            default -> "The running engine service (pid " + pid + ") did not hand over within " + TAKEOVER.toSeconds() + " s.";
        });
        return false;
    }

    private int serve(final Licence licence) throws Exception {
        final Endpoint endpoint = endpoint(home, client -> {
            // Each client runs on its own daemon thread, so a connected client cannot hold up the
            // JVM's exit.
            final Thread t = new Thread(() -> serveClient(client), "sidecar-client");
            t.setDaemon(true);
            t.start();
        });
        final ScheduledExecutorService handover = Executors.newSingleThreadScheduledExecutor(r -> {
            final Thread t = new Thread(r, "sidecar-handover");
            t.setDaemon(true);
            return t;
        });
        // Losing the licence ends the lifetime, which releases the await below.
        try (endpoint; AutoCloseable watching = licence.watch(reason -> lifetime.end("the licence was lost: " + reason))) {
            endpoint.start();
            // Written after the endpoint has started, so the path it names is already started.
            home.writeDescriptor(new JSONObject().put("pid", ProcessHandle.current().pid())
                    .put("protocol", Protocol.CURRENT.toString()).put("engine", ENGINE).put("endpoint", endpoint.path()));
            // Polls for handover requests from the start, once every Handover.POLL.
            handover.scheduleWithFixedDelay(this::answerHandover, 0, Handover.POLL.toMillis(), TimeUnit.MILLISECONDS);
            System.err.println("The engine service listens at " + endpoint.path());
            lifetime.await();
        } finally {
            // Ending here too covers an exception out of the try block.
            lifetime.end("stopped");
            handover.shutdownNow();
            final String why = "The engine service has stopped: " + lifetime.reason();
            served.forEach((connection, client) -> {
                // When this runs, the endpoint and the licence watch are already closed. Clients
                // are told why: ENGINE_REPLACED after a handover, ENGINE_FAILED otherwise.
                connection.abort(replaced ? Handover.ENGINE_REPLACED : EngineMethods.ENGINE_FAILED, why);
                client.close();
            });
        }
        System.err.println("The engine service has ended: " + lifetime.reason());
        return ENDED;
    }

    /** Serves one client, if its peer is admitted, until it leaves. */
    private void serveClient(final Endpoint.Client client) {
        final Peer peer = peer(client.clientProcessId());
        // The peer is checked before any method is exposed; a refused client is closed without a
        // connection.
        final String refusal = peers.refusal(peer);
        if (refusal != null) {
            System.err.println("Refused the client " + peer.executable() + " (pid " + peer.pid() + "): " + refusal);
            client.close();
            return;
        }
        final Map<String, RpcConnection.Method> methods = EngineMethods.methods(jobs, warm, client);
        // The Diagnostics methods are added last, so on a name clash they replace the engine's.
        methods.putAll(Diagnostics.methods(lifetime));
        final RpcConnection connection = new RpcConnection(client.input(), client.output(), methods);
        // Registered before serving, so a shutdown can abort this connection.
        served.put(connection, client);
        lifetime.connected();
        try {
            connection.serve();
        } catch (final IOException ignored) {
            // The client has gone.
        } finally {
            // Every connected is paired with a disconnected, however serve ends.
            served.remove(connection);
            client.close();
            lifetime.disconnected();
        }
    }

    /** A newcomer's request to take over ends this service, unless this one speaks a newer protocol. */
    private void answerHandover() {
        final Handover.Request request = Handover.readRequest(home);
        // A null request means none is waiting. Once replaced, later requests are ignored.
        if (request == null || replaced) return;
        final String refusal = Handover.refusal(request, Protocol.CURRENT);
        if (refusal == null) {
            replaced = true;
            lifetime.end("replaced by the engine service of pid " + request.pid());
            return;
        }
        try {
            Handover.refuse(home, request, refusal);
        } catch (final IOException e) {
            // Caught and only logged: an exception out of a task run by scheduleWithFixedDelay
            // would stop all its later runs.
            System.err.println("Could not refuse the handover: " + e.getMessage());
        }
    }

    /** A named pipe on Windows, elsewhere a Unix domain socket in the home. */
    static Endpoint endpoint(final SidecarHome home, final Consumer<Endpoint.Client> onClient) {
        if (System.getProperty("os.name", "").startsWith("Windows"))
            return new PipeEndpoint("\\\\.\\pipe\\weltevik-engine-"
                    + Integer.toHexString(home.dir().toAbsolutePath().toString().toLowerCase().hashCode()), onClient);
        return new SocketEndpoint(home.dir().resolve("engine.sock"), onClient);
    }

    /** The peer running as process pid: on macOS as codesign sees it, elsewhere by the signature beside its executable. */
    static Peer peer(final int pid) {
        final String exe = pid <= 0 ? null : ProcessHandle.of(pid).flatMap(p -> p.info().command()).orElse(null);
        // A pid of 0 or less, or a process whose command cannot be read, gives a peer with no
        // executable, no signer and a reason.
        if (exe == null) return new Peer(pid, "", Map.of(), "its process cannot be seen");
        if (System.getProperty("os.name", "").startsWith("Mac")) {
            try {
                // A failed verification throws, and the peer then carries codesign's message in
                // place of a signer.
                codesign("--verify", "--strict", exe);
                final Map<String, String> signer = new LinkedHashMap<>();
                for (final String line : codesign("--display", "--verbose=2", exe).split("\n"))
                    if (line.startsWith("TeamIdentifier=") && !line.endsWith("=not set"))
                        signer.put("TeamIdentifier", line.substring("TeamIdentifier=".length()).trim());
                return new Peer(pid, exe, signer, null);
            } catch (final IOException | InterruptedException e) {
                return new Peer(pid, exe, Map.of(), e.getMessage());
            }
        }
        final PeerSignature.Verdict v = PeerSignature.pinned().verify(Path.of(exe), PeerSignature.signatureOf(exe));
        return new Peer(pid, exe, v.signer(), v.unsigned());
    }

    /** What codesign prints; an exit other than 0 is an IOException carrying it. */
    private static String codesign(final String... args) throws IOException, InterruptedException {
        final String[] command = new String[args.length + 1];
        command[0] = "/usr/bin/codesign";
        System.arraycopy(args, 0, command, 1, args.length);
        // Standard error is merged into the output, and all of it is read before waitFor, so a
        // full pipe cannot stall codesign.
        final Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        final String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("codesign: " + out.trim());
        return out;
    }
}

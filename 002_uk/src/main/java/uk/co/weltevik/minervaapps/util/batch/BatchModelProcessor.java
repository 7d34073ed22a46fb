package uk.co.weltevik.minervaapps.util.batch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.util.Logger;

public class BatchModelProcessor {

    private final AtomicInteger counter_all = new AtomicInteger(0);
    private final AtomicInteger counter_processed = new AtomicInteger(0);
    private final AtomicInteger counter_failed = new AtomicInteger(0);
    private final AtomicInteger counter_skipped = new AtomicInteger(0);

    private final BatchModelOperationI bmo;
    private final String path;
    private boolean silent = false;

    public BatchModelProcessor(String path, BatchModelOperationI bmo) {
        this.path = path;
        this.bmo = bmo;
        Model.suppressMessages = "system";
    }

    public void setSilent(boolean bool){
        this.silent = bool;
    }

    public void run(){
        // Process the top level directory and then all subdirectories.
        try {
            process_models_at_path( this.path );
        } catch (IOException ex) {
            if ( ! this.silent ) {
                System.out.println("Batch failed:");
                ex.printStackTrace(Logger.err());
            }
            return;
        }
        if ( ! this.silent ) {
            System.out.println();
            System.out.println("Found suitable models:\t" + this.counter_all.intValue());
            System.out.println("Processed:\t" + this.counter_processed.intValue());
            System.out.println("Failed:\t" + this.counter_failed.intValue());
            System.out.println("Skipped:\t" + this.counter_skipped.intValue());
        }
    }

    public void process_models_at_path(String path) throws IOException {

        try (Stream<Path> paths = Files.walk(Paths.get(path))) {
            paths.filter(Files::isRegularFile)
                    .forEach(file -> {
                        if (!this.bmo.acceptModelPath(file.toString())) return;
                        if ( ! this.silent ) System.out.println("Found model file: " + file.toAbsolutePath().toString());
                        this.counter_all.incrementAndGet();

                        int result = this.bmo.processModel(file.toAbsolutePath().toString());
                        if (result < 0) {
                            if ( ! this.silent ) System.out.println("Processing failed");
                            this.counter_failed.incrementAndGet();
                        }
                        else if (result == 0) {
                            if ( ! this.silent ) System.out.println("Processing not required");
                            this.counter_skipped.incrementAndGet();
                        }
                        else {
                            if ( ! this.silent ) System.out.println("Processing successful");
                            this.counter_processed.incrementAndGet();
                        }
                    });
        }

    }//end process_models_at_path
}

// Stand-in for the treasury foundation's stop watch: times named steps and logs them as a summary.
package kd.tmc.fbp.common.compare;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class StopWatchWithSummary {
    private static final Log logger = LogFactory.getLog(StopWatchWithSummary.class);
    private final Map<String, Long> steps = new LinkedHashMap<>();
    private String step;
    private long stepStart;

    public static StopWatchWithSummary createUnstarted() {
        return new StopWatchWithSummary();
    }

    public void start(String name) {
        step = name;
        stepStart = System.currentTimeMillis();
    }

    /** Ends the running step and starts the named one. */
    public void nextStep(String name) {
        long now = System.currentTimeMillis();
        if (step != null) {
            steps.put(step, now - stepStart);
        }
        step = name;
        stepStart = now;
    }

    public void printSummary() {
        nextStep(null);
        logger.info("steps (ms): {}", steps);
    }
}

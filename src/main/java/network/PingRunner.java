package network;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Checks that a host answers, with the system ping tool.
 */
public class PingRunner {
    public static class PingResult {
        public int exitCode;
        /** What ping printed, ending with its "--- host ping statistics ---" summary. */
        public String output = "";
        public String host;
    }

    /**
     * Sends three echo requests and waits at most 5 seconds. Where the host has no ping tool,
     * the address is checked with InetAddress.isReachable and the summary is written in ping's
     * form. Blocks, so call it off the UI thread.
     */
    public static PingResult ping(String host) {
        PingResult result = new PingResult();
        result.host = host;
        result.exitCode = 1;
        try {
            Process process = new ProcessBuilder("ping", "-c", "3", "-w", "5", host).redirectErrorStream(true).start();
            result.output = new String(process.getInputStream().readAllBytes());
            result.exitCode = process.waitFor();
        } catch (IOException e) {
            try {
                boolean reachable = InetAddress.getByName(host).isReachable(2000);
                result.exitCode = reachable ? 0 : 1;
                result.output = "--- " + host + " ping statistics ---\n1 packets transmitted, "
                        + (reachable ? "1 received, 0%" : "0 received, 100%") + " packet loss\n";
            } catch (IOException unreachable) {
                result.output = "";
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result;
    }
}

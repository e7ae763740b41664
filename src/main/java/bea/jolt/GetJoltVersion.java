package bea.jolt;

/* Utility for reporting Jolt version information */

public class GetJoltVersion {
    /**
     * Prints the client version string reported by a default JoltSessionAttributes.
     */
    public static void main(String[] args) {
        JoltSessionAttributes sa = new JoltSessionAttributes();
        System.out.println(sa.JoltClientVersion());

    }
}

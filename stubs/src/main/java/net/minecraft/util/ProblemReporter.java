// Stand-in for Minecraft's ProblemReporter: plain, not the game.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
        @Override public ProblemReporter forChild(String child) { return this; }
        @Override public void report(String problem) {}
    };

    ProblemReporter forChild(String child);

    void report(String problem);

    /** Collects problems, for callers that want to read them. */
    class Collector implements ProblemReporter {
        private final String path;
        private final java.util.List<String> problems;

        public Collector() { this("", new java.util.ArrayList<>()); }

        private Collector(String path, java.util.List<String> problems) {
            this.path = path;
            this.problems = problems;
        }

        @Override public ProblemReporter forChild(String child) { return new Collector(path + "/" + child, problems); }

        @Override public void report(String problem) { problems.add(path.isEmpty() ? problem : path + ": " + problem); }

        public boolean isEmpty() { return problems.isEmpty(); }

        public java.util.List<String> problems() { return problems; }
    }
}

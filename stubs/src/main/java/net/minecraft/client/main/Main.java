// Stand-in for the game's client main: plain, not the game. Boots the host, then reads one action a line from stdin.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Main {
    private Main() {}

    /** Boots the mod and the game once; feed it lines with {@link Host#run(String)}. */
    public static Host boot() { return Host.boot(); }

    public static void main(String[] args) throws Exception {
        Host host = boot();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !host.hasQuit() && (line = in.readLine()) != null;) {
            System.out.print(host.run(line));
            System.out.flush();
        }
        if (!host.hasQuit()) System.out.print(host.run("quit"));
        System.out.flush();
    }
}

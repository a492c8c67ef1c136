package dev.synonia;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/** Starts the stand-in server on a temporary folder with the plug-in's classes, as the server would. */
public abstract class ServerHarness {
    @TempDir
    protected Path folder;
    protected StandInServer server;
    /** Where the update check asks; a closed local port unless a test serves a version list. */
    protected String updateApi = "http://127.0.0.1:9";

    /** Starts with the named stand-in plug-ins; the update check is pointed at a closed local port. */
    protected void start(String... with) throws IOException {
        // Set before the server starts so it is in place when the plug-in enables.
        System.setProperty("synonia.modrinth.api", updateApi);
        server = StandInServer.start(folder.toFile(), List.of(with), true, false);
        // Two ticks let tasks scheduled on enable run before a test acts.
        server.ticks(2);
    }

    @AfterEach
    void stopServer() {
        // A test that failed before start leaves server null.
        if (server != null) server.stop();
    }

    protected SynoNia plugin() {
        return (SynoNia) server.getPluginManager().getPlugin("SynoNia");
    }

    protected Path data(String file) {
        return folder.resolve("plugins/SynoNia").resolve(file);
    }

    protected String read(String file) throws IOException {
        return Files.readString(data(file));
    }

    protected StandInPlayer join(String name) {
        StandInPlayer player = server.join(name, false);
        server.ticks(2);
        return player;
    }

    protected StandInPlayer op(String name) {
        StandInPlayer player = server.join(name, true);
        server.ticks(2);
        return player;
    }

    /** Runs a command and returns what the sender received from it within two ticks. */
    protected List<String> run(CommandSender sender, String line) {
        List<String> received = received(sender);
        // Earlier messages are cleared so only this command's replies come back.
        received.clear();
        server.run(sender, line);
        server.ticks(2);
        // A copy is returned because the live list keeps growing with later messages.
        return new ArrayList<>(received);
    }

    protected List<String> received(CommandSender sender) {
        // Every sender that is not a player maps to the console's list.
        return sender instanceof StandInPlayer player ? player.received : server.console().received;
    }

    /** Changes a setting in config.yml and reloads, as an admin editing the file would. */
    protected void config(String path, Object value) {
        plugin().getConfig().set(path, value);
        plugin().saveConfig();
        // A failed reload means the value was rejected. Throwing here stops the test at the bad
        // setting, not at some later assertion.
        if (!plugin().tryReloadPlugin()) throw new IllegalStateException("reload rejected " + path + ": " + value);
    }

    protected static String joined(List<String> lines) {
        return String.join("\n", lines);
    }
}

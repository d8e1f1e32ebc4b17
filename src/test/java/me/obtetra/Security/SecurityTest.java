/*
 * Runs the Security plugin end to end on a Host over a temporary folder. start builds the Host and
 * loads the plugin. run feeds console lines (joins with an IP, chat or commands as "name: text",
 * quits, waits, damage, stop) and returns only what those lines logged. The expect helpers and
 * file() check that output or the files under plugins/Security. start must come before any run,
 * because run uses the Host that start creates.
 */
package me.obtetra.Security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/**
 * Each test drives the stand-in server through its console lines, with the plugin loaded from
 * plugin.yml as the server loads it.
 */
class SecurityTest {
    /**
     * Start of the password prompt. Tests look for it to tell whether a join was asked to unlock
     * the account.
     */
    private static final String UNLOCK_PROMPT = "In order to unlock your account";

    /**
     * JUnit gives each test a new empty folder, so no account or config carries over between
     * tests. Only calling start again within one test reuses the folder.
     */
    @TempDir
    File folder;
    private Host host;

    private void start() throws Exception {
        host = new Host(folder, null);
        // Loads the plugin from target/classes, so the main classes and resources must have been
        // built before the tests run.
        host.load(new File("target/classes"));
    }

    /** Runs console lines and gives what they printed. */
    private String run(String... lines) throws IOException {
        // Marks where the log ends now, so only lines printed by this call are returned and
        // earlier output cannot satisfy a later check.
        int from = host.log.size();
        for (String line : lines) {
            host.line(line);
        }
        return String.join("\n", host.log.subList(from, host.log.size()));
    }

    private void expect(String text, String... lines) throws IOException {
        String printed = run(lines);
        // The supplier builds the failure message only when the assertion fails, and it shows the
        // whole captured output.
        assertTrue(printed.contains(text), () -> "expected \"" + text + "\" in:\n" + printed);
    }

    private void expectNo(String text, String... lines) throws IOException {
        String printed = run(lines);
        assertFalse(printed.contains(text), () -> "did not expect \"" + text + "\" in:\n" + printed);
    }

    /**
     * Throws if the file is absent, so reading a file also checks that the plugin wrote it.
     */
    private String file(String name) throws IOException {
        return Files.readString(new File(folder, "plugins/Security/" + name).toPath());
    }

    /** A player who has set a password and left; the IP they last used is 127.0.0.2. */
    private void member(String name, String password) throws IOException {
        // The first join sets the password with no prompt. Later joins from any other IP must then
        // give it.
        run("join " + name + " 127.0.0.2", name + ": /ChangePassword " + password, "quit " + name);
    }

    @Test
    void startWritesDefaultConfig() throws Exception {
        start();
        String config = file("config.yml");
        // Matched as substrings, so the nesting of these keys in config.yml is not checked.
        assertTrue(config.contains("max-strikes: 3") && config.contains("duration: 5") && config.contains("email: N/A"), config);
    }

    @Test
    void offlineModeDisablesThePlugin() throws Exception {
        // Written before start so that the server comes up in offline mode.
        Files.writeString(new File(folder, "server.properties").toPath(), "online-mode=false\n");
        start();
        assertTrue(String.join("\n", host.log).contains("may not use this plugin in offline mode"));
        // The command is unknown and no config was saved, so the plugin stopped before its normal
        // setup.
        expect("Unknown command", "/GetRecoveryEmail alice");
        assertFalse(new File(folder, "plugins/Security/config.yml").exists());
    }

    @Test
    void joinAsksForThePasswordOnlyFromANewIp() throws Exception {
        start();
        // A first join, before any password exists, brings no prompt.
        expectNo(UNLOCK_PROMPT, "join alice 127.0.0.2");
        run("alice: /ChangePassword pw", "quit alice");
        // Same IP as when the password was set, so there is no prompt.
        expectNo(UNLOCK_PROMPT, "join alice 127.0.0.2", "quit alice");
        expect("Your account has been unlocked", "join alice 127.0.0.3", "alice: pw", "quit alice");
        // A wrong answer from a new IP kicks the player at once.
        expect("alice is kicked: Incorrect password", "join alice 127.0.0.4", "alice: wrong");
        // The IP that gave a wrong password is still new
        expect(UNLOCK_PROMPT, "join alice 127.0.0.4");
        // With no answer by 60 seconds of server time, the player is kicked.
        expect("alice is kicked: Timed out waiting for password", "wait 60");
        // An account file that cannot be read is neither taken as one with no password nor saved over
        Path account = new File(folder, "plugins/Security/accounts/alice.yml").toPath();
        // Appending an unclosed flow sequence makes the YAML unparseable.
        Files.writeString(account, "hash: [", StandardOpenOption.APPEND);
        expect("alice is kicked: Unable to load your account", "wait 1800", "join alice 127.0.0.3");
        // The broken tail is still there, so nothing wrote over the file.
        assertTrue(file("accounts/alice.yml").endsWith("hash: ["));
    }

    @Test
    void firstLoginAsksForPasswordThenRecoveryEmail() throws Exception {
        start();
        // The words after the IP go to the player, much as "op" does for kim below, and they make
        // both a password and a recovery email required.
        expectNo("recovery email", "join bob 127.0.0.3 security.requirepassword security.requirerecoveryemail");
        // No answer in 60 s: the password is asked again, after the email prompt that waited
        expect("required to set a recovery email", "wait 60");
        expect("required to set a password", "bob: a@b@c");
        expect("required to set a recovery email", "bob: hunter2");
        expect("bob's recovery email address is bob@example.org", "bob: bob@example.org", "/GetRecoveryEmail bob");
        // A new IP afterwards asks for the password, and hunter2 unlocks it.
        expect("Your account has been unlocked", "quit bob", "join bob 127.0.0.9", "bob: hunter2");
    }

    @Test
    void secureModeAsksOnEveryJoin() throws Exception {
        start();
        // Secure mode cannot be turned on before a password is set.
        expect("You must protect your account with a password", "join carl 127.0.0.2", "carl: /SecureMode enable");
        run("carl: /ChangePassword pw");
        expect("You must enter either enable or disable: maybe", "carl: /SecureMode maybe");
        // Enabling takes effect only after the current password confirms it.
        expect("Your account is in secure mode", "carl: /SecureMode enable", "carl: pw", "quit carl");
        expect(UNLOCK_PROMPT, "join carl 127.0.0.2");
        // pw unlocks the join from the known IP, and the second pw confirms the disable.
        expect("not in secure mode", "carl: pw", "carl: /SecureMode disable", "carl: pw", "quit carl");
        expectNo(UNLOCK_PROMPT, "join carl 127.0.0.2", "quit carl");
        expect(UNLOCK_PROMPT, "join carl 127.0.0.2 security.requiresecuremode");
        expect("locked into secure mode", "carl: pw", "carl: /SecureMode disable");
    }

    @Test
    void wrongPasswordsBanTheIpForTheDuration() throws Exception {
        start();
        member("eve", "pw");
        member("fay", "pw2");
        for (int i = 0; i < 3; i++) {
            run("join eve 127.0.0.9", "eve: wrong");
        }
        // A right password from the IP clears its strikes
        run("join fay 127.0.0.9", "fay: pw2", "quit fay");
        // With the default max-strikes of 3, the fay login cleared the earlier three strikes. So
        // three more wrong answers pass without a ban, and only the fourth bans the IP.
        for (int i = 0; i < 3; i++) {
            expectNo("Banned", "join eve 127.0.0.9", "eve: wrong");
        }
        expect("Banned IP 127.0.0.9", "join eve 127.0.0.9", "eve: wrong");
        expect("eve is refused", "join eve 127.0.0.9");
        // 299 seconds is one short of the default 5-minute duration. One more second reaches 300,
        // and the join is let in.
        expect("eve is refused", "wait 299", "join eve 127.0.0.9");
        expect("eve joined", "wait 1", "join eve 127.0.0.9");
    }

    @Test
    void changePasswordIsConfirmedByTheCurrentOne() throws Exception {
        start();
        expect("Your password has been set", "join dan 127.0.0.2", "dan: /ChangePassword pw");
        // The change to pw2 waits for the current password, pw.
        expect("Your password has been changed successfully", "dan: /ChangePassword pw2", "dan: pw");
        // pw is no longer current after the change to pw2, so it counts as a wrong password and
        // kicks.
        expect("dan is kicked: Incorrect password", "dan: /ChangePassword pw3", "dan: pw");
        // The console is not a logged-in player, so it cannot change a password.
        expect("You must be logged in to change your password", "/ChangePassword pw");
        // With no argument, the usage line is shown.
        expect("/ChangePassword <new password>", "join dan 127.0.0.2", "dan: /ChangePassword");
    }

    @Test
    void recoveryEmailIsSetOnceConfirmed() throws Exception {
        start();
        expect("You must secure your account with a password", "join gus 127.0.0.2", "gus: /SetRecoveryEmail gus@example.org");
        run("gus: /ChangePassword pw");
        // gus@ has no domain and is refused.
        expect("You must enter a valid email address", "gus: /SetRecoveryEmail gus@");
        expect("gus does not have a recovery email set", "/GetRecoveryEmail gus");
        // The address is stored only after the password confirms it, which is why the lookup
        // before this found none.
        expect("can confirm your identity using gus@example.org", "gus: /SetRecoveryEmail gus@example.org", "gus: pw");
        expect("gus's recovery email address is gus@example.org", "/GetRecoveryEmail gus");
        expect("zed is not a member of this server", "/GetRecoveryEmail zed");
    }

    @Test
    void resetPasswordLetsThePlayerInWithoutOne() throws Exception {
        start();
        member("hal", "pw");
        expect("hal's password has been reset", "join hal 127.0.0.2", "/ResetPassword hal", "quit hal");
        // After a reset, a new IP gets no prompt, as for an account that never had a password.
        expectNo(UNLOCK_PROMPT, "join hal 127.0.0.3");
    }

    @Test
    void adminEmailIsSavedAndShown() throws Exception {
        start();
        member("ida", "pw");
        expect("The admin email address has been set to admin@example.org", "/SetAdminEmail admin@example.org");
        assertTrue(file("config.yml").contains("email: admin@example.org"));
        // The admin address appears in the prompt given to a member joining from a new IP.
        expect("send an email to admin@example.org requesting a password reset", "join ida 127.0.0.3");
    }

    @Test
    void strikeAutoBanIsSavedOrRefused() throws Exception {
        start();
        expect("ban for 30 mins after the 3 strike", "/StrikeAutoBan 3 30");
        assertTrue(file("config.yml").contains("max-strikes: 3") && file("config.yml").contains("duration: 30"));
        // "forever" is saved as duration 0.
        expect("ban forever after the 1000 strike", "/StrikeAutoBan 1000 forever");
        assertTrue(file("config.yml").contains("duration: 0"));
        // "disabled" is saved as max-strikes 0.
        expect("Strike auto-ban is disabled", "/StrikeAutoBan disabled");
        assertTrue(file("config.yml").contains("max-strikes: 0"));
        // Each bad input below is refused with its reason and leaves the file as it was, so
        // max-strikes stays 0 from the disable.
        expect("at least one strike", "/StrikeAutoBan 0 5");
        expect("max-strikes must be a whole number: three", "/StrikeAutoBan three 5");
        expect("Time doesn't run backwards: -5", "/StrikeAutoBan 3 -5");
        assertTrue(file("config.yml").contains("max-strikes: 0"));
        // A plain player lacks the permission, while kim, joined with op, may run the command.
        expect("You do not have permission to use that command", "join jan 127.0.0.2", "jan: /StrikeAutoBan 3 30");
        expect("ban for 30 mins", "join kim 127.0.0.3 op", "kim: /StrikeAutoBan 3 30");
    }

    @Test
    void playerAwaitingThePasswordTakesNoDamage() throws Exception {
        start();
        member("lou", "pw");
        // Until the password is given, the player is spawn-protected, so damage is cancelled.
        expect("lou takes no damage", "join lou 127.0.0.3", "damage lou");
        expect("lou takes damage", "lou: pw", "damage lou");
    }

    @Test
    void accountsPersistAcrossRestarts() throws Exception {
        start();
        // stop ends the server, and the next start loads the plugin again over the same folder, so
        // only what was written to disk survives.
        run("join mia 127.0.0.4", "mia: /ChangePassword s3cret", "stop");
        start();
        expect("Your account has been unlocked", "join mia 127.0.0.5", "mia: s3cret");
        // The change to n3w is confirmed by the old password, s3cret.
        run("mia: /ChangePassword n3w", "mia: s3cret", "stop");
        start();
        expect("Your account has been unlocked", "join mia 127.0.0.6", "mia: n3w");
        run("mia: /SetRecoveryEmail mia@example.org", "mia: n3w", "stop");
        start();
        expect("mia's recovery email address is mia@example.org", "join mia 127.0.0.6", "/GetRecoveryEmail mia");
    }

    @Test
    void messagesComeFromTheLanguageFile() throws Exception {
        new File(folder, "plugins/Security").mkdirs();
        // Written before start so that the plugin reads it when it loads. {0} is filled with the
        // name given to the command.
        Files.writeString(new File(folder, "plugins/Security/eng.yml").toPath(), "unknown-player: 'No member {0} here'\n");
        start();
        expect("No member zed here", "/GetRecoveryEmail zed");
    }
}

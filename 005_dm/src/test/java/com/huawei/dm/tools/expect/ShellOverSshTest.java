package com.huawei.dm.tools.expect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.expect.driver.SshDriver;

import org.junit.jupiter.api.Test;

/**
 * The expect engine on a node of the local sshd (stubs/node/setup.sh), opened as Host opens it:
 * a login user that switches to root with su.
 */
class ShellOverSshTest {
    /**
     * Login is as dmnode, then su to root; the shell counts as ready only once the prompt matches
     * "\\#", so every command below runs as root.
     */
    @Test
    void commandsRunAsRootWithTheirOutputAndExitCode() {
        SshDriver.Param param = new SshDriver.Param();
        param.setHost("127.0.0.2");
        param.setLoginName("dmnode");
        param.setLoginPassword("dmnode-pw");
        param.setRootPassword("dmroot-pw");
        param.setShellPrompt("\\>|\\$|\\#");
        SshDriver driver = new SshDriver(param);
        driver.setSudo(false);
        driver.setAutoSu("root", "dmnode-pw", "\\#");
        Shell shell = driver.open();
        try {
            CommandResult whoami = shell.execute("whoami", 30);
            assertEquals(0, whoami.getExitCode());
            assertEquals("root", whoami.getCommandResult().trim());
            // The output comes back with CR LF line ends, as a terminal writes them, and without
            // the echoed command or the prompt.
            assertEquals("a\r\nb\r\n", shell.execute("printf 'a\\nb\\n'", 30).getCommandResult());
            // The exit code of the command itself comes back, not just zero or non-zero.
            assertEquals(3, shell.execute("(exit 3)", 30).getExitCode());
            // a command sent to the background, as the install steps send theirs
            assertEquals(0, shell.execute("sleep 1 >/dev/null &", 30).getExitCode());

            // a match answers the output up to its end, as the scp progress loop reads "100%"
            shell.send("echo ab'c'");
            // The echoed line holds ab'c', not abc, so the first match is the command's output;
            // the answer runs up to the end of that match.
            String upToMatch = shell.expect("abc", 30).getCommandResult();
            assertTrue(upToMatch.contains("echo ab'c'") && upToMatch.endsWith("abc"), upToMatch);
            // no match: what was read comes back when the time is up
            CommandResult rest = shell.expect("abc", 1);
            assertFalse(rest.getCommandResult().contains("abc"));
            assertTrue(rest.getCommandResult().contains("#"), rest.getCommandResult());

            // A command that outlasts its timeout throws rather than returning partial output.
            CustomException timeout = assertThrows(CustomException.class, () -> shell.execute("sleep 5", 1));
            assertEquals(48322215L, timeout.getErrorId());
        } finally {
            // Closing in finally ends the SSH session even when an assertion fails.
            shell.close();
        }
    }
}

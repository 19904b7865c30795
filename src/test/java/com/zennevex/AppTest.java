package com.zennevex;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.Console;

/**
 * Base of the tests that run a job through the screens: the stand-ins run, and the phone stand-in console drives the
 * app as a person does at stubs/run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Console phone = new Console();
    /** What the console printed for the last command. */
    protected String last = "";

    @Before
    public void startStandIns() throws Exception {
        StandIns.start();
    }

    /** Runs the console commands in order and returns what the last one printed. */
    protected String run(String... lines) {
        for (String line : lines) {
            last = phone.exec(line);
        }
        return last;
    }

    /** Lets the app run until what the console prints shows TEXT (at most 20 s); returns that output. */
    protected String waitFor(String text) {
        long end = System.currentTimeMillis() + 20000;
        while (!last.contains(text) && System.currentTimeMillis() < end) {
            last = phone.exec("wait 200");
        }
        return last;
    }

    /** Lets the app run while what the console prints shows TEXT (at most 20 s), e.g. a loading dialog; returns the output. */
    protected String waitWhile(String text) {
        long end = System.currentTimeMillis() + 20000;
        while (last.contains(text) && System.currentTimeMillis() < end) {
            last = phone.exec("wait 200");
        }
        return last;
    }

    /** Signs in as the stand-in cloud's known user and returns the main screen. */
    protected String signIn() {
        return signIn("demo", "123456");
    }

    /** Signs in as user (e.g. one a test added with CloudServer.addUser) and returns the main screen. */
    protected String signIn(String user, String pwd) {
        last = phone.start(null);
        run("type EtUser " + user, "type EtPwd " + pwd, "click BtnLogin");
        return waitFor("== com.zennevex.activity.MainActivity");
    }
}

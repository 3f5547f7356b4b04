/*
 * Drives NativeGitApi against the machine's git and a local bare repository. setUp creates the
 * bare remote with a main branch, clones it into a seed folder, pushes four files and builds the
 * API on the remote's file URL. The seed stays in place so later steps can push new upstream
 * commits. The git helper runs each command with a fixed identity and fails on a nonzero exit; the
 * tests cover manifest-only clones, resets on pull, refusal of foreign folders,
 * branch/commit/push, and errors free of the token.
 */
package com.telralix.nexus.git.utils.api;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs the machine's git against a bare repository in a temporary folder.
 */
public class NativeGitApiTest {

    /**
     * Checked to be absent from every message in a failure's cause chain.
     */
    private static final String TOKEN = "s3cr3t-t0ken";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File seed;
    private String url;
    private NativeGitApi api;

    @Before
    public void setUp() throws Exception {
        File remote = temp.newFolder("remote.git");
        // "-b main" names the initial branch, so "main" exists for the clones and pushes below.
        git(remote, "init", "--bare", "-b", "main");
        url = remote.toURI().toString().replace("file:/", "file:///");
        seed = temp.newFolder("seed");
        // Cloning into "." works because the folder newFolder made is still empty.
        git(seed, "clone", url, ".");
        write(seed, "package.json", "{}");
        write(seed, "sub/requirements.txt", "a==1");
        write(seed, "README.md", "readme");
        write(seed, "sub/other.txt", "other");
        commitAndPush("init");
        api = new NativeGitApi(url, TOKEN, "user");
    }

    private static String git(File dir, String... args) throws Exception {
        // Five fixed leading arguments come first; the -c identity lets commits succeed without
        // any global git config.
        String[] command = new String[args.length + 5];
        command[0] = "git";
        command[1] = "-c";
        command[2] = "user.name=Seed";
        command[3] = "-c";
        command[4] = "user.email=seed@example.org";
        System.arraycopy(args, 0, command, 5, args.length);
        // Errors are merged into the output, which is read fully before waitFor so a full pipe
        // cannot stall the process, and which becomes the assertion message on failure.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.waitFor());
        return output.trim();
    }

    private static void write(File dir, String path, String content) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private String commitAndPush(String message) throws Exception {
        git(seed, "add", "-A");
        git(seed, "commit", "-m", message);
        // Pushing HEAD:main targets main whatever the local branch is named after cloning the
        // empty remote.
        git(seed, "push", "origin", "HEAD:main");
        return git(seed, "rev-parse", "HEAD");
    }

    @Test
    public void nativeGitIsFoundOnThePathOnly() {
        // null means searching the PATH; a path to a file that does not exist gives false.
        assertTrue(NativeGitUtils.isNativeGitAvailable(null));
        assertFalse(NativeGitUtils.isNativeGitAvailable(new File(temp.getRoot(), "git").getPath()));
    }

    @Test
    public void cloneChecksOutOnlyManifestsAndPullResetsToUpstream() throws Exception {
        File work = new File(temp.getRoot(), "work");

        // The returned text is the checked-out commit plus surrounding whitespace; only the
        // manifest files package.json and requirements.txt are checked out.
        assertEquals(git(seed, "rev-parse", "HEAD"), api.cloneOrPullRepository(work, "main").trim());
        assertTrue(new File(work, "package.json").isFile());
        assertTrue(new File(work, "sub/requirements.txt").isFile());
        assertFalse(new File(work, "README.md").exists());
        assertFalse(new File(work, "sub/other.txt").exists());

        write(seed, "package.json", "{\"v\":2}");
        String upstream = commitAndPush("second");
        // A tracked edit and an untracked file in the clone must both be discarded when pulling to
        // the new upstream commit.
        write(work, "package.json", "local change");
        write(work, "stray.txt", "untracked");

        assertEquals(upstream, api.cloneOrPullRepository(work, "main").trim());
        assertEquals("{\"v\":2}", new String(Files.readAllBytes(new File(work, "package.json").toPath()), "UTF-8"));
        assertFalse(new File(work, "stray.txt").exists());
    }

    @Test
    public void foldersThatAreNoCloneOfTheRepositoryAreRefused() throws Exception {
        File occupied = temp.newFolder("occupied");
        write(occupied, "file.txt", "x");
        try {
            api.cloneOrPullRepository(occupied, "main");
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("not empty"));
        }

        File work = new File(temp.getRoot(), "work");
        api.cloneOrPullRepository(work, "main");
        try {
            // The mismatch surfaces as IllegalArgumentException rather than as a GitException from
            // git trying the nonexistent URL.
            new NativeGitApi(url + "-other", TOKEN, "user").cloneOrPullRepository(work, "main");
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("different remote url"));
        }
    }

    @Test
    public void branchCommitAndPushReachTheRemote() throws Exception {
        File work = new File(temp.getRoot(), "work");
        String head = api.cloneOrPullRepository(work, "main").trim();

        // branch returns the current commit and switches HEAD to the new branch; reusing the name
        // fails.
        assertEquals(head, api.branch(work, "update").trim());
        assertEquals("update", git(work, "rev-parse", "--abbrev-ref", "HEAD"));
        try {
            api.branch(work, "update");
            fail();
        } catch (GitException expected) {
            assertTrue(expected.getMessage().contains("already exists"));
        }
        try {
            api.commit(work, "Bot", "bot@example.org", "nothing");
            fail();
        } catch (GitException expected) {
            assertTrue(expected.getMessage().contains("Nothing to commit"));
        }
        // A blank author name is refused with an IllegalArgumentException, not a GitException.
        try {
            api.commit(work, " ", "bot@example.org", "blank name");
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("required"));
        }

        write(work, "package.json", "{\"updated\":true}");
        String commit = api.commit(work, "Bot", "bot@example.org", "Update package.json").trim();
        // The log line shows author name, email and subject, so both identity values and the
        // message reached the commit.
        assertEquals("Bot bot@example.org Update package.json", git(work, "log", "-1", "--format=%an %ae %s"));

        // push returns the pushed commit, which the remote then holds as refs/heads/update.
        assertEquals(commit, api.push(work).trim());
        assertEquals(commit, git(new File(temp.getRoot(), "remote.git"), "rev-parse", "refs/heads/update"));
    }

    @Test
    public void aFailingCommandGivesAGitExceptionWithoutTheToken() {
        try {
            api.cloneOrPullRepository(new File(temp.getRoot(), "missing-branch"), "no-such-branch");
            fail();
        } catch (GitException expected) {
            assertTrue(expected.getMessage().contains("clone"));
            // String.valueOf turns a null message into "null" instead of throwing.
            for (Throwable cause = expected; cause != null; cause = cause.getCause()) {
                assertFalse(String.valueOf(cause.getMessage()).contains(TOKEN));
            }
        }
    }
}

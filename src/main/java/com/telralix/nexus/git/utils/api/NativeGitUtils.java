/*
 * Checks whether a git executable can run by executing its version command and then its exec-path
 * command, each under a timeout, and builds the argument list that every git call here and in
 * NativeGitApi uses. isNativeGitAvailable returns true only when the version command exits with 0.
 * The exec-path step only logs its output or failure and never changes that result. When a wait is
 * interrupted, the thread's interrupt flag is restored.
 */
package com.telralix.nexus.git.utils.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.InvalidExitValueException;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;

import static com.telralix.nexus.git.utils.api.NativeGitApi.EXIT_CODE_SUCCESS;
import static com.telralix.nexus.git.utils.api.NativeGitApi.GIT_IN_PATH;
import static java.lang.System.getProperty;

public class NativeGitUtils {

  public static final int DEFAULT_TIMEOUT_IN_SECONDS = 60;

  /**
   * NativeGitApi uses this flag to choose between a .bat and a .sh credential helper script.
   */
  static final boolean IS_OS_WINDOWS = getProperty("os.name").startsWith("Windows");

  private static final Logger log = LoggerFactory.getLogger(NativeGitUtils.class);

  private NativeGitUtils() {
    // nop
  }

  /**
   * Determines if native git is available using default timeout.
   * 
   * @param path location of git executable. Otherwise, PATH would be used.
   * @return true if git was found
   */
  public static boolean isNativeGitAvailable(String path) {
    // A null path falls back to "git" resolved from PATH, and the 60-second default timeout
    // applies.
    return isNativeGitAvailable(
        DEFAULT_TIMEOUT_IN_SECONDS,
        Optional.ofNullable(path)
          .orElse(GIT_IN_PATH)
    );
  }

  /**
   * Determines if native git is available using provided timeout.
   * 
   * @param gitExecutable location of git executable. Otherwise, PATH would be used.
   * @param timeoutInSeconds Time in seconds to wait for each git check.
   * @return true if git was found.
   */
  public static boolean isNativeGitAvailable(final int timeoutInSeconds, final String gitExecutable) {
    try {
      exec(timeoutInSeconds, gitExecutable, NativeGitCommands.VERSION.getCommands());
      // determineExecPath catches its own failures, so whether true is returned depends only on
      // the version command above.
      determineExecPath(timeoutInSeconds, gitExecutable);
      return true;
    }
    catch (InvalidExitValueException e) {
      // A non-zero exit means git started but failed; this returns false without logging, whereas
      // the I/O, interruption and timeout cases below are logged first.
      return false;
    }
    catch (IOException | InterruptedException | TimeoutException e) {
      if (e instanceof InterruptedException) {
        // Catching InterruptedException clears the flag, so it is set again for callers further up
        // the stack.
        Thread.currentThread().interrupt();
      }
      log.error("Unable to determine if native git is available", e);
    }
    return false;
  }

  private static void determineExecPath(int timeoutInSeconds, String gitExecutable) {
    try {
      exec(timeoutInSeconds, gitExecutable, NativeGitCommands.EXEC_PATH.getCommands());
    }
    catch (InvalidExitValueException e) {
      log.error("Unexpected exit value ascertaining exec path", e);
    }
    catch (IOException | InterruptedException | TimeoutException e) {
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      log.error("Unable to determine exec path of git", e);
    }
  }

  private static void exec(int timeoutInSeconds, String gitExecutable, List<String> commandArgs)
      throws IOException, InterruptedException, TimeoutException
  {
    List<String> commandList = createCommandList(gitExecutable, commandArgs);

    ProcessResult result = new ProcessExecutor().command(commandList)
        .timeout(timeoutInSeconds, TimeUnit.SECONDS)
        .exitValue(EXIT_CODE_SUCCESS)
        .readOutput(true)
        .execute();

    log.debug("output of '{}': {}", String.join(" ", commandList), result.outputUTF8().trim());
  }

  /**
   * For example, ("/usr/bin/git", ["status"]) gives ["/usr/bin/git", "status"], and a null
   * executable gives ["git", "status"]. commandArgs must not be null, because addAll throws on
   * null.
   */
  static List<String> createCommandList(String gitExecutable, List<String> commandArgs) {
    List<String> commandList = new ArrayList<>();

    commandList.add(
        Optional.ofNullable(gitExecutable)
          .orElse(GIT_IN_PATH)
    );
    commandList.addAll(commandArgs);
    return commandList;
  }
}

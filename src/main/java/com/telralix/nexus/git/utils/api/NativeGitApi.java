package com.telralix.nexus.git.utils.api;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.InvalidExitValueException;
import org.zeroturnaround.exec.MessageLogger;
import org.zeroturnaround.exec.MessageLoggers;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;

import static com.telralix.nexus.git.utils.api.NativeGitUtils.IS_OS_WINDOWS;
import static java.lang.String.format;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static java.util.Collections.unmodifiableList;
import static java.util.Objects.requireNonNull;
import static org.apache.commons.lang3.StringUtils.isAnyBlank;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.Validate.isTrue;
import static org.apache.commons.lang3.Validate.notEmpty;

/**
 * Runs the git executable as a child process for each operation and hands the token to git through
 * a per-command credential helper script and environment variables.
 */
public class NativeGitApi
    implements GitApi
{

  public static final String GIT_IN_PATH = "git";

  /**
   * Compared against the file name only, so any directory is accepted as long as the file is named
   * exactly "git" or "git.exe".
   */
  private static final List<String> SUPPORTED_GIT_NAMES = Arrays.asList(GIT_IN_PATH, "git.exe");

  private static final Logger log = LoggerFactory.getLogger(NativeGitApi.class);

  static final Integer EXIT_CODE_SUCCESS = 0;

  private static final Integer EXIT_CODE_FAILURE_128 = 128;

  /**
   * Written one pattern per line to .git/info/sparse-checkout; patterns without a slash match that
   * file name in any directory, so only these manifest files are materialized. A manifest is
   * checked out only if its name is listed here.
   */
  private static final List<String> SPARSE_CHECKOUT_FILES = unmodifiableList(asList(
      "package.json",
      "pom.xml",
      "cran-installed.packages",
      "conda.txt",
      "Podfile.lock",
      "Gemfile.lock",
      "composer.lock",
      "bower.json",
      "conanfile.txt",
      "conaninfo.txt",
      "conanfile.py",
      "requirements.txt",
      "go.sum",
      "go.list",
      "clair-scanner-output.json",
      "Cargo.lock",
      "alpine.txt",
      "debian-packages.txt",
      "drupal-components.csv",
      "yum-packages.txt",
      "bom.xml"));

  /**
   * Windows batch file that is called by Git and provides the token as the credential. e.g. Basic Authentication
   * This is used by the Windows Git Credential helper when a username is not provided along with the token.
   */
  private static final List<String> WINDOWS_TOKEN_CREDENTIAL_CONTENTS = asList("@echo \"%GIT_TOKEN%\"");
  /**
   * Windows batch file that is called by Git and provides the username and the token as the credential separately. This
   * is used by the Windows Git Credential helper when a username is provided along with the token.
   */
  private static final List<String> WINDOWS_USERNAME_TOKEN_CREDENTIAL_CONTENTS =
      asList("@set arg=%~1",
          "@if (%arg:~0,8%)==(Password) echo %GIT_TOKEN%",
          "@if (%arg:~0,8%)==(Username) echo %GIT_USERNAME%");
  /**
   * Linux/MacOS shell file that is called by Git and provides the token as the credential. e.g. Basic Authentication
   * This is used by the Linux/MacOS Git Credential helper when a username is not provided along with the token.
   */
  private static final List<String> NIX_TOKEN_CREDENTIAL_CONTENTS = asList("#!/bin/sh", "echo \"$GIT_TOKEN\"");
  /**
   * Linux/MacOS shell file that is called by Git and provides the username and the token as the credential separately.
   * This is used by the Linux/MacOS Git Credential helper when a username is provided along with the token.
   */
  private static final List<String> NIX_USERNAME_TOKEN_CREDENTIAL_CONTENTS =
      asList("#!/bin/sh", "case \"$1\" in", "Username*) echo \"$GIT_USERNAME\" ;;", "Password*) echo \"$GIT_TOKEN\" ;;", "esac");

  private final int timeout;

  private final String repositoryUrl;

  private final char[] token;

  private final String username;

  private final String gitExecutable;

  private MessageLogger nativeGitLogger = new NativeGitMessageLogger();

  /**
   * Constructor of the NativeGitApi class
   * @param timeoutInSeconds how long, in seconds, a single git command may run.
   * @param repositoryUrl the repository URL to clone from & push to
   * @param token the OAuth/PAT token
   * @param username the username to authenticate with
   * @param gitExecutable the git executable to use. By default, it would try to use git from PATH
   */
  public NativeGitApi(int timeoutInSeconds, String repositoryUrl, String token, String username, String gitExecutable) {
    // Applies to each git command separately, not to a whole operation such as a pull, which runs
    // several commands.
    this.timeout = timeoutInSeconds;
    this.repositoryUrl = notEmpty(repositoryUrl, "Repository url is required");
    // Validate.notEmpty throws NullPointerException for null and IllegalArgumentException for "".
    // The token is kept as char[] and turned into a String only for a child process environment.
    this.token = notEmpty(token, "Token is required").toCharArray();
    this.username = username;
    // Only null falls back to a PATH lookup; an explicit "git" must exist as a file relative to
    // the working directory.
    this.gitExecutable = gitExecutable != null
      ? validateGitExecutable(gitExecutable)
      : GIT_IN_PATH;
  }

  /**
   * Constructor of the NativeGitApi class, using a timeout of 300 seconds per git command.
   * @param repositoryUrl the repository URL to clone from & push to
   * @param token the OAuth/PAT token
   * @param username the username to authenticate with
   * @param gitExecutable the git executable to use. By default, it would try to use git from PATH
   */
  public NativeGitApi(String repositoryUrl, String token, String username, String gitExecutable) {
    this(300, repositoryUrl, token, username, gitExecutable);
  }

  /**
   * Constructor of the NativeGitApi class
   * @param repositoryUrl the repository URL to clone from & push to
   * @param token the OAuth/PAT token
   * @param username the username to authenticate with
   */
  public NativeGitApi(String repositoryUrl, String token, String username) {
    this(repositoryUrl, token, username, null);
  }

  @Override
  public String cloneOrPullRepository(File repositoryDirectory, String branch)
      throws GitException
  {
    validateTarget(repositoryDirectory);
    // Exists means a .git directory that git itself confirms; an existing non-repository directory
    // goes to clone, which then requires it to be empty.
    if(repositoryExists(repositoryDirectory)) {
      return cleanResetAndPull(repositoryDirectory, branch);
    }
    else {
      return cloneRepo(repositoryDirectory, branch);
    }
  }

  @Override
  public String branch(File repositoryDirectory, String branchName) throws GitException {
    checkRepositoryExists(repositoryDirectory);
    if (branchExists(repositoryDirectory, branchName)) {
      throw new GitException("Branch already exists: " + branchName);
    }
    return gitCreateBranch(repositoryDirectory, branchName);
  }

  @Override
  public String commit(File repositoryDirectory, String userName, String email, String message) throws GitException {
    if (isAnyBlank(userName, email, message)) {
      throw new IllegalArgumentException("Parameters username, email and message are required.");
    }
    checkRepositoryExists(repositoryDirectory);

    if (isCleanRepository(repositoryDirectory)) {
      throw new GitException("Nothing to commit, working tree clean.");
    }
    return gitCommit(repositoryDirectory, userName, email, message);
  }

  @Override
  public String push(File repositoryDirectory) throws GitException {
    checkRepositoryExists(repositoryDirectory);
    return gitPush(repositoryDirectory);
  }

  private void checkRepositoryExists(File repositoryDirectory) throws GitException {
    validateTarget(repositoryDirectory);
    if (!repositoryExists(repositoryDirectory)) {
      throw new GitException("No repository present in target directory: " + repositoryDirectory.getAbsolutePath());
    }
  }

  private boolean repositoryExists(File repositoryDirectory)
      throws GitException
  {
    File gitDirectory = new File(repositoryDirectory, ".git");
    if(!gitDirectory.exists() || !gitDirectory.isDirectory()) {
      return false;
    }
    else {
      // Runs with .git itself as the working directory. Exit 128 is accepted so that a broken or
      // foreign directory reads as "no repository" instead of throwing.
      ProcessResult result = runCommand(
          gitDirectory,
          NativeGitCommands.REPO_EXISTS.getCommands(),
          asList(EXIT_CODE_SUCCESS, EXIT_CODE_FAILURE_128));

      String response = result.outputUTF8();

      // Boolean.parseBoolean is case-insensitive; any output other than "true" counts as absent.
      if (result.getExitValue() == EXIT_CODE_SUCCESS && response != null &&
          Boolean.parseBoolean(response.trim())
      ) {
        return true;
      }
      else {
        return false;
      }
    }
  }

  private boolean branchExists(File repositoryDirectory, String branchName) throws GitException {
    ProcessResult result = runCommand(repositoryDirectory,
        NativeGitCommands.HEAD_EXISTS.with("refs/heads/" + branchName),
        asList(EXIT_CODE_SUCCESS, EXIT_CODE_FAILURE_128));
    // 0 means the ref exists and 128 means it does not; any other exit code throws from
    // runCommand.
    if (result.getExitValue() == EXIT_CODE_SUCCESS) {
      return true;
    }
    return false;
  }

  private boolean isCleanRepository(File repositoryDirectory) throws GitException {
    ProcessResult processResult = runCommand(repositoryDirectory, NativeGitCommands.GIT_STATUS.getCommands());
    // Any output at all, even whitespace, counts as a dirty tree.
    return "".equals(processResult.outputString());
  }

  private String cleanResetAndPull(File repositoryDirectory, String branch)
      throws GitException
  {
    // Order matters: the origin check comes first so nothing is cleaned or reset in a repository
    // pointing at another remote; the sparse list is rewritten before checkout so it applies;
    // fetch precedes reset so origin/<branch> is current; the hard reset discards local commits
    // and changes.
    validateRepository(repositoryDirectory);
    enableSparseCheckout(repositoryDirectory);
    gitClean(repositoryDirectory);
    gitCheckout(repositoryDirectory, branch);
    gitFetch(repositoryDirectory);
    gitReset(repositoryDirectory, branch);
    return getHeadRef(repositoryDirectory);
  }

  private String cloneRepo(File repositoryDirectory, String branch)
      throws GitException
  {
    try {
      if (!isDirEmpty(repositoryDirectory.toPath())) {
        // Not a GitException and not caught below; only IOException from the emptiness check is
        // wrapped.
        throw new IllegalStateException(
            "Target directory for new clone is not empty: " + repositoryDirectory.getAbsolutePath()
        );
      }
    }
    catch (IOException e) {
      throw new GitException(
          format(
              "Failed to check if target path '%s' is empty",
              repositoryDirectory.getAbsolutePath()
          ),
          e
      );
    }

    // The clone targets "." with the target directory as working directory, hence the emptiness
    // check. Checkout follows the sparse-checkout setup so only listed files appear.
    shallowCloneNoCheckout(repositoryDirectory, branch);
    enableSparseCheckout(repositoryDirectory);
    gitCheckout(repositoryDirectory, branch);
    return getHeadRef(repositoryDirectory);
  }

  private void validateRepository(File repositoryDirectory)
      throws GitException
  {
    String originResponse = runCommand(repositoryDirectory, NativeGitCommands.GET_ORIGIN.getCommands()).outputUTF8();
    String origin = StringUtils.trim(originResponse);
    // Exact string comparison with the configured URL; throws IllegalArgumentException rather than
    // GitException.
    isTrue(origin.equals(repositoryUrl),
        "This repository is configured for a different remote url: %s than the one specified: %s",
        origin, repositoryUrl);
  }

  private void gitClean(File repositoryDirectory)
      throws GitException
  {
    runCommand(repositoryDirectory, NativeGitCommands.CLEAN.getCommands());
  }

  private void gitCheckout(File repositoryDirectory, String branch)
      throws GitException
  {
    runCommand(repositoryDirectory, NativeGitCommands.CHECKOUT.with(branch));
  }

  private void gitFetch(File repositoryDirectory)
      throws GitException
  {
    runCommand(repositoryDirectory, NativeGitCommands.FETCH.getCommands());
  }

  private void gitReset(File repositoryDirectory, String branch)
      throws GitException
  {
    // Relies on the fetch just before it; the working tree ends up exactly at the remote branch
    // tip.
    runCommand(repositoryDirectory, NativeGitCommands.HARD_RESET.with("origin/" + branch));
  }

  private String gitCreateBranch(File repositoryDirectory, String branchName)
      throws GitException
  {
    runCommand(repositoryDirectory, NativeGitCommands.CREATE_BRANCH_AND_CHECKOUT.with(branchName));
    return getHeadRef(repositoryDirectory);
  }

  private String getHeadRef(File repositoryDirectory)
      throws GitException
  {
    ProcessResult result = runCommand(repositoryDirectory, NativeGitCommands.HEAD_REF.getCommands());
    // Returned untrimmed, so it normally carries a trailing newline.
    return result.outputUTF8();
  }

  private void shallowCloneNoCheckout(File repositoryDirectory, String branch)
      throws GitException
  {
    runCommand(
        repositoryDirectory,
        NativeGitCommands.CLONE.with(branch, repositoryUrl, ".")
    );
  }

  private String gitCommit(File repositoryDirectory, String username, String email, String message)
      throws GitException
  {
    runCommand(repositoryDirectory, NativeGitCommands.CONFIG_LOCAL.with("user.email", email));
    runCommand(repositoryDirectory, NativeGitCommands.CONFIG_LOCAL.with("user.name", username));
    // Written to the repository config before every commit so that a signing setting elsewhere
    // cannot make the commit require a key.
    runCommand(repositoryDirectory, NativeGitCommands.CONFIG_LOCAL.with("commit.gpgsign", "false"));
    runCommand(repositoryDirectory, NativeGitCommands.COMMIT.with("-m", message));
    return getHeadRef(repositoryDirectory);
  }

  private String gitPush(File repositoryDirectory)
      throws GitException
  {
    runCommand(repositoryDirectory, NativeGitCommands.PUSH.getCommands());
    return getHeadRef(repositoryDirectory);
  }

  private void enableSparseCheckout(File repositoryDirectory)
      throws GitException
  {
    // limits the checkout to the files listed in SPARSE_CHECKOUT_FILES
    runCommand(repositoryDirectory, NativeGitCommands.SPARSE_CHECKOUT.getCommands());
    final File gitDotFolder = new File(repositoryDirectory, ".git");
    final File localInfoFolder = new File(gitDotFolder, "info");
    final File sparseCheckoutFile = new File(localInfoFolder, "sparse-checkout");
    try {
      if (!localInfoFolder.exists()) {
        // The mkdirs result is only logged; if the folder is still missing, the write below fails
        // and becomes a GitException.
        boolean result = localInfoFolder.mkdirs();
        log.info("Created .git/info directory as it did not exist. Result: {}", result);
      }
      Files.write(sparseCheckoutFile.toPath(), SPARSE_CHECKOUT_FILES, StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      throw new GitException("Unable to write sparse checkout file", e);
    }
  }

  private ProcessResult runCommand(File repositoryDirectory, List<String> commandArgs) throws GitException {
    return runCommand(repositoryDirectory, commandArgs, singletonList(EXIT_CODE_SUCCESS));
  }

  /**
   * Executes a command in the context of the provided repository directory. The command is formatted according to
   * {@link NativeGitUtils#createCommandList(String, List)}.
   *
   * @param repositoryDirectory the path of the local git repository
   * @param commandArgs the list of command arguments assuming a git executable is present on the PATH
   * @param exitCodes the valid exit codes that may be returned from the ProcessExecutor.execute
   * @return the result of the ProcessExecutor.execute
   * @throws GitException thrown if an exception occurs while running the command
   */
  private ProcessResult runCommand(File repositoryDirectory, List<String> commandArgs, List<Integer> exitCodes) throws GitException {
    // A fresh helper script per command, removed in the finally block on success and on every
    // failure, so it exists only while one git command runs.
    File credentialFile = writeCredentialFile();
    try {
      Map<String, String> env = new HashMap<>();
      env.put("GIT_TOKEN", new String(token));
      env.put("GIT_USERNAME", username);
      // GIT_TERMINAL_PROMPT=0 disables git password prompting
      env.put("GIT_TERMINAL_PROMPT", "0");
      // disable password prompting, force git to delegate to our credential file
      env.put("GIT_ASKPASS", credentialFile.getAbsolutePath());
      // Both variables point to the same script; git calls it with a prompt text as its first
      // argument.
      env.put("SSH_ASKPASS", credentialFile.getAbsolutePath());

      List<String> command = NativeGitUtils.createCommandList(this.gitExecutable, commandArgs);
      String commandString = String.join(" ", command);
      // Tags the command line and its output line so the two can be matched in interleaved trace
      // logs.
      UUID uuid = UUID.randomUUID();
      log.trace("COMMAND ({}): {}", uuid, commandString);

      try {
        ProcessResult processResult = new ProcessExecutor()
          .command(command)
          .directory(repositoryDirectory)
          .environment(env)
          .timeout(timeout, TimeUnit.SECONDS)
          .setMessageLogger(nativeGitLogger)
          .exitValues(exitCodes.stream().mapToInt(Integer::intValue).toArray())
          .readOutput(true)
          .execute();

        if(log.isTraceEnabled()) {
          String output = processResult.outputUTF8().trim();
          log.trace("OUTPUT ({}): {}", uuid, output.isEmpty() ? "<no output>" : output);
        }
        return processResult;
      }
      catch (InvalidExitValueException e) {
        //need to output the response as it'll have details about the exit code
        String errResponse = e.getResult().outputUTF8();
        log.error("OUTPUT ERROR ({}): {}", uuid, errResponse.trim());
        // InvalidExitValueException must stay before the generic catch; both paths pass through
        // redaction because exception messages can include the environment map.
        throw cleanGitException(
            format("Invalid exit code executing command '%s' in path '%s'.", commandString, repositoryDirectory.getAbsolutePath()),
            e
        );
      }
      catch (Exception e) {
        throw cleanGitException(
            format("Failed to run command '%s' in path '%s'.", commandString, repositoryDirectory.getAbsolutePath()),
            e
        );
      }
    }
    finally {
      credentialFile.delete();
    }
  }

  /**
   * The token is sometimes provided in exception messages and needs to be removed. This helper method will find any
   * entries containing the GIT_TOKEN key name in a message of an exception and then redact the corresponding value.
   *
   * If the token can not be redacted then the original exception is suppressed and replaced by a RuntimeException
   * whose message holds the original exception type and the redacted message, and which carries the stacktrace of
   * the original exception.
   *
   * @param message the message to be added to the returned GitException
   * @param gitRelatedException the original exception whose message may contain the token
   * @return a GitException that is safe to be thrown without the actively used token leaking
   */
  private GitException cleanGitException(String message, Exception gitRelatedException) {
    String tokenRemovedMessage = redactToken(gitRelatedException.getMessage());
    try {
      // Replaces the private message field in place so the original type and stack trace survive.
      // Where the JDK refuses reflective access, setAccessible throws a RuntimeException, which
      // lands in the fallback below.
      Field detailMessageField = Throwable.class.getDeclaredField("detailMessage");
      detailMessageField.setAccessible(true);
      detailMessageField.set(gitRelatedException, tokenRemovedMessage);
      return new GitException(message, gitRelatedException);
    }
    catch (NoSuchFieldException | IllegalAccessException | RuntimeException e) {
      // the original exception must not be leaked out as its message may still contain the token
      String suppressedMessage =
          "An exception occurred but the git token was unable to be redacted so the exception has been suppressed\n" +
              "The original exception type was: " + gitRelatedException.getClass().getName() + "\n" +
              "The original exception message (with token redacted) was: " + tokenRemovedMessage + "\n" +
              "The original exception stacktrace was: ";
      // Only the type, redacted message and stack trace are copied; the original exception and its
      // cause chain are not attached.
      RuntimeException re = new RuntimeException(suppressedMessage);
      re.setStackTrace(gitRelatedException.getStackTrace());
      return new GitException(message, re);
    }
  }

  private File writeCredentialFile() throws GitException {
    File credentialFile = null;
    try {
      // The suffix decides how the OS runs the helper: .bat on Windows, a shell script elsewhere.
      credentialFile = File.createTempFile("nexus-iq-git-helper", IS_OS_WINDOWS ? ".bat" : ".sh");

      //write contents to file
      List<String> linesToWrite;
      // null or "" selects the token-only script, which prints the token for every prompt,
      // username prompts included.
      if (isEmpty(username)) {
        if (IS_OS_WINDOWS) {
          linesToWrite = WINDOWS_TOKEN_CREDENTIAL_CONTENTS;
        }
        else {
          linesToWrite = NIX_TOKEN_CREDENTIAL_CONTENTS;
        }
      }
      else {
        if (IS_OS_WINDOWS) {
          linesToWrite = WINDOWS_USERNAME_TOKEN_CREDENTIAL_CONTENTS;
        }
        else {
          linesToWrite = NIX_USERNAME_TOKEN_CREDENTIAL_CONTENTS;
        }
      }

      Files.write(credentialFile.toPath(), linesToWrite, StandardCharsets.UTF_8);

      //make executable
      credentialFile.setExecutable(true);

      return credentialFile;
    }
    catch (IOException e) {
      if (credentialFile != null) {
        credentialFile.delete();
      }
      throw new GitException("Unable to write Git Credential helper file", e);
    }
  }

  private void validateTarget(File repositoryDirectory) {
    if (repositoryDirectory == null) {
      throw new IllegalArgumentException("Target directory is required");
    }
    if (repositoryDirectory.exists() && !repositoryDirectory.isDirectory()) {
      throw new IllegalArgumentException("Target is not a directory: " + repositoryDirectory.getAbsolutePath());
    }
    // A failed mkdirs is only logged; the first git command in that directory then fails.
    if (!repositoryDirectory.exists() && !repositoryDirectory.mkdirs()) {
      log.warn("Could not create target directory {}", repositoryDirectory.getAbsolutePath());
    }
  }

  private static boolean isDirEmpty(Path directory) throws IOException {
    try (DirectoryStream<Path> entries = Files.newDirectoryStream(directory)) {
      return !entries.iterator().hasNext();
    }
  }

  private String validateGitExecutable(String gitExecutable) {
    File gitExecutableFile = new File(requireNonNull(gitExecutable));

    final boolean isNameSane = SUPPORTED_GIT_NAMES.contains(gitExecutableFile.getName()) && gitExecutableFile.exists();

    if (isNameSane) {
      return gitExecutable;
    }

    throw new IllegalArgumentException("gitExecutable must exist and be named 'git' or 'git.exe'. This value is not valid: " + gitExecutable);
  }
  private static String redactToken(String input) {
    // Redacts up to the first comma or closing brace, the shape of a printed Map. Example:
    // "{GIT_TOKEN=abc123, GIT_TERMINAL_PROMPT=0}" becomes "{GIT_TOKEN=<redacted>,
    // GIT_TERMINAL_PROMPT=0}".
    return input == null ? null : input.replaceAll("(GIT_TOKEN=).*?([,}])", "$1<redacted>$2");
  }
  /**
   * Simple delegator that will redact the known occurrences of the provided token used by native git
   */
  static class NativeGitMessageLogger
      implements MessageLogger
  {
    /**
     * zt-exec passes its command and environment log messages through here; they go out at DEBUG
     * only after redaction.
     */
    MessageLogger logger = MessageLoggers.DEBUG;

    @Override
    public void message(Logger logger, String message, Object... args) {
      String cleanMessage = redactToken(message);
      this.logger.message(logger, cleanMessage, args);
    }
  }
}

/*
 * Keeps the fixed leading arguments of each git invocation as enum constants, and with appends
 * per-call arguments to a fresh copy. Several constants end just before a value they need: CLONE
 * ends with --branch, so the branch name must be the first argument passed to with, and
 * CREATE_BRANCH_AND_CHECKOUT likewise expects the new branch name next.
 */
package com.telralix.nexus.git.utils.api;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static java.util.Collections.unmodifiableList;

/**
 * The arguments of the git commands that {@link NativeGitApi} runs.
 */
public enum NativeGitCommands
{
  VERSION("--version"),
  EXEC_PATH("--exec-path"),
  REPO_EXISTS("rev-parse", "--is-inside-git-dir"),
  HEAD_EXISTS("rev-parse", "--verify"),
  GIT_STATUS("status", "--porcelain"),
  GET_ORIGIN("config", "--get", "remote.origin.url"),
  CLEAN("clean", "-fdx"),
  CHECKOUT("checkout"),
  FETCH("fetch", "--depth", "1"),
  HARD_RESET("reset", "--hard"),
  CREATE_BRANCH_AND_CHECKOUT("checkout", "-b"),
  HEAD_REF("rev-parse", "HEAD"),
  CLONE("clone", "--depth", "1", "--no-checkout", "--branch"),
  CONFIG_LOCAL("config", "--local"),
  COMMIT("commit", "--all"),
  PUSH("push", "--set-upstream", "origin", "HEAD"),
  SPARSE_CHECKOUT("config", "core.sparseCheckout", "true");

  private final List<String> commands;

  NativeGitCommands(String... commands) {
    // Wrapped as unmodifiable, so callers of getCommands cannot alter the list shared by every use
    // of the constant.
    this.commands = unmodifiableList(asList(commands));
  }

  public List<String> getCommands() {
    return commands;
  }

  /**
   * @return the arguments of this command followed by the given ones.
   */
  public List<String> with(String... arguments) {
    // A new ArrayList on each call leaves the constant's own list untouched; for example
    // CHECKOUT.with("main") gives [checkout, main].
    List<String> result = new ArrayList<>(commands);
    result.addAll(asList(arguments));
    return result;
  }
}

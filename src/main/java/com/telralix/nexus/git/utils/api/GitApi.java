/*
 * Declares four git operations on a local repository folder (clone or pull a branch, branch,
 * commit with author name and email, push), each returning a String or failing with GitException.
 */
package com.telralix.nexus.git.utils.api;

import java.io.File;

public interface GitApi
{
  String cloneOrPullRepository(File repositoryDirectory, String branch) throws GitException;

  String branch(File repositoryDirectory, String branchName) throws GitException;

  String commit(File repositoryDirectory, String userName, String email, String message) throws GitException;

  String push(File repositoryDirectory) throws GitException;
}
